package com.soldelin.physicalc

import java.math.BigDecimal

/**
 * Number key labelled "i" that shows and keys as "K". It always evaluates to the same fixed
 * Complex value.
 */
internal class PotassiumKey(
        parent: PadElement2) : NumberElement("i", parent) {


    override val symbol: String
        get() = symbolText

    override fun addLeftNode() {
        // Only a left-edge entry is registered, at the left edge and vertical centre.
        pad?.nodeList?.add(PadListEntry(bounds.left, bounds.centerY(),
                -3, listOf(this)))
    }

    override fun getText(): String {
        return symbol4
    }

    private val symbol4: String = "K"
    override val padType: ElementKind
        get() {
            return layoutType
        }

    override val scale: Float
        get() = weight


    /**
     * The measured width of code is truncated to whole pixels before unit is added.
     */
    override val width: Float
        get() = unit + paint.measureText(code).toInt()

    override val label: String
        get() = "i"

    override val key: String
        get() = symbol

    private val layoutType: ElementKind = ElementKind.CMOELEMENT
    private val weight = 2F
    private var symbolText: String = "K"

    override fun updateFont() {
        // The colour is set only once the key is attached to a pad or sumView, whose context must
        // be MainActivity.
        if (pad!=null || sumView!=null) {
            val context = pad?.context ?: sumView!!.context
            paint.color = (context as MainActivity).potassiumColour()
        }
    }

    override fun evaluate(): ValueNode {
        val p1 = Complex(BigDecimal.ZERO, BigDecimal.ONE,2)
        return ValueNode(p1, "", "K")
    }

    init {
        this.paintInit()
        isVisible = true
    }
}
