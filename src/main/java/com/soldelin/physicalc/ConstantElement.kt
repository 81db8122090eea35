/*
 * Represents a memory slot or named constant on the input pad. getValue maps the text on screen to
 * a stored memory, the last answer or a built-in constant. draw and getWidth use displayText
 * instead, which updateFont sets from the text and the activity's glyph support. So updateFont
 * must run once the element has a pad or sum view before the fallback "e" can appear. getKey joins
 * the fixed prefix with the text on screen.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import java.math.BigDecimal

class ConstantElement : NumberElement {
    private val typeCode = "M"
    private val type = PadType.CMOELEMENT
    private val lineWidth = 2f
    private var prefix = "m"
    /**
     * Starts as textOnScreen; updateFont may swap the script e for a plain "e".
     */
    private var displayText = textOnScreen

    /**
     * Truncates the measured text width to whole pixels before adding unit, so a width of 23.7
     * with unit 4 gives 27.
     */
    override fun getWidth(): Float {
        return paint.measureText(displayText).toInt() + unit
    }

    override fun getValue(): Complex {
        // Needs pad set. A null context fails the cast to MainActivity.
        val activity = pad?.context as MainActivity
        // Matches on textOnScreen, not displayText, and any text not listed evaluates to zero.
        return when (textOnScreen) {
            "A" -> activity.memA
            "B" -> activity.memB
            "C" -> activity.memC
            "D" -> activity.memD
            "E" -> activity.memE
            "F" -> activity.memF
            "ans" -> activity.ansValue
            "e" -> Complex(BigDecimal(Math.E), BigDecimal.ZERO, 1)
            "π"-> Complex(BigDecimal(Math.PI), BigDecimal.ZERO, 1)
            "ℯ"-> Complex(BigDecimal(Math.E), BigDecimal.ZERO, 1)
            else-> Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1)
        }
    }

    override fun draw(canvas: Canvas) {
        canvas.drawText(displayText, this.bounds.left+unit/2, this.bounds.bottom + (this.style?.offset ?: 0f), this.paint)
    }

    override fun addLeftNode(){

        if (pad != null) {
            // Adds a cursor node at the left edge and vertical centre that holds just this
            // element.
            pad?.nodeList?.add(CursorNode(bounds.left, bounds.centerY(), -3, arrayListOf(this)))

        }
    }




    override fun getText(): String {
        return typeCode
    }

    override fun getSymbol(): String {
        return prefix
    }

    override fun getPadType(): PadType
        = type

    /**
     * For example, textOnScreen "A" gives the key "m(A)".
     */
    override fun getKey(): String {
        return getSymbol() + "(" + textOnScreen + ")"
    }


    override fun getScale(): Float {
        return this.lineWidth
    }


    override fun updateFont() {
        if ((pad != null)||(sumView!=null)) {
            val context = pad?.context?: sumView!!.context
            paint!!.color = ((context) as MainActivity).highlightColor
        }
        if ((pad != null)||(sumView!=null)) {
            // Only what is shown changes. getValue still matches on textOnScreen, so both forms evaluate
            // alike.
            displayText = if(textOnScreen=="ℯ"){
                    val context = pad?.context?: sumView!!.context
                    if(!((context) as MainActivity).hasSpecialGlyph) "e" else textOnScreen
            }else textOnScreen
        }
    }


    init {
        Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1)
        setFontSize(scale)
        this.isVisible = true
    }

    constructor(text: String, parent: PadContext) : super(text, parent)

}
