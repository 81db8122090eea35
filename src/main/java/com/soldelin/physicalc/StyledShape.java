/*
 * Base for shapes that hold one Paint with round caps and a style fixed at construction.
 * Subclasses draw their geometry with getPaint and call super.scale so the stroke width is resized
 * along with the shape.
 */
package com.soldelin.physicalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A grid component which does not render text, but can draw some type of shape.
 */
public class StyledShape extends GridComponent {

    private final Paint paint;
    private float baseStrokeWidth;

    private final Paint.Style style;

    public StyledShape(ButtonGrid grid, Context context, int colour, final Paint.Style style, float strokeWidth) {
        super(grid, context);
        this.style = style;
        Paint newPaint = new Paint();
        newPaint.setStyle(this.style);
        newPaint.setStrokeCap(Paint.Cap.ROUND);
        this.paint = newPaint;
        // The paint must exist before these two calls, since both write into it.
        setStrokeWidth(strokeWidth);
        setColor(colour);
    }

    public final void setStrokeWidth(float sw) {
        this.baseStrokeWidth = sw;
        this.paint.setStrokeWidth(sw);
    }

    public void scale(float xScale, float yScale) {
        final Paint.Style style = this.style;
        if(style == Paint.Style.STROKE || style == Paint.Style.FILL_AND_STROKE) {
            // setStrokeWidth also overwrites baseStrokeWidth, so scaling compounds: 0.0025 scaled
            // by 2 twice gives 0.01. Only yScale counts, and FILL shapes keep their width.
            setStrokeWidth(this.baseStrokeWidth * yScale);
        }
    }

    public final void setColor(int color) {
        this.paint.setColor(color);
    }

    public void draw(Canvas canvas) {
    }

    public final Paint getPaint() {
        return this.paint;
    }
}
