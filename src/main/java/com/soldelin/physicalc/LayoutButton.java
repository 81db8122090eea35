/*
 * A button node that also carries a CustomLayout, stored from the constructor and returned
 * unchanged by getLayout; other settings go to ButtonNode through its default-argument constructor
 * with mask 251328.
 */
package com.soldelin.physicalc;

import android.content.Context;

public final class LayoutButton extends ButtonNode {
    private final CustomLayout layout;

    public final CustomLayout getLayout() {
        return this.layout;
    }

    public LayoutButton(ButtonGrid grid, String row, String name, Context context, float sliderHeight, float sliderWidth, int colour, boolean toggledByDefault, float textScale, CustomLayout layout) {
        super(grid, row, name, context, sliderHeight, sliderWidth, null, null, null, colour, 0, textScale, 0.0F, toggledByDefault, null, false, false, null, 251328, null);
        this.layout = layout;
    }
}
