/*
 * Preference whose dialog always uses the one fixed layout resource below, because
 * getDialogLayoutResource is overridden to return it instead of a layout given through attributes.
 */
package com.soldelin.physicalc;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public final class CustomLayoutPreference extends DialogPreference {
    private final int layoutResId = R.layout.custom_layout_preference_dialog;



    public CustomLayoutPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public int getDialogLayoutResource() {
        return layoutResId;
    }
}
