/*
 * Wraps one inner pad in a complex-conjugate operator. Construction inserts a ConjugatePad as its
 * only child, drawing adds a star after that pad and, in some positions, a multiplication dot
 * before it. Evaluation conjugates the inner pad's value, and the star returned as code is the
 * symbol that setupSaveCode turns back into this element.
 */
package com.soldelin.physicalc

import android.graphics.Canvas

class ConjugateElement constructor(parentElement: PadContext?) :PadContext(parentElement){
    // this container element draws a star after the pad it holds
    private val containerType=PadType.CONJUGATECONTAINER
    private var displayString= "\u2217"

    init {
        setFontSize(scale)
        // The element starts with zero width and spans textHeight/3 above and below the parent's
        // centre line; the last coordinate dereferences parent with !!, so a parent is required.
        bounds.set(
            0f,
            (parent?.bounds?.centerY() ?: 0f) -(textHeight/3), 0f,
            parent!!.bounds.centerY() +(textHeight/3)
        )
        val containerPad=ConjugatePad(this)
        insertElement(containerPad,0)
    }
    override fun getPadType(): PadType {
        return containerType
    }

    override fun needsBrackets():Boolean{
        val windowPad = pad!!
        // No brackets are needed when this element is both the last of the active node and the
        // first of the second node. Inside a FunctionButton, BracketPad or SquareRootKey they are
        // also dropped when that parent's element count minus its depth is 1.
        val activeElements = windowPad.nodeList[windowPad.mActiveNodeIndex].elements
        val secondElement = windowPad.nodeList[windowPad.mSecondNodeIndex].elements[0]
        val lastElement = activeElements[activeElements.size - 1] == this
        val secondActiveElement = secondElement == this
        if (lastElement&& secondActiveElement){
            return false
        }else return if ((parent is FunctionButton) || (parent is BracketPad) ||(parent is SquareRootKey)){
            if (parent!!.elements.size - parent!!.depth == 1){
                return false
            }else super.needsBrackets()
        }else super.needsBrackets()
    }

    override val code: String get() {
        return displayString
    }

    override fun draw(canvas : Canvas) {
        super.draw(canvas)
        val offset= style?.offset ?: 0f
        canvas.drawText(
            "\u2217",
            elements[0].bounds.right - unit /2, bounds.top + paint.textSize / 3+offset,
            paint
        )
        var position=parent!!.elements.indexOf(this)
        // Integer division: with depth 1 the skipped index is (1+1)/2 = 1. At any other index, the
        // element just before this one decides whether the dot is drawn.
        if (position!=(parent!!.depth+1)/2) {
            position--
            if ((parent!!.elements[position] is NumberElement) || (parent!!.elements[position] is PadContext)){
                canvas.drawCircle( // multiplication dot before this element when it follows a number or a pad
                 bounds.left,bounds.centerY()+offset,height/50, paint)
            }
        }
    }
    override fun getWidth():Float{
        return super.getWidth() + paint.measureText("\u2217")
    }

    override fun updateFont(){
        if (pad != null || sumView != null) {
            val context = pad?.context ?: sumView!!.context
            paint.color = (context as MainActivity).textColor
        }
    }
    // conjugates the inner value unless it carries an error
override fun evaluate() : ValueNode {
    val elementNode=getElement(0) as PadContext
    val value= elementNode.evaluate()
    // An error value passes through unchanged; otherwise the result carries only the conjugated
    // expression, with both strings empty.
    if (value.errorCode.length > 0) {// test for error state
        return value
    }else {
        val expression = value.expression
        expression.conjugate()
       return ValueNode(expression, "", "")
    }
}
}
