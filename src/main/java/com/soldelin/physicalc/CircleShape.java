/*
 * Draws a filled or stroked circle with the paint prepared by StyledShape, keeping its own centre
 * and radius in sync with scaling.
 */
package com.soldelin.physicalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CircleShape extends StyledShape {
    private float centerX;
    private float centerY;
    private float radius;

    @Override
    public void scale(float scaleW, float scaleH) {
        this.centerX *= scaleW;
        this.centerY *= scaleH;
        // The radius follows only the height factor, so scaleW 2 and scaleH 0.5 turn radius 10
        // into 5 while centreX doubles.
        this.radius *= scaleH;
        super.scale(scaleW, scaleH);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(this.centerX, this.centerY, this.radius, this.getPaint());
    }

    public CircleShape(ButtonGrid grid, Context context, int colour, float centerX, float centerY, float radius, Paint.Style drawStyle, float lineWidth) {
        super(grid, context, colour, drawStyle, lineWidth);
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    /**
     * Default-argument constructor: mask bit 64 picks FILL style and bit 128 a line width of
     * 0.0025.
     */
    public CircleShape(ButtonGrid grid, Context context, int colour, float centerX, float centerY, float radius, Paint.Style drawStyle, float lineWidth, int mask, DefaultConstructorMarker marker) {
        this(grid, context, colour, centerX, centerY, radius,
                (mask & 64) != 0 ? Paint.Style.FILL : drawStyle,
                (mask & 128) != 0 ? 0.0025F : lineWidth);
    }
}
