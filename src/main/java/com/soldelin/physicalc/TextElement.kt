/*
 * Draws a piece of text and can replace a bracket or bar character with a drawn shape. buildPath
 * checks the text. For "(" or ")" it keeps only the characters before the bracket visible and
 * builds a crescent spanning the parent's top and bottom edges. For "|" it builds a narrow
 * rectangle. draw prints the visible prefix and moves the path by each change in style offset,
 * tracked in lastOffset. buildPath reapplies lastOffset, so a rebuilt path starts at the current
 * offset. shiftPath lets callers move the path directly.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import android.graphics.Path

class TextElement(mText: String, parent: PadContext) : PadElement(parent) {
    private val symbol = "E"
    private val type = PadType.TEXTELEMENT
    private val lineWidth = 2f
    private var textValue = ""
    /**
     * Number of leading characters that draw prints. Only buildPath changes it, and only when the
     * text contains a bracket.
     */
    private var visibleLength = 0

    override fun getPadType(): PadType
        = type

    /**
     * Style offset already applied to path, which draw uses to shift only by the difference.
     */
    private var lastOffset = 0f

    var keyText: String = ""
        private set
    private val path = Path()

    override fun getWidth(): Float {
        // A text of exactly "|" takes a fixed width of twice unit. Any other text is measured and
        // then padded by unit.
        return if (textValue!="|") paint.measureText(textValue) + unit
            else 2*unit
    }

    override fun draw(canvas: Canvas) {
        canvas.drawText(textValue.substring(0, visibleLength), this.bounds.left+unit/2, this.bounds.bottom + if (this.style != null) this.style!!.offset else 0f, this.paint)
        // Shifts by the change in offset since the last draw, so repeated draws don't pile up:
        // offset 4 then 6 moves the path by 2.
        path.offset(0f,(if (this.style != null) this.style!!.offset else 0f)-lastOffset)
        lastOffset = if (this.style != null) this.style!!.offset else 0f
        canvas.drawPath(path, paint)
    }

    override fun addLeftNode(){}

    override fun addRightNode(){}

    override fun getLabel(): String {
        return ""
    }

    /**
     * Ignores the requested spacing.
     */
    public override fun setSpacing(f: Float) {
    }

    override fun getText(): String {
        return symbol
    }

    override fun getKey(): String {
        return keyText
    }

    /**
     * Moves the path vertically by y. lastOffset is not changed, so later draws still shift only
     * by style offset changes.
     */
    fun shiftPath(y:Float){
        path.offset(0f,y)
    }

    override fun getScale(): Float {
        return this.lineWidth
    }

    override fun updateFont() {
        if ((pad != null)||(sumView!=null)) {
            val context = pad?.context?: sumView!!.context
            paint!!.color = ((context) as MainActivity).textColor
        }
    }
    fun buildPath(){
        if(textValue.contains("(")||textValue.contains(")")){
            path.reset()
            // An opening bracket takes priority. For "sin(" this gives 3, so only "sin" is printed
            // and the bracket is drawn as a shape.
            visibleLength = if(textValue.contains("(")) textValue.indexOf("(") else textValue.indexOf(")")
            // The bracket shape occupies the horizontal span the bracket character would have
            // taken.
            val leftMargin = bounds.left + paint.measureText(textValue.substring(0, visibleLength))
            val rightMargin = leftMargin + (if(textValue.contains("(")) paint.measureText("(") else paint.measureText(")"))

            // A quarter of the bracket's width sets how far the inner curve sits from the outer
            // curve.
            val splitVal = (rightMargin-leftMargin)/4
            // The shape spans the parent's top and bottom edges and overshoots each by height/30.
            val topBorder = parent!!.topBottom.x - height / 30
            val bottomBorder = parent!!.topBottom.y + height / 30

            if(textValue.contains("(")) {
                path.moveTo(rightMargin + splitVal * 0.238f,topBorder+ splitVal * 0.675f)
                path.quadTo(leftMargin + splitVal, (topBorder + bottomBorder) / 2, rightMargin + splitVal * 0.238f, bottomBorder- splitVal * 0.675f)
                path.lineTo(rightMargin, bottomBorder)
                path.quadTo(leftMargin, (topBorder + bottomBorder) / 2, rightMargin, topBorder)
            }else{
                path.moveTo(leftMargin + splitVal,topBorder+ splitVal * 0.675f)
                path.quadTo(rightMargin, (topBorder + bottomBorder) / 2, leftMargin + splitVal, bottomBorder- splitVal * 0.675f)
                path.lineTo(leftMargin + splitVal * 1.238f, bottomBorder)
                path.quadTo(rightMargin + splitVal , (topBorder + bottomBorder) / 2, leftMargin + splitVal * 1.238f, topBorder)
            }

            path.close()
        }
        else if((textValue.contains("|"))){
            // For "|" with unit 10, the width is 20, so sideLength is 4 and the rectangle runs
            // from 2 left to 2 right of the middle.
            val middle = bounds.left+getWidth()/2
            val topBorder = parent!!.topBottom.x - height / 30
            val bottomBorder = parent!!.topBottom.y + height / 30
            val sideLength = getWidth()/5
            path.reset()
            path.moveTo(middle-sideLength/2, topBorder)
            path.lineTo(middle-sideLength/2, bottomBorder)
            path.lineTo(middle +sideLength/2, bottomBorder)
            path.lineTo(middle+sideLength/2, topBorder)
            path.close()
        }
        // A freshly built path must already include the current offset, because draw only applies
        // changes relative to lastOffset.
        path.offset(0f,lastOffset)
    }

    init{
        textValue = mText
        setFontSize(scale)
    }
}
