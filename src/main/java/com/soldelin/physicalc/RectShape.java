/*
 * Draws a RectF with the paint held by StyledShape; scale multiplies the stored rectangle's edges
 * in place before the base class resizes the stroke.
 */
package com.soldelin.physicalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A grid component that draws a rectangle.
 */
public final class RectShape extends StyledShape {

    private final RectF bounds;

    public RectShape(ButtonGrid grid, Context context, int colour, RectF bounds, final Paint.Style style, float strokeWidth) {
        super(grid, context, colour, style, strokeWidth);
        this.bounds = bounds;
    }

    /**
     * Bit 16 of mask forces FILL style and bit 32 forces a 0.0025 stroke width, ignoring the
     * passed arguments.
     */
    public /* synthetic */ RectShape(ButtonGrid grid, Context context, int colour, RectF bounds, Paint.Style style, float strokeWidth, int mask, DefaultConstructorMarker marker) {
        this(grid, context, colour, bounds, (mask & 16) != 0 ? Paint.Style.FILL : style, (mask & 32) != 0 ? 0.0025f : strokeWidth);
    }

    @Override
    public void scale(float xScale, float yScale) {
        RectF old = this.bounds;
        // Edges scale about the origin and compound across calls: bounds (1,2,3,4) scaled by 2
        // become (2,4,6,8).
        old.set(old.left * xScale, this.bounds.top * yScale, this.bounds.right * xScale, this.bounds.bottom * yScale);
        super.scale(xScale, yScale);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(this.bounds, getPaint());
    }
}
