/*
 * A number element that always stands for the imaginary unit. It shows a fixed symbol, reports a
 * fixed layout type and scale, and registers one cursor node when laid out. Each call to copy
 * returns a new ValueNode with a zero real part and a one imaginary part.
 */
package com.soldelin.physicalc

import java.math.BigDecimal

/**
 * Number key labelled "i" that shows and keys as "K". It always evaluates to the imaginary unit,
 * 0 + 1i.
 */
internal class ImaginaryUnitElement(
        parent: PadContext) : NumberElement("i", parent) {


    override fun getSymbol(): String
        = symbolText

    override fun addLeftNode() {
        // Only a left-edge entry is registered, at the left edge and vertical centre.
        pad?.nodeList?.add(CursorNode(bounds.left, bounds.centerY(),
                -3, arrayListOf(this)))
    }

    override fun getText(): String {
        return typeCode
    }

    private val typeCode: String = "K"
    override fun getPadType(): PadType
        {
            return layoutType
        }

    override fun getScale(): Float
        = weight


    /**
     * The measured width of code is truncated to whole pixels before unit is added.
     */
    override fun getWidth(): Float
        = unit + paint.measureText(code).toInt()

    override fun getLabel(): String
        = "i"

    /**
     * getKey, getSymbol and getText all return the same one-letter text.
     */
    override fun getKey(): String
        = getSymbol()

    private val layoutType: PadType = PadType.CMOELEMENT
    private val weight = 2F
    private var symbolText: String = "K"

    override fun updateFont() {
        // The colour is set only once the key is attached to a pad or sumView, whose context must
        // be MainActivity.
        if (pad!=null || sumView!=null) {
            val context = pad?.context ?: sumView!!.context
            // The cast fails with any other kind of context.
            paint.color = (context as MainActivity).highlightColor
        }
    }

    override fun copy(): ValueNode {
        val p1 = Complex(BigDecimal.ZERO, BigDecimal.ONE,2)
        return ValueNode(p1, "", "K")
    }

    /**
     * Because this block is declared last, it runs after the property initializers above.
     */
    init {
        this.setFontSize(scale)
        isVisible = true
    }
}
