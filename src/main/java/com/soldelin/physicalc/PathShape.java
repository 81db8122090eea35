/*
 * Draws a Path with the paint held by StyledShape; scale resizes the path geometry and then lets
 * the base class resize the stroke.
 */
package com.soldelin.physicalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A version of a grid component that uses a path as the shape.
 */
public final class PathShape extends StyledShape {
    private final Path path;

    public PathShape(ButtonGrid grid, Context context, int colour, Path path, final Paint.Style style, float strokeWidth) {
        super(grid, context, colour, style, strokeWidth);
        this.path = path;
    }

    /**
     * Bit 16 of mask forces FILL style and bit 32 forces a 0.0025 stroke width, so mask 48 ignores
     * both passed values.
     */
    public /* synthetic */ PathShape(ButtonGrid grid, Context context, int colour, Path path, Paint.Style style, float strokeWidth, int mask, DefaultConstructorMarker marker) {
        this(grid, context, colour, path, (mask & 16) != 0 ? Paint.Style.FILL : style, (mask & 32) != 0 ? 0.0025f : strokeWidth);
    }

    @Override
    public void scale(float xScale, float yScale) {
        Path old = this.path;
        // setScale scales about the origin and transform changes the held Path in place, so
        // repeated calls compound: scaling by 2 twice maps (10,20) to (40,80).
        Matrix matrix = new Matrix();
        matrix.setScale(xScale, yScale);
        old.transform(matrix);
        super.scale(xScale, yScale);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(this.path, getPaint());
    }
}
