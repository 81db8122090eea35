package com.soldelin.physicalc;

import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Blank implementation of {@link RippleEffect} which draws nothing.
 */
public final class BlankButtonNode extends RippleEffect {

    @Override
    public void draw(Canvas canvas) {

    }

    /**
     * Default constructor for a <code>BlankButtonNode</code>. This does nothing except initialise the position, size,
     * fade mode and associated button.
     * @param nullNode A <code>NullButtonGridNode</code> to associate with the <code>RippleEffect</code>.
     */
    public BlankButtonNode(NullButtonGridNode nullNode) {
        super(-1, -1, 0, -1, nullNode, Color.BLACK, false, false);
    }
}
