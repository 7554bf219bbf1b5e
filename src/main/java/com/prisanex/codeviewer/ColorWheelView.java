/*
 * Draws and drives an HSV color picker: a hue ring around a central OK disk, with a
 * saturation/brightness square beside or below it. The constructor turns the start color into hue,
 * saturation and brightness and sizes everything from the screen. onTouchEvent changes those
 * values, rebuilds selectedColor and the square's shader through hueToColor and updateShaders, and
 * redraws. Releasing inside the disk calls performClick, which stores the color through listener.
 */
package com.prisanex.codeviewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

class ColorWheelView extends View {
    /**
     * Seven stops for the sweep gradient and hueToColor; the last repeats red so the ring closes
     * without a seam.
     */
    final int[] hueColors = new int[7];
    boolean vertical;
    /**
     * Square in canvas coordinates after onDraw moves the origin to the ring center: 2*size on
     * each side, starting one gap past the ring.
     */
    RectF squareRect;
    float hue;
    final int size;
    final int gap;
    ColorPickerListener listener;
    private final Paint textPaint;
    private final Paint squarePaint;
    private final Paint ringPaint;
    private final Paint hueWheelPaint;
    private final RectF wheelRect;
    private float scale, brightness, saturation;
    private boolean touchOnSquare, touchingRing, ringHighlighted;
    private int selectedColor, textColor;
    private final Rect textBounds;
    private final int ringRadius;

