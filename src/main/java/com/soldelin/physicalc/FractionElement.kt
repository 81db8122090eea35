/*
 * Models a fraction as a container with two child pads, at index 0 and 1, and draws a bar across
 * its vertical centre. Construction adds both children and sets up a stroke paint scaled to the
 * height. Width and evaluation both read the two children, and evaluation divides child 0 by child
 * 1, passing on the first error found.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import android.graphics.Paint

class FractionElement(parent: PadContext): PadContext(parent) {
    private val elementType: PadType = PadType.FRACTIONCONTAINER
    private var typeCode = "F"

    init {
        setFontSize(scale)
        // With no parent the bounds are centred on y = 0.
        setBoundsCentred(parent?.bounds?.centerY() ?: 0f)
        insertElement(FractionPad(this, true), 0)
        insertElement(FractionPad(this, false), 1)
        paint.style = Paint.Style.STROKE
        // The stroke follows the height, e.g. height 100 gives width 2.
        paint.strokeWidth = height / 50
    }

    override val code: String get() {
        return typeCode
    }

    override fun needsBrackets(): Boolean {
        val numerator = pad!!.nodeList[pad!!.mActiveNodeIndex].elements
        val denominator = pad!!.nodeList[pad!!.mSecondNodeIndex].elements[0]
        // No brackets when this element is both the last element of the active node and the first
        // element of the node at mSecondNodeIndex.
        if (numerator[numerator.size-1] == this && denominator == this){
            return false
        }
        if (parent is FunctionButton || parent is BracketPad || parent is SquareRootKey){
            // Inside these parents, no brackets when the parent holds exactly one more element
            // than depth.
            if (parent!!.elements.size - depth == 1){
                return false
            }
        }
        return super.needsBrackets()
    }

    override fun getPadType(): PadType {
        return elementType
    }

    override fun getWidth(): Float {
        // E.g. children 60 and 40 wide at height 80 give 60 + 10 = 70.
        return kotlin.math.max(getElement(0).width, getElement(1).width) + height/8
    }

    override fun updateFont() {
        if ((pad != null) || (sumView != null)){
            // Colour comes from pad's context, or from sumView's when pad is null.
            paint.color = ((pad?.context ?: sumView!!.context) as MainActivity).textColor
        }
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // With no style the bar sits exactly at the centre.
        val incomplete = if (style != null) style!!.offset else 0.0f
        canvas.drawLine(bounds.left + height * 0.05f, (incomplete + bounds.centerY()), bounds.right - height * 0.05f, (incomplete + bounds.centerY()), paint)
    }

    override fun evaluate(): ValueNode {
        var first = (getElement(0) as PadContext).evaluate()
        val second = (getElement(1) as PadContext).evaluate()
        // An error in child 0 is returned as is; otherwise an error in child 1 wins, else the
        // quotient.
        if (first.errorCode.isEmpty()){
            first = if (second.errorCode.isNotEmpty()) second else ValueNode(first.expression.divide(second.expression), "", "", 2, null)
        }
        return first
    }

}
