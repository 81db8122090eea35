/*
 * A keyboard key whose label follows the shift, caps-lock and symbol state of its
 * RegKeyboardPopup: updateLabel rebuilds the button name from that state. It derives all paint
 * sizes from one font size and draws either its label or its icon.
 */
package com.soldelin.physicalc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class ShiftableKey extends ButtonNode {
    private final String keyName;
    private RegKeyboardPopup keyboard;
    private String symbol;
    private float fontSize;

    public final String getKeyName() {
        return this.keyName;
    }

    public final RegKeyboardPopup getKeyboard() {
        return this.keyboard;
    }

    public final void updateLabel() {
        // With key "a" and symbol "1", shift on gives "upper_a", and symbol mode with caps lock
        // gives "upper_1".
        String label = keyboard.getIsCapsLock() || keyboard.getIsShiftOn() ? "upper_" : "";
        label = label + (keyboard.getSymbolMode() ? symbol : keyName);
        this.setName(label);
    }

    @Override
    public void draw(Canvas canvas) {
        // A ShapeDrawable icon, the default when none is given, means the text label is drawn
        // instead of the icon.
        if (this.getIcon() instanceof ShapeDrawable) {
            this.getPrimaryLabel().draw(canvas);
        } else {
            this.getIcon().draw(canvas);
        }
    }

    @Override
    public void setTextSize(float textSize) {
        this.fontSize = textSize;
        // Text size 33 gives primary 20, secondary about 11.1, fade about 11.8 and fade sub about
        // 7.9.
        this.getPrimaryPaint().setTextSize(textSize / 1.65F / 1.0F);
        this.getSecondaryPaint().setTextSize(this.getPrimaryPaint().getTextSize() / 1.8F);
        this.getFadePaint().setTextSize(textSize / 2.8F / 1.0F);
        this.getFadeSubPaint().setTextSize(this.getFadePaint().getTextSize() / 1.5F);
    }

    @Override
    public float getTextSize() {
        return this.fontSize;
    }

    public ShiftableKey(ButtonGrid grid, String row, String keyName, Context context, float verticalSpace, float horizontalSpace, String keySymbol, RegKeyboardPopup keyboard, int colour, Drawable icon, float textScale) {
        super(grid, row, keyName, context, verticalSpace, horizontalSpace, null, null, icon, colour, 0, 0.0F, textScale, false, null, false, false, null, 257216, null);
        this.keyName = keyName;
        this.symbol = keySymbol;
        this.keyboard = keyboard;
    }

    /**
     * Mask bits 256, 512 and 1024 default colour to -1, icon to a new ShapeDrawable and text scale
     * to 1.
     */
    public ShiftableKey(ButtonGrid grid, String row, String keyName, Context context, float verticalSpace, float horizontalSpace, String keySymbol, RegKeyboardPopup keyboard, int colour, Drawable icon, float textScale, int mask, DefaultConstructorMarker marker) {
        this(grid, row, keyName, context, verticalSpace, horizontalSpace, keySymbol, keyboard,
                (mask & 256) != 0 ? -1 : colour,
                (mask & 512) != 0 ? new ShapeDrawable() : icon,
                (mask & 1024) != 0 ? 1.0F : textScale);
    }
}
