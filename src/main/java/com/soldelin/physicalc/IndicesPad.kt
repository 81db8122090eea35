/*
 * Forms one slot of an IndicesContainer. The element constructor builds the base slot, centred on
 * the parent's centre line. The text constructor builds the exponent slot, marked by caret, half
 * the parent's height and centred on the base slot's top edge. layout repositions the slot,
 * derives the bracket sizes from its bounds and sets the spacing before the shared layout. draw
 * uses those sizes to outline the content with two curved bracket shapes when the slot holds more
 * than one element.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import android.graphics.Path

class IndicesPad : PadContext {
    private val lineWidth = 2f
    private var segmentHeight = 0f
    private var curveSize = 0f
    override val code: String
        get()= typeCode

    private var leftPath = Path()
    private var rightPath = Path()
    private val elementType = PadType.INDICESPAD

    override fun getPadType(): PadType
        = elementType

    private var typeCode = "i"


    private var caret = false

    /**
     * Reports whether this is the exponent slot.
     */
    fun markCursors(): Boolean{
        return caret
    }


    /**
     * Adds no cursor node at the left.
     */
    override fun addLeftNode(){}

    override fun draw(canvas: Canvas) {
        super.draw(canvas);

        if (this.elements.size > 1){


            // The left shape starts curveSize before the content and the right shape starts
            // segmentHeight before the right edge, which places them inside the gap that layout
            // reserves with setSpacing.
            val leftMargin: Float = bounds.left - curveSize
            val rightMargin: Float = bounds.right - segmentHeight

            val inset = if (this.style != null)
                this.style!!.offset
            else
                0f

            var topBorder: Float
            var bottomBorder: Float

            // topBottom.x is the top and topBottom.y the bottom, so each shape overshoots the
            // content by height/30 above and below.
            topBorder = this.topBottom.x-height/30
            bottomBorder = this.topBottom.y+height/30

            leftPath.reset()
            // Each shape is a closed crescent: an inner curve runs down, a short line steps out,
            // and an outer curve returns to the top. The inner ends are pulled in by fractions of
            // curveSize.
            leftPath.moveTo(leftMargin + segmentHeight + curveSize * 0.238f,topBorder+ curveSize * 0.675f+inset)
            leftPath.quadTo(leftMargin + curveSize, (topBorder + bottomBorder) / 2+inset, leftMargin + segmentHeight + curveSize * 0.238f, bottomBorder- curveSize * 0.675f+inset)
            leftPath.lineTo(leftMargin + segmentHeight, bottomBorder+inset)
            leftPath.quadTo(leftMargin, (topBorder + bottomBorder) / 2+inset, leftMargin + segmentHeight, topBorder+inset)
            leftPath.close()

            rightPath.reset()
            rightPath.moveTo(rightMargin + curveSize, topBorder+ curveSize * 0.675f+inset)
            rightPath.quadTo(rightMargin + segmentHeight, (topBorder + bottomBorder) / 2+inset, rightMargin + curveSize, bottomBorder- curveSize * 0.675f+inset)
            rightPath.lineTo(rightMargin + curveSize * 1.238f, bottomBorder+inset)
            rightPath.quadTo(rightMargin + segmentHeight + curveSize, (topBorder + bottomBorder) / 2+inset, rightMargin + curveSize * 1.238f, topBorder+inset)
            rightPath.close()

            canvas.drawPath(leftPath, paint)
            canvas.drawPath(rightPath, paint)
        }
    }

    /**
     * Adds no cursor node at the right.
     */
    override fun addRightNode(){}

    override fun getLabel(): String {
        return if(caret) "^" else ""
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

    override fun layout() {
        // The exponent slot is recentred on the base slot's current top edge at each layout, so it
        // follows the base when the base changes height.
        if(caret){
            setBoundsCentred(parent!!.getElement(0).topBottom.x)
        }else{
            setBoundsCentred(parent?.bounds?.centerY() ?: 0f)
        }
        // For example, a bounds height of 60 gives segmentHeight 20 and curveSize 5, so a
        // multi-element slot gets spacing 40.
        segmentHeight = bounds.height() / 3f
        curveSize = segmentHeight / 4f


        // With a single element the spacing is height/15. With no elements neither branch runs and
        // the spacing is left as it was.
        if (this.elements.size == 1) {
               setSpacing(height / 15)

        } else if (this.elements.size > 1) {
            setSpacing(2*segmentHeight)
        }
        super.layout()
    }

    constructor(w: PadContext?, element: PadElement?): super(w) {
        this.setFontSize(scale)
        this.caret = false
        this.setFontSize(scale)
        this.setBoundsCentred(parent?.bounds?.centerY() ?: 0f)
        if (element == null) {
            this.insertElement(EmptyPad(this), 0)
        } else {
            this.insertElement(element, 0)
            // The passed element is inserted and then attached, so it becomes this slot's child.
            element.attachTo(this)
        }
    }
    constructor(w: PadContext?, text:String?): super(w) {
        this.setFontSize(scale)
        caret = true
        // Sets the height to half of the parent's before centring, so the bounds use the smaller
        // exponent size. A missing parent gives height 0.
        this.height = (parent?.height ?: 0f)/2
        this.setFontSize(scale)
        // Needs the parent's base slot at index 0 to exist already.
        this.setBoundsCentred(parent!!.getElement(0).topBottom.x)
        this.insertElement(if (text == null)
            EmptyPad(this)
        else
            NumberElement(text!!,this), 0)
    }
}
