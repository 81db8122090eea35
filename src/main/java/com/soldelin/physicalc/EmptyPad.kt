/*
 * Draws an empty placeholder slot as a filled square of side textHeight, centred in its bounds.
 * updateFont takes shade and accent colours from the MainActivity behind the pad or sumView. draw
 * uses the accent colour only when the pad's active cursor node points at this element.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import android.graphics.Paint

class EmptyPad(w: PadContext) : PadElement(w) {
    override fun getKey(): String
        = ""
    override fun getPadType(): PadType
        = type

    private val symbol: String = "E"
    override fun getText(): String
        = symbol

    override fun getLabel(): String
        = "()"

    override fun getScale(): Float
        = lineWidth
    private val type = PadType.EMPTYPAD
    private val lineWidth = 2f

    private val activePaint = Paint()

    /**
     * Property initializers and init blocks run in declaration order, so lineWidth is already set
     * here.
     */
    init {
        setFontSize(scale)
    }

    override fun setSpacing(x: Float) {}

    override fun getWidth(): Float
        = textHeight + unit

    override fun updateFont() {
        // The pad's context is used first, and sumView is read only when pad is null.
        if (pad != null || sumView != null) paint.color = ((pad?.context ?: sumView!!.context) as MainActivity).shadeColor
        if (pad != null || sumView != null) {
            activePaint.color = ((pad?.context ?: sumView!!.context) as MainActivity).accentColor
        }
    }

    override fun addLeftNode() {
        pad?.nodeList?.add(CursorNode(bounds.centerX(), bounds.centerY(), -100, arrayListOf(this)))
    }

    /**
     * Left empty, so addLeftNode supplies the only caret position this placeholder offers.
     */
    override fun addRightNode() {
    }

    override fun draw(canvas: Canvas) {
        val offset = style?.offset ?: 0f
        // The active placeholder is highlighted unless a selection is being made with the caret
        if (pad != null
            && pad!!.nodeList!![pad!!.mActiveNodeIndex].elements[0] === this
            && !(pad!!.caretMode && pad!!.selectMode)
        )
            // With textHeight 40, centre (100, 50) and offset 0, the square spans x 80–120 and y
            // 30–70.
            canvas.drawRect(
                bounds.centerX() - textHeight / 2, bounds.centerY() - textHeight / 2 + offset,
                bounds.centerX() + textHeight / 2, bounds.centerY() + textHeight / 2 + offset,
                activePaint
            )
        else canvas.drawRect(
            bounds.centerX() - textHeight / 2, bounds.centerY() - textHeight / 2 + offset,
            bounds.centerX() + textHeight / 2, bounds.centerY() + textHeight / 2 + offset,
            paint
        )
    }
}
