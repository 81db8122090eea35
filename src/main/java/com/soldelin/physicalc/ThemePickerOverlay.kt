/*
 * Button grid for the theme picker that passes every tapped node to
 * ThemePickerActivity.onButtonClick and ignores long presses.
 */
package com.soldelin.physicalc

import android.content.Context
import android.util.AttributeSet
import android.view.View

class ThemePickerOverlay(context: Context, attributeSet: AttributeSet)
    : ButtonGrid(context, attributeSet), View.OnTouchListener
{

    override fun onNodeTapped(buttonNode: ButtonNode)
    {
        (buttonNode.context as ThemePickerActivity).onButtonClick(buttonNode)
    }

    override fun onNodeLongPress(buttonNode: ButtonNode) {
    }
}
