package com.soldelin.physicalc

import android.graphics.Canvas
import java.math.BigDecimal

/**
 * A named constant or stored variable. Its key has the form "m(A)".
 */
class ConstantElement : NumberElement {
    private val symbol8 = "M"
    private val type = ElementKind.CMOELEMENT
    private val lineWidth = 2f
    private var prefix = "m"
    /**
     * Starts as text2; updateFont may swap the script e for a plain "e".
     */
    private var displayText = text2

    override fun getWidth(): Float {
        return paint.measureText(displayText).toInt() + unit
    }

    override fun getValue(): Complex {
        // Needs mWindow set. A null context fails the cast to MainActivity.
        val activity = mWindow?.context as MainActivity
        return when (text2) {
            "A" -> activity.variableA()
            "B" -> activity.variableB()
            "C" -> activity.variableC()
            "D" -> activity.variableD()
            "E" -> activity.variableE()
            "F" -> activity.variableF()
            "ans" -> activity.lastAnswer()
            "e" -> Complex(BigDecimal(Math.E), BigDecimal.ZERO, 1)
            "π"-> Complex(BigDecimal(Math.PI), BigDecimal.ZERO, 1)
            "ℯ"-> Complex(BigDecimal(Math.E), BigDecimal.ZERO, 1)
            else-> Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1)
        }
    }

    override fun draw(canvas: Canvas) {
        canvas.drawText(displayText, this.bounds.left+unit/2, this.bounds.bottom + (this.style?.spacing ?: 0f), this.paint)
    }

    override fun addLeftNode(){

        if (mWindow != null) {
            // Cursor nodes are added only when attached to a window.
            mWindow?.nodeList?.add(CursorNode(bounds.left, bounds.centerY(), -3, arrayListOf(this)))

        }
    }




    override fun getText(): String {
        return symbol8
    }

    override fun getSymbol(): String {
        return prefix
    }

    override val padType: ElementKind
        get()= type

    override fun getKey(): String {
        return getSymbol() + "(" + text2 + ")"
    }


    override fun getScale(): Float {
        return this.lineWidth
    }


    override fun updateFont() {
        if ((mWindow != null)||(sumView!=null)) {
            val context = mWindow?.context?: sumView!!.context
            paint!!.color = ((context) as MainActivity).constantColor()
        }
        if ((mWindow != null)||(sumView!=null)) {
            // Only what is shown changes. getValue still matches on text2, so both forms evaluate
            // alike.
            displayText = if(text2=="ℯ"){
                    val context = mWindow?.context?: sumView!!.context
                    if(!((context) as MainActivity).useScriptE()) "e" else text2
            }else text2
        }
    }


    init {
        Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1)
        paintInit()
        this.visible = true
    }

    constructor(text: String, parent: PadElement2) : super(text, parent)

}
