/*
 * A pad node for a bracketed group that starts as an opening bracket, an empty pad and a closing
 * bracket, with a fixed depth of 2.
 */
package com.soldelin.physicalc;

public final class BracketPad extends PadContext {

    private final PadType padType = PadType.BRACKETPAD;
    private String name = "b";
    private final int count = 2;

    @Override
    public String getCode() {
        return this.name;
    }

    @Override
    public PadType getPadType() {
        return this.padType;
    }

    @Override
    public int getDepth() {
        return this.count;
    }

    public BracketPad(PadContext parent) {
        super(parent);
        PadElement.paintInit$default(this, 0.0F, 1, null);
        this.insertElement(new TextElement("(", this), 0);
        this.insertElement(new TextElement(")", this), 1);
        // Inserting at index 1 pushes ")" to index 2, giving the order "(", empty pad, ")".
        this.insertElement(new EmptyPad(this), 1);
    }

}
