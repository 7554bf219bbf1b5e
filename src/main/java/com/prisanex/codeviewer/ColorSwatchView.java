/*
 * Fills the gutter's drawing rect with a rounded rectangle in theme colour colors[color]. The
 * colour is captured when bind runs, and the corner radius is the base class padding.
 */
package com.prisanex.codeviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

class ColorSwatchView extends LineNumberGutter {
    private Paint paint;

    public ColorSwatchView(Context context) {
        super(context);
    }

    ColorSwatchView bind(CodeViewerActivity host, int color) {
        bind(host);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(host.navigationState.colors[color]);
        return this;
    }

    @Override
    public void drawContent(Canvas canvas, RectF rect) {
        canvas.drawRoundRect(rect, this.padding, this.padding, this.paint);
    }
}