    ColorWheelView(CodeViewerActivity activity, int selectedColor) {
        super(activity);
        hueColors[0] = Color.RED;
        hueColors[1] = Color.MAGENTA;
        hueColors[2] = Color.BLUE;
        hueColors[3] = Color.CYAN;
        hueColors[4] = Color.GREEN;
        hueColors[5] = Color.YELLOW;
        hueColors[6] = hueColors[0];
        hueWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hueWheelPaint.setShader(new SweepGradient(0, 0, hueColors, null));
        hueWheelPaint.setStyle(Paint.Style.STROKE);
        squarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        // rgb holds red, blue, green in that order; index ends on the smallest entry.
        final int[] rgb = new int[] {Color.red(selectedColor), Color.blue(selectedColor), Color.green(selectedColor)};
        this.selectedColor = selectedColor | 0xff000000;
        textBounds = new Rect();
        int index = 0;
        if (rgb[1] < rgb[index]) {
            index = 1;
        }
        if (rgb[2] < rgb[index]) {
            index = 2;
        }
        // Brightness is the largest entry over 255 and saturation is 1 - min/max; e.g. red 200,
        // green 100, blue 50 gives rgb {200, 50, 100}, index 1, brightness 0.784 and saturation
        // 0.75.
        brightness = rgb[0];
        if (rgb[1] > brightness) {
            brightness = rgb[1];
        }
        if (rgb[2] > brightness) {
            brightness = rgb[2];
        }
        brightness /= 255.0f;
        saturation = 1.0f;
        if (brightness == 0.0f) {
            saturation = 0.0f;
        } else {
            saturation = 1.0f - rgb[index] / brightness / 255.0f;
        }
        // Subtracting the smallest entry leaves at most two nonzero entries for the hue ratio; the
        // example becomes {150, 0, 50}.
        if (rgb[index] > 0) {
            int level = rgb[index];
            rgb[0] = rgb[0] - level;
            rgb[1] = rgb[1] - level;
            rgb[2] = rgb[2] - level;
        }
        Rect windowSize = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowSize);
        int w = windowSize.right - windowSize.left;
        int h = windowSize.bottom - windowSize.top;
        vertical = (w < h);
        // At scale 1 the long side is 572 units. Shorter screens scale down, e.g. 480 gives 0.839;
        // otherwise scale is density*0.8, capped at 80% of the side and snapped to 1 below 1.1.
        int m = vertical ? h : w;
        scale = 1.0f;
        int width = 572;
        if (m < width) {
            scale = m / (float) width;
        } else {
            float scaled = (width * activity.getResources().getDisplayMetrics().density) * 0.8f;
            scale = scaled / width;
            if (scaled > (m * 0.8f)) {
                scale = (m * 0.8f) / width;
            }
            if (scale < 1.1f) {
                scale = 1.0f;
            }
        }
        // E.g. density 2 on a 1080 side caps scale at 864/572, about 1.51, giving gap 30, size 193
        // and ringRadius 67.
        gap = (int) (20.0f * scale);
        size = (int) (128.0f * scale);
        ringRadius = (int) (scale * 45.0f);
        if (vertical) {
            squareRect = new RectF(-size, gap + size, size, gap + (size * 3));
        } else {
            squareRect = new RectF(size + gap, -size, gap + (size * 3), size);
        }
        // The example has index 1, so hue = ratio(50, 150) + 2 = 2.75, which is divided by 3 to
        // about 0.917.
        if (index != 0) {
            if (index == 1) {
                hue = ratio(rgb[2], rgb[0]) + 2.0f;
            } else {
                hue = ratio(rgb[0], rgb[1]);
            }
        } else {
            hue = ratio(rgb[1], rgb[2]) + 1.0f;
        }
        hue /= 3.0f;
        updateShaders(hueToColor(hueColors, hue));
        hueWheelPaint.setStrokeWidth(ringRadius);
        float strokeRadius = this.size - (hueWheelPaint.getStrokeWidth() * 0.5f);
        wheelRect = new RectF(-strokeRadius, -strokeRadius, strokeRadius, strokeRadius);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStrokeWidth(5.0f);
        ringPaint.setColor(this.selectedColor);
    }

    private float ratio(float a, float b) {
        float total = a + b;
        if (total == 0.0f) {
            return 0.0f;
        }
        return b / total;
    }

    private int lerp(int a, int b, float r) {
        return a + Math.round(r * (b - a));
    }

    /**
     * Interpolates between neighbouring stops; e.g. hue 0.25 gives position 1.5, halfway from
     * magenta to blue, so (128, 0, 255). Values at or beyond 0 and 1 return the end stops.
     */
    int hueToColor(int[] colorsHue, float hue) {
        if (hue <= 0.0f) {
            return colorsHue[0];
        }
        if (hue >= 1.0f) {
            return colorsHue[colorsHue.length - 1];
        }
        float positionInStep = hue * (colorsHue.length - 1);
        int step = (int) positionInStep;
        positionInStep -= step;
        int c0 = colorsHue[step];
        int c1 = colorsHue[step + 1];
        int r = lerp(Color.red(c0), Color.red(c1), positionInStep);
        int g = lerp(Color.green(c0), Color.green(c1), positionInStep);
        int b = lerp(Color.blue(c0), Color.blue(c1), positionInStep);
        return Color.rgb(r, g, b);
    }

    /**
     * The square multiplies a white-to-hue gradient across with a white-to-black gradient down, so
     * its top right is the pure hue and its bottom edge is black.
     */
    final void updateShaders(int color) {
        Shader shader1 = new LinearGradient(squareRect.left, 0.0f, squareRect.right, 0.0f, Color.WHITE, color, Shader.TileMode.CLAMP);
        Shader shader2 = new LinearGradient(0.0f, squareRect.top, 0.0f, squareRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        ComposeShader shader3 = new ComposeShader(shader2, shader1, PorterDuff.Mode.MULTIPLY);
        squarePaint.setShader(shader3);
        // Text color for OK uses weights 30/59/11 with 12700 as the split: pure blue scores 2805
        // and gets white text, while yellow scores 22695 and gets black.
        int lum = (Color.red(selectedColor) * 30) + (Color.green(selectedColor) * 59) + (Color.blue(selectedColor) * 11);
        textColor = (lum <= 12700) ? Color.WHITE : Color.BLACK;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(size + gap, size + gap);
        canvas.drawOval(wheelRect, hueWheelPaint);
        canvas.drawRect(squareRect, squarePaint);
        canvas.drawCircle(0, 0, ringRadius, ringPaint);
        textPaint.setColor(textColor);
        textPaint.setTextSize(28.0f * scale);
        textPaint.getTextBounds("OK", 0, 2, textBounds);
        canvas.drawText("OK", -0.5f * textBounds.right, (textBounds.bottom - textBounds.top) * 0.5f, textPaint);
        // While a gesture that began on the disk lasts, an outer ring is drawn, opaque if the
        // finger is inside and half transparent if not; the saved color restores the alpha and
        // FILL is reset for the disk.
        if (touchingRing) {
            int savedColor = ringPaint.getColor();
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setAlpha(ringHighlighted ? 255 : 128);
            canvas.drawCircle(0, 0, ringRadius + ringPaint.getStrokeWidth(), ringPaint);
            ringPaint.setStyle(Paint.Style.FILL);
            ringPaint.setColor(savedColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // E.g. at scale 1 (size 128, gap 20) landscape measures 572 by 296 and portrait 296 by
        // 572.
        int w = 0, h = 0;
        if (vertical) {
            w = (size * 2) + (gap * 2);
            h = (size * 4) + (gap * 3);
        } else {
            w = (size * 4) + (gap * 3);
            h = (size * 2) + (gap * 2);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x, y;
        x = event.getX() - (size + gap);
        y = event.getY() - (size + gap);
        // inCenter tests the OK disk; inRect splits the view halfway across the gap between ring
        // and square.
        boolean inCenter = (Math.sqrt(x * x + y * y) <= ringRadius);
        boolean inRect = vertical ? (y > (size + (gap * 0.5f))) : (x > (size + (gap * 0.5f)));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchingRing = inCenter;
                touchOnSquare = inRect;
                if (inCenter) {
                    ringHighlighted = true;
                    invalidate();
                    return true;
                }
                // a touch outside the OK ring is handled like a move
            case MotionEvent.ACTION_MOVE:
                // On the disk, only a change of highlight is redrawn; otherwise the event is
                // consumed unchanged.
                if (touchingRing) {
                    if (ringHighlighted != inCenter) {
                        ringHighlighted = inCenter;
                    } else {
                        return true;
                    }
                } else {
                    // touchOnSquare is fixed at ACTION_DOWN, so a drag keeps editing the area
                    // where it began.
                    if (touchOnSquare) {
                        float coord;
                        float d = size * 2;
                        // The top of the square is full brightness and the bottom zero; the left
                        // edge is zero saturation and the right full. Both are clamped to 0..1
                        // because a drag may leave the square.
                        if (vertical) {
                            coord = y - size - gap;
                            brightness = 1.0f - (coord / d);
                            coord = x + size;
                            saturation = coord / d;
                        } else {
                            coord = y + size;
                            brightness = 1.0f - (coord / d);
                            coord = x - size - gap;
                            saturation = coord / d;
                        }
                        if (brightness < 0) {
                            brightness = 0;
                        }
                        if (brightness > 1) {
                            brightness = 1;
                        }
                        if (saturation < 0) {
                            saturation = 0;
                        }
                        if (saturation > 1) {
                            saturation = 1;
                        }
                    } else {
                        // Hue is the touch angle over a full turn, shifted from -0.5..0.5 into
                        // 0..1; any touch outside the square and disk, even inside the ring's
                        // hole, sets it.
                        hue = (float) Math.atan2(y, x) / 6.283185f;
                        if (hue < 0) {
                            hue += 1.0f;
                        }
                    }
                    int hueColor = hueToColor(hueColors, hue);
                    // Each channel is brightness * (hue channel * saturation / 255 + 1 -
                    // saturation); e.g. red hue, brightness 0.5 and saturation 0.5 give (127, 63,
                    // 63).
                    float red = (brightness * Color.red(hueColor) * saturation) / 255 + brightness * (1 - saturation);
                    float green = (brightness * Color.green(hueColor) * saturation) / 255 + brightness * (1 - saturation);
                    float blue = (brightness * Color.blue(hueColor) * saturation) / 255 + brightness * (1 - saturation);
                    selectedColor = Color.rgb((int) (red * 255), (int) (green * 255), (int) (blue * 255));
                    ringPaint.setColor(selectedColor);
                    updateShaders(hueColor);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Release fires performClick only if it ends inside the disk where it began; other
                // releases fall through to the final return.
                if (touchingRing) {
                    if (inCenter) {
                        performClick();
                    }
                    touchingRing = false;
                    invalidate();
                    return true;
                }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // setPreference must have been called before this point; listener is not checked for null.
        // Only RGB is compared. A change is stored as opaque and marked dirty, so the viewer
        // applies it when its view is next created.
        if ((listener.preference.host.navigationState.colors[listener.preference.index] & 0xffffff) != (selectedColor & 0xffffff)) {
            listener.preference.host.navigationState.colors[listener.preference.index] = selectedColor | 0xff000000;
            listener.preference.host.navigationState.dirty[listener.preference.index] = true;
            listener.preference.callChangeListener(null);
            listener.preference.updateAppearance();
        }
        listener.dialog.dismiss();
        return true;
    }
}
