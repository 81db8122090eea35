/*
 * Lays out one part of a fraction inside its parent pad. It centres itself horizontally in the
 * parent, lays out its children, then shifts vertically so its extent meets a line just below the
 * parent centre, or just above it when small. The small flag is also returned by markCursors,
 * which PadElement.attachTo uses to place the pad above or below the parent centre.
 */
package com.soldelin.physicalc;

import android.graphics.RectF;

public final class FractionPad extends PadContext {

    private final PadType padType = PadType.FRACTIONPAD;
    private String name = "f";
    private final boolean small;

    /**
     * No cursor nodes are added at this pad's own edges.
     */
    @Override
    public void addLeftNode() {
    }

    @Override
    public void addRightNode() {
    }

    @Override
    public String getCode() {
        return this.name;
    }

    public final boolean markCursors() {
        return this.small;
    }

    @Override
    public String getLabel() {
        // Only the full-size pad shows a slash label.
        return !this.small ? "/" : "";
    }

    @Override
    public PadType getPadType() {
        return this.padType;
    }

    @Override
    public float getScale() {
        return 2.0F;
    }

    @Override
    public void layout() {
        // Sentinels let the children's cascades build a fresh extent, since cascading only widens
        // it.
        this.getTopBottom().set(99999.0F, -99999.0F);
        PadElement.setBoundsCentredDefault$default(this, 0.0F, 1, null);
        RectF bounds = this.getBounds();
        // Parent left 100, parent width 200 and own width 80 give left 160.
        bounds.left = this.getParent().getBounds().left + (this.getParent().getWidth() - this.getWidth()) / 2.0F;
        int size = this.getElements().size();
        for (int i = 0; i < size; i++) {
            this.getElements().get(i).layout();
        }

        this.getBounds().right = this.getBounds().left + this.getWidth();

        float lowerLimit = this.getParent().getBounds().centerY() + this.getParent().getHeight() / 20.0F;
        float upperLimit = this.getParent().getBounds().centerY() - this.getParent().getHeight() / 20.0F;
        float offset;
        // The full-size pad moves its top onto lowerLimit, the small one its bottom onto
        // upperLimit; parent centre 500 and height 200 give limits 510 and 490, so a top at 520
        // shifts by -10.
        if (!this.small && this.getTopBottom().x != lowerLimit) {
            offset = lowerLimit - this.getTopBottom().x;
        } else if (this.small && this.getTopBottom().y != upperLimit) {
            offset = upperLimit - this.getTopBottom().y;
        } else {
            offset = 0.0F;
        }

        // After a shift, the pad's node range and the cascaded extent are refreshed.
        if (offset != 0.0F) {
            this.offsetBy(offset);
            WindowPad pad = this.getPad();
            if (pad != null) {
                pad.updateNodeRange();
            }

            PadElement.cascadeTopBottomDefault$default(this, null, 1, null);
        }

    }

    public FractionPad(PadContext parent, boolean small) {
        super(parent);
        this.small = small;
        float newHeight;
        // Full parent height when no FractionElement lies above the parent, otherwise half.
        if (PadElement.getFractionDepth$default(this, this.getParent(), 0, 2, null) == 0) {
            newHeight = this.getParent().getHeight();
        } else {
            newHeight = this.getParent().getHeight() / 2;
        }
        this.setHeight(newHeight);
        PadElement.paintInit$default(this, 0.0F, 1, null);
        PadElement.setBoundsCentredDefault$default(this, 0.0F, 1, null);
        this.insertElement(new EmptyPad(this), 0);
    }
}
