/*
 * Builds a bracket-type pad holding an opening bar, an empty input slot and a closing bar. It
 * evaluates to the modulus of whatever the inherited evaluation yields, as a real number, and
 * passes that evaluation's errors through unchanged.
 */
package com.soldelin.physicalc;

import java.math.BigDecimal;

public final class AbsoluteValue extends PadContext {
    private final PadType padType;
    private String label;
    private final int inputCount;

    public AbsoluteValue(PadContext par) {
        super(par);
        padType = PadType.BRACKETPAD;
        label = "M";
        inputCount = 2;

        PadElement.paintInit$default(this, 0.0F, 1, null);
        insertElement(new TextElement("|", this), 0);
        insertElement(new TextElement("|", this), 1);
        // Inserting the second bar at 1 and then the empty pad at 1 pushes that bar to index 2, so
        // the order is bar, slot, bar.
        insertElement(new EmptyPad(this), 1);
    }

    @Override
    public String getCode() {
        return label;
    }

    @Override
    public boolean needsBrackets() {
        return false;
    }

    @Override
    public String getLabel() {
        return "|";
    }

    @Override
    public PadType getPadType() {
        return this.padType;
    }

    @Override
    public int getDepth() {
        return inputCount;
    }

    @Override
    public ValueNode evaluate() {
        ValueNode res;
        res = super.evaluate();
        if (res.getErrorCode().length() > 0) {
            return res;
        }
        Complex value = new Complex(res.getExpression().abs(), BigDecimal.ZERO, 1);
        return new ValueNode(value, "", "");
    }

}
