/*
 * Draws a swatch for a SwatchPreference in three layers: a rounded border in theme colour 0, an
 * inset rounded fill in colour 7 and, while the owning preference is checked, a closed polygon in
 * colour 1. bind must run before the first draw, because it creates all three paints and sets the
 * owner whose checked flag drawContent reads on every draw. padding and height come from the
 * LineNumberGutter base class.
 */
package com.prisanex.codeviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

class CheckSwatchView extends LineNumberGutter {
    private SwatchPreference owner;
    private Path checkPath = null;
    private Paint borderPaint;
    private Paint fillPaint;
    private Paint checkPaint;

    public CheckSwatchView(Context context) {
        super(context);
    }

    /**
     * Colours are read from the host once, here, so a later theme change reaches this view only
     * when it is bound again.
     */
    CheckSwatchView bind(CodeViewerActivity host, SwatchPreference preference) {
        bind(host);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(host.navigationState.colors[0]);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(host.navigationState.colors[7]);
        checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkPaint.setColor(host.navigationState.colors[1]);
        owner = preference;
        return this;
    }

    @Override
    public void drawContent(Canvas canvas, RectF rect) {
        // The outer rect uses padding as its corner radius, and its uncovered edge shows as the
        // border.
        canvas.drawRoundRect(rect, padding, padding, borderPaint);
        // Border width is 3.3% of the height; for example, a height of 60 gives a border of 1.98
        // and an inner radius of padding minus 1.98.
        float border = 0.033F * height;
        float radius = padding - border;
        // This shrinks the caller's rect in place, so the caller sees the inset bounds after
        // drawing.
        rect.left += border;
        rect.top += border;
        rect.right -= border;
        rect.bottom -= border;
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        if (owner.checked) {
            // The path is built on the first checked draw and then reused, so it keeps the centre
            // and scale of that draw.
            if (checkPath == null) {
                short[] x = new short[]{-5355, -5374, -5454, -5624, -5841, -6023, -6081, -6264, -7276, -8364, -8586, -8848, -9062, -9208, -9345, -9576, -9918, -10335, -10794, -11260, -11697, -12190, -12560, -13212, -13942, -14664, -16338, -15594, -15281, -15010, -14802, -14708, -14625, -14469, -14032, -13430, -12901, -12726, -12171, -10537, -8709, -7068, -5832, -5438, -5019, -4678, -4405, -4194, -3921, -3844, -3667, -3407, -3053, -2745, -2642, -1902, 484, 4111, 8140, 11369, 12476, 13188, 13725, 14114, 14558, 14669, 14921, 15117, 15369, 15579, 15649, 16338, 15936, 15337, 14909, 14462, 13617, 11198, 8032, 5008, 2851, 2175, 1561, 959, 524, 135, -343, -1313, -1903, -2168, -2493, -2539, -2986, -3909, -4840, -5300};
                short[] y = new short[]{-12764, -12752, -12622, -12301, -11846, -11443, -11308, -10885, -8753, -6701, -6319, -5862, -5477, -5205, -4916, -4552, -4044, -3441, -2792, -2148, -1558, -924, -488, 247, 1039, 1793, 3502, 4528, 4943, 5268, 5480, 5555, 5555, 5485, 5292, 5007, 4746, 4658, 4378, 3478, 2307, 1021, -110, -505, -922, -1256, -1513, -1701, -1895, -1915, -1746, -1450, -1045, -694, -577, 269, 2664, 5837, 8864, 11004, 11666, 12091, 12408, 12630, 12839, 12853, 12628, 12368, 12021, 11725, 11625, 10637, 10269, 9744, 9378, 8998, 8286, 6013, 2654, -1027, -3968, -4978, -5883, -6770, -7565, -8219, -8987, -10727, -11791, -12242, -12724, -12761, -12812, -12852, -12838, -12799};
                // Table units are scaled by height times 2.5E-5; for example, a value of 20000
                // lands half the height away from the centre.
                float scale = height * 2.5E-5F;
                float cx = (rect.left + rect.right) / 2.0F;
                float cy = (rect.top + rect.bottom) / 2.0F;
                checkPath = new Path();
                // y is subtracted because canvas y grows downward while the table's y grows
                // upward.
                checkPath.moveTo(cx + x[0] * scale, cy - y[0] * scale);

                for (int i = 1; i < x.length; ++i) {
                    checkPath.lineTo(cx + x[i] * scale, cy - y[i] * scale);
                }
            }

            canvas.drawPath(checkPath, checkPaint);
        }
    }
}
