/*
 * Reuses the button grid as one entry in a list of custom layouts, where taps edit, create or
 * delete a stored layout instead of entering input. Its context must be a SettingsActivity and its
 * buttons LayoutButtons, since onNodeTapped casts both.
 */
package com.soldelin.physicalc

import android.content.Context
import android.util.AttributeSet

class CustomLayoutListItem(context: Context, attrs: AttributeSet? = null) :
        ButtonGrid(context, attrs) {

    init {
        heightMultiplier = 2.5f
    }

    /**
     * Mirrors the value onto the shared paint so labels draw at this size.
     */
    var textSize: Float = 0f
        set(value) {
            field = value
            mPaint.textSize = value
        }

    /**
     * Types other than "edt", "new" and "del" are ignored.
     */
    override fun onNodeTapped(buttonNode: ButtonNode) {
        when (buttonNode.type) {
            "edt", "new" -> {
                (context as SettingsActivity).openLayoutEditor(buttonNode as LayoutButton)
            }
            "del" -> {
                val castedNode = buttonNode as LayoutButton
                // Removes the stored layout by id before refreshing the views that list layouts.
                val layoutDataSource: CustomLayoutDatabase = CustomLayoutDatabase(buttonNode.context)
                layoutDataSource.deleteLayout(castedNode.layout.id)

                val activity = buttonNode.context as SettingsActivity
                // Every open CustomLayoutDialogFragment reloads its list, then every
                // SettingsFragment repopulates its layout options.
                for (item in (buttonNode.context as SettingsActivity).supportFragmentManager.fragments) {
                    if (item is CustomLayoutDialogFragment) {
                        item.reloadLayouts()
                    }
                }
                for (item in (buttonNode.context as SettingsActivity).supportFragmentManager.fragments) {
                    if (item is SettingsFragment) {
                        item.populateLayoutOptions()
                    }
                }
                println(
                        "Deleting layout item "
                                + castedNode.layout.name
                                + " with id = "
                                + castedNode.layout.id
                )
            }
        }
    }
}
