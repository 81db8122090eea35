/*
 * Draws a backspace key as a shape button whose icon is a seven-point polyline, kept in three
 * arrays that updateIconBounds rebuilds around the button centre from the text size. The start set
 * forms a left-pointing chevron, while the end and current sets both form a cross of four arms
 * meeting at the centre. The current set is then installed through setVertices, and the
 * constructor sets the fade type, fade name and alternate paint colour.
 */
package com.soldelin.physicalc;

import android.content.Context;
import android.graphics.PointF;


public final class BackspaceButton extends ShapeButton {
    private final PointF[] strokeOne;
    private final PointF[] strokeTwo;
    private final PointF[] strokeThree;

    /**
     * The accessors are crossed over the fields: start returns strokeThree, end returns strokeTwo
     * and current returns strokeOne, so code that touches the fields directly must follow that
     * mapping.
     */
    @Override
    public PointF[] getStartVertices() {
        return this.strokeThree;
    }

    @Override
    public PointF[] getEndVertices() {
        return this.strokeTwo;
    }

    @Override
    public PointF[] getCurrentVertices() {
        return this.strokeOne;
    }

    /**
     * Empty override: toggle requests leave this key unchanged.
     */
    @Override
    public void setToggled(boolean value) {
    }

    @Override
    public void updateIconBounds() {
        super.updateIconBounds();
        // Sizes follow the text size; for a text size of 30 the chevron half-width is 5 and
        // half-height 6, and each cross arm reaches 6 from the centre on both axes.
        float xRadius = this.getTextSize() / 6.0F;
        float yRadius = this.getTextSize() / 5.0F;
        float crossSize = this.getTextSize() * 0.2F;
        // Points alternate between a right tip and the left middle point, upper tip twice and then
        // lower tip, so the seven points retrace the two strokes of the chevron.
        this.getStartVertices()[0] = new PointF(this.getCenterX() + xRadius, this.getCenterY() - yRadius);
        this.getStartVertices()[1] = new PointF(this.getCenterX() - xRadius, this.getCenterY());
        this.getStartVertices()[2] = new PointF(this.getCenterX() + xRadius, this.getCenterY() - yRadius);
        this.getStartVertices()[3] = new PointF(this.getCenterX() - xRadius, this.getCenterY());
        this.getStartVertices()[4] = new PointF(this.getCenterX() + xRadius, this.getCenterY() + yRadius);
        this.getStartVertices()[5] = new PointF(this.getCenterX() - xRadius, this.getCenterY());
        this.getStartVertices()[6] = new PointF(this.getCenterX() + xRadius, this.getCenterY() + yRadius);
        // Every odd index is the centre, so segments run out to the upper-left, lower-left,
        // lower-right and upper-right corners and back, forming a cross.
        this.getEndVertices()[0] = new PointF(this.getCenterX() - crossSize, this.getCenterY() - crossSize);
        this.getEndVertices()[1] = new PointF(this.getCenterX(), this.getCenterY());
        this.getEndVertices()[2] = new PointF(this.getCenterX() - crossSize, this.getCenterY() + crossSize);
        this.getEndVertices()[3] = new PointF(this.getCenterX(), this.getCenterY());
        this.getEndVertices()[4] = new PointF(this.getCenterX() + crossSize, this.getCenterY() + crossSize);
        this.getEndVertices()[5] = new PointF(this.getCenterX(), this.getCenterY());
        this.getEndVertices()[6] = new PointF(this.getCenterX() + crossSize, this.getCenterY() - crossSize);
        this.getCurrentVertices()[0] = new PointF(this.getCenterX() - crossSize, this.getCenterY() - crossSize);
        this.getCurrentVertices()[1] = new PointF(this.getCenterX(), this.getCenterY());
        this.getCurrentVertices()[2] = new PointF(this.getCenterX() - crossSize, this.getCenterY() + crossSize);
        this.getCurrentVertices()[3] = new PointF(this.getCenterX(), this.getCenterY());
        this.getCurrentVertices()[4] = new PointF(this.getCenterX() + crossSize, this.getCenterY() + crossSize);
        this.getCurrentVertices()[5] = new PointF(this.getCenterX(), this.getCenterY());
        this.getCurrentVertices()[6] = new PointF(this.getCenterX() + crossSize, this.getCenterY() - crossSize);
        // Only the current set, identical to the end set at this point, is installed as the drawn
        // vertices.
        this.setVertices(this.getCurrentVertices());
    }

    public BackspaceButton(ButtonGrid grid, Context context, float x, float y, int axisLength, int translateX) {
        super(grid, "BB", "back", context, x, y, "", axisLength, translateX);
        // Seven points per array match indices 0 to 6 written by updateIconBounds, and filling
        // every slot keeps the arrays free of nulls before the first bounds update.
        PointF[] first = new PointF[7];
        for (int i = 0; i < 7; i++) {
            first[i] = new PointF();
        }
        this.strokeOne = first;

        PointF[] second = new PointF[7];
        for (int i = 0; i < 7; i++) {
            second[i] = new PointF();
        }
        this.strokeTwo = second;

        PointF[] third = new PointF[7];
        for (int i = 0; i < 7; i++) {
            third[i] = new PointF();
        }
        this.strokeThree = third;

        this.setFadeType("BBDEL");
        this.setFadeName(this.getFadeType());
        this.getPaint().setColor(this.getAltColour());
    }
}
