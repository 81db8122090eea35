/*
 * Builds a number-entry keypad inside a hosted popup: a grid of ten digit buttons and a row of
 * five operation buttons, each of type "NK" with its key text as info. Button positions come from
 * parallel lists read with the same index, so the lists in each group must keep equal length and
 * matching order. Colours and the delete icon's tint come from the hosting MainActivity, so the
 * content view's context must be one.
 */
package com.soldelin.physicalc

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import androidx.core.content.ContextCompat

class NumberKeypadPopup(contentview: View, width:Int, height:Int, focusable:Boolean): HostedPopupWindow(contentview, width, height, focusable) {
    private val numTypes = arrayListOf("NK", "NK", "NK", "NK", "NK", "NK", "NK", "NK","NK", "NK")
    private val numInfos = arrayListOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
    /**
     * Digits 0–4 form the top row at y 0.25 and 5–9 the bottom row at y 0.75, with x spaced 0.2
     * apart from 0.1.
     */
    private val numXs = arrayListOf(0.1F, 0.3F, 0.5F, 0.7F, 0.9F, 0.1F, 0.3F, 0.5F, 0.7F, 0.9F)
    private val numYs = arrayListOf(0.25F, 0.25F, 0.25F, 0.25F, 0.25F, 0.75F, 0.75F, 0.75F, 0.75F, 0.75F)
    private val opTypes = arrayListOf("NK","NK","NK","NK","NK")
    private val opInfos = arrayListOf("\u2212", ".","10x","DEL","DONE")
    private val opXs = arrayListOf(0.1F, 0.3F, 0.5F, 0.7F, 0.9F)
    /**
     * All five operation buttons share this single y position.
     */
    private val opOffset = 0.5F
    private val numGrid: ButtonGrid
    private val opGrid: ButtonGrid
    private val deleteIcon: Drawable
    init {
        // Both grids must exist in the content view's layout, or the lookup or cast fails.
        numGrid = mHostedView.findViewById(R.id.num_kbd_main_grid) as ButtonGrid
        opGrid = mHostedView.findViewById(R.id.num_kbd_ops_grid) as ButtonGrid
        deleteIcon = ContextCompat.getDrawable(mHostedView.context, R.drawable.delete_black)!!
        deleteIcon.setColorFilter((mHostedView.context as MainActivity).lightColor, PorterDuff.Mode.SRC_IN)
        numGrid.heightMultiplier = 1.4F
        opGrid.heightMultiplier = 4F
        numGrid.setBackgroundColor((mHostedView.context as MainActivity).menuBgColor)
        opGrid.setBackgroundColor((mHostedView.context as MainActivity).menuBgColor)
        for (i in 0 until opTypes.size) {
            // DEL draws the tinted deleteIcon with Color.WHITE and 1.5F where the others pass 1F;
            // "10x" is shown with its own label and an extra "y" argument; the rest show their
            // info text in lightColor.
            when(opInfos[i]) {
                "DEL" -> opGrid.addNode(ButtonNode(
                    opGrid, opTypes[i], opInfos[i],
                    mHostedView.context, opXs[i],
                    opOffset, "", "", deleteIcon, Color.WHITE, Color.GRAY, 1F, 1.5F, true, null, true, true, PointF(opXs[i], opOffset)
                ))
                "10x" -> opGrid.addNode(ButtonNode(
                    opGrid, opTypes[i], "\u00D710", mHostedView.context, opXs[i], opOffset, "y", "",
                    ShapeDrawable(), (mHostedView.context as MainActivity).lightColor, Color.GRAY, 1F, 1F, true, null, true, true,
                    PointF(opXs[i], opOffset)))
                else -> opGrid.addNode(ButtonNode(
                    opGrid, opTypes[i], opInfos[i],
                    mHostedView.context, opXs[i],
                    opOffset, "", "", ShapeDrawable(), (mHostedView.context as MainActivity).lightColor, Color.GRAY, 1F, 1F, true, null, true, true, PointF(opXs[i], opOffset)))
            }
        }
        // Digits use textColor rather than the lightColor of the operation row.
        for (i in 0 until numTypes.size) {
            numGrid.addNode(ButtonNode(
                numGrid, numTypes[i], numInfos[i],
                mHostedView.context, numXs[i],
                numYs[i], "", "", ShapeDrawable(), (mHostedView.context as MainActivity).textColor, Color.GRAY, 1F, 1F, true, null, true, true, PointF(numXs[i], numYs[i])))
        }
        // The popup takes touches on its own buttons but not focus, so key focus stays with the
        // window behind.
        isFocusable = false
        isOutsideTouchable = false
        isTouchable = true
        setBackgroundDrawable(BitmapDrawable())
    }
}
