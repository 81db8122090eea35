/*
 * An operator key that can also act as a sign. Each time its width is read, computeNegated looks
 * at the element before it in its parent and stores the result. draw, and any later minus signs,
 * then read that stored flag. A negated minus draws only the sign, in signPaint with the main text
 * colour and half a unit of room; otherwise the type string is drawn in paint with a full unit.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import android.text.TextPaint
import android.view.View

class OperatorElement(mType: String, parent: PadContext) : PadElement(parent) {

    /*Values*/
    private val type = mType
    private val code = "O"
    private val spacing = 2f
    private val elementType = PadType.CMOELEMENT
    private var negated = false
    /**
     * Only the U+2212 type gets a sign, so every other type is never negated.
     */
    private val sign = if (mType == "\u2212") "-" else ""
    private var name: String = "o"

    /**
     * A separate copy, so its colour can differ from paint's.
     */
    private val signPaint = TextPaint(paint)
    init {
        setFontSize(scale)
        // Copied after setFontSize so that the sign matches the size of the type text.
        signPaint.textSize = paint.textSize
    }

    fun isNegated() = negated

    /*Overrides*/
    override fun getScale() = spacing
    override fun getPadType() = elementType
    override fun getText() = code
    override fun getLabel() = type
    /**
     * Reading width calls computeNegated, which updates the flag that draw then uses.
     */
    override fun getWidth() = if (computeNegated()) signPaint.measureText(sign)+(unit/2) else paint.measureText(type)+unit
    /**
     * For example, name "o" and type "+" give "o(+)".
     */
    override fun getKey() = "${getName()}(${this.type})"

    override fun setSpacing(spacing: Float) {}
    override fun draw(canvas: Canvas) {
        if (negated)
            canvas.drawText(sign, bounds.left + unit / 2, (bounds.bottom + (style?.offset ?: 0f)), signPaint)
        else
            canvas.drawText(type, bounds.left + unit / 2, (bounds.bottom + (style?.offset ?: 0f)), paint)
    }
    override fun updateFont() {
        ((pad ?: sumView) as View).context.let {
            paint.color = (it as MainActivity).lightColor
            signPaint.color = it.textColor
        }
    }

    /*Getters*/
    fun getName() = name
    fun getType() = type

    /**
     * A minus is negated unless it follows a number, a nested context or an already negated minus.
     * The previous element's stored flag is read, not recomputed.
     */
    fun computeNegated(): Boolean {
        negated =
            if (sign == "") false
            else {
                val idx = parent!!.elements.indexOf(this)
                val prevSymbol =
                    if (idx != (parent!!.depth + 1) / 2) {
                        when (val symbol = parent!!.elements[idx - 1]) {
                            is NumberElement -> "N"
                            is OperatorElement -> if (symbol.negated) "N" else "O"
                            is PadContext -> "N"
                            else -> "E"
                        }
                    } else "E"
                // In "3 −" the number before gives N, so the minus subtracts; after "×" it gives
                // O, so the minus is negated.
                prevSymbol != "N"
            }
        return negated
    }
}
