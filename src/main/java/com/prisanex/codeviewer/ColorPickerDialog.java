/*
 * Dialog that hosts a ColorWheelView on a transparent window and registers itself as the
 * activity's colorPickerDialog; setPreference wires the wheel to a listener and setVertical
 * switches its layout.
 */
package com.prisanex.codeviewer;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

class ColorPickerDialog extends Dialog {
    private final ColorWheelView colorView;

    ColorPickerDialog(CodeViewerActivity activity, int color) {
        super(activity, R.style.aa);
        activity.colorPickerDialog = this;
        // Alpha is dropped before the wheel derives hue, saturation and brightness from the color.
        color &= 0xffffff;
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        colorView = new ColorWheelView(activity, color);
        colorView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setContentView(colorView);
        setCancelable(true);
    }

    void setPreference(ColorPickerListener listener) {
        colorView.listener = listener;
    }

    /**
     * Rebuilds the square for the new orientation exactly as the wheel's constructor does,
     * refreshes its shaders and marks it for a new measure.
     */
    public void setVertical(boolean vertical) {
        colorView.vertical = vertical;
        if (vertical) {
            colorView.squareRect = new RectF(-colorView.size, colorView.gap + colorView.size, colorView.size, colorView.gap + (colorView.size * 3));
        } else {
            colorView.squareRect = new RectF(colorView.size + colorView.gap, -colorView.size, colorView.gap + (colorView.size * 3), colorView.size);
        }
        colorView.updateShaders(colorView.hueToColor(colorView.hueColors, colorView.hue));
        colorView.forceLayout();
    }
}
