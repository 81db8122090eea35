/*
 * Holds a power expression as two IndicesPad children, with slot 0 as the base and slot 1 as the
 * caret-marked exponent. evaluate raises the base to the exponent, or passes on the first error it
 * finds. draw adds a small circle at the left edge when an earlier sibling is a number or context
 * element. needsBrackets drops brackets when the container alone spans the current selection, or
 * when it is the only content of a function, bracket or square-root parent.
 */
package com.soldelin.physicalc

import android.graphics.Canvas

class IndicesContainer : PadContext {
    override val code: String
        get()= typeCode

    private val elementType = PadType.INDICESCONTAINER

    override fun getPadType(): PadType
        = elementType

    private var typeCode = "I"

    override fun needsBrackets(): Boolean{
        // The container is the last element of the active node and the first of the second node,
        // so it already spans the whole selection.
        val activeElements = pad!!.nodeList[pad!!.mActiveNodeIndex].elements
        val secondFirst = pad!!.nodeList[pad!!.mSecondNodeIndex].elements[0]
        if((activeElements[activeElements.size - 1] == this)&&(secondFirst == this)){
            return false
        }
        if ((parent is FunctionButton)||(parent is BracketPad)||(parent is SquareRootKey)){
            // For example, depth 2 with 3 elements gives 1, so no brackets are needed.
            if (parent!!.elements.size-parent!!.depth==1){
                return false
            }
        }
        return super.needsBrackets()
    }



    override fun draw(canvas: Canvas) {
        super.draw(canvas);

        val inset = if (this.style != null)
            this.style!!.offset
        else
            0f

        // Integer division picks the index to skip: depth 2 gives 1 and depth 3 gives 2. At any
        // other index the circle is drawn only if the previous sibling is a number or context.
        if (this.parent!!.elements.indexOf(this) != ((this.parent!!.depth + 1) / 2)) {
            if ((this.parent!!.elements[this.parent!!.elements.indexOf(this) - 1] is NumberElement) ||(this.parent!!.elements[this.parent!!.elements.indexOf(this) - 1] is PadContext)) {
                canvas?.drawCircle(this.bounds.left, (this.bounds.centerY()) + inset, this.height / 50, this.paint)
            }
        }
    }

    override fun updateFont() {
        if ((pad != null)||(sumView!=null)) {
            val context = pad?.context?: sumView!!.context
            paint.color = ((context) as MainActivity).textColor
        }
    }

    constructor(w:PadContext?): super(w) {
        this.setFontSize(scale)
        this.setFontSize(scale)
        bounds.set(0f, (parent?.bounds?.centerY() ?: 0f) - this.textHeight / 3f, 0f, (parent!!.bounds.centerY())+this.textHeight / 3f)
        // The base must be inserted first, because the exponent pad's constructor centres itself
        // on the top edge of the parent's element 0.
        this.insertElement(IndicesPad(this, null as PadElement?), 0)
        this.insertElement(IndicesPad(this, null as String?), 1)
    }
    constructor(w:PadContext?, element: PadElement?, text:String?): super(w) {
        this.setFontSize(scale)
        this.setFontSize(scale)
        bounds.set(0f, parent!!.bounds.centerY() - this.textHeight / 3f, 0f, parent!!.bounds.centerY()+this.textHeight / 3f)
        this.insertElement(IndicesPad(this, element), 0)
        this.insertElement(IndicesPad(this, text), 1)
    }

    /**
     * A base error is returned unchanged. Otherwise an exponent error replaces it, and only when
     * both are error-free is the base raised to the exponent.
     */
    override fun evaluate(): ValueNode {
        var numValue = (this.getElement(0) as PadContext).evaluate()
        val denomValue = (this.getElement(1) as PadContext).evaluate()
        if (numValue.errorCode == ""){
            if (denomValue.errorCode != "") {
                numValue = denomValue
            }
            else{
                numValue = ValueNode(numValue.expression.pow(denomValue.expression), "", "", 2, null)
            }
        }

        return numValue
    }
}
