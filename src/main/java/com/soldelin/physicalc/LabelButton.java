package com.soldelin.physicalc;

import android.content.Context;

/**
 * A custom implementation of a ButtonNode to deal with labels and annotations.
 */
public final class LabelButton extends ButtonNode {
    private float rawTextSize;
    public LabelButton(ButtonGrid grid, String mName, Context context, float x, float y, int textColor) {
        super(grid, "", mName, context, x, y, "", "", null, textColor, 0, 0.0f, 0.75f, false, null, false, false, null, 224512, null);
    }

    @Override
    public void setTextSize(float tsize) {
        // The raw size is kept before the label and size multipliers, so getTextSize returns what
        // was set.
        this.rawTextSize = tsize;
        float mul;
        String label = getName();
        // Longer labels get a smaller text size.
        switch(label) {
            case "powminusone":
            case "powtwo":
            case "tenpow":
            case "Exp":
            case "mod":
            case "pow":
            case "conj":
                mul = 1.2f;
                break;
            case "Im":
            case "Re":
            case "ln":
            case "arg":
            case "log":
            case "sto":
            case "bracket":
                mul = 1.1f;
                break;
            case "cos":
            case "exp":
            case "hyp":
            case "sin":
            case "tan":
            case "acos":
            case "asin":
            case "atan":
            case "frac":
                mul = 1.4f;
                break;
            case "clear":
                mul = 1.5f;
                break;
            default:
                mul = 1.0f;
                break;
        }
        // For tsize 33, size multiplier 1 and "clear", this gives 33 / 1.65 / 1.5, about 13.3.
        getPrimaryPaint().setTextSize((tsize / 1.65f) * getSizeMultiplier() / mul);
        // The secondary size is derived from the primary, so it also shrinks with the label
        // multiplier.
        getSecondaryPaint().setTextSize(getPrimaryPaint().getTextSize() / 1.8f);
    }

    @Override
    public float getTextSize() {
        return this.rawTextSize;
    }
}
