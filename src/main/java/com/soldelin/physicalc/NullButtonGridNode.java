package com.soldelin.physicalc;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Implementation of {@link ButtonNode} which does not do anything.
 */
public final class NullButtonGridNode extends ButtonNode {
    /**
     * Zero-sized button with an empty draw, for places that need a ButtonNode but should show
     * nothing.
     */
    public NullButtonGridNode(ButtonGrid grid, Context theContext) {
        super(grid, "n", "", theContext, 0.0F, 0.0F, null, null, null, 0, 0, 0.0F, 0.0F, false, null, false, false, null, 262080, null);
    }

    @Override
    public void draw(Canvas canvas) {

    }
}
