/*
 * Draws the operand box of a conjugate operator. It holds an EmptyPad at first and, once it has
 * more than one element, frames its contents with two filled curved outlines. layout sizes
 * everything from the bounds height and rebuilds both paths, while draw only shifts them by the
 * change in style offset since the previous draw, so the two methods share lastOffset. The empty
 * overrides stop nodes being added on either side.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import android.graphics.Path

class ConjugatePad constructor(parentElement: PadContext?) :PadContext(parentElement) {
    private val containerType=PadType.CONJUGATEPAD
    private var displayString= "&"
    private var leftPath= Path()
    private var rightPath= Path()
    private var segmentHeight: Float =0f
    private var stroke: Float =0f
    private var lastOffset: Float =0f
    private val lineWidth: Float =2f

    init {
        setFontSize(scale)
        setBoundsCentred(parent?.bounds?.centerY() ?: 0f)
        val tempPad= EmptyPad(this)
        insertElement(tempPad,0)
    }
    override fun getPadType(): PadType {
        return containerType
    }
    override fun getScale():Float{
        return lineWidth
    }
    override val code: String get() {
        return displayString
    }

    override fun updateFont(){
        if (pad != null || sumView != null) {
            val context = pad?.context ?: sumView!!.context
            paint.color = (context as MainActivity).textColor
        }
    }
    override fun getLabel(): String {
        return ""
    }

    override fun addLeftNode() {
    }

    override fun addRightNode() {
    }

    override fun draw(canvas : Canvas) {
        super.draw(canvas)
        if (elements.size>1) {
            shiftPaths((style?.offset ?: 0f) - lastOffset)
            lastOffset = style?.offset ?: 0f
            canvas.drawPath(leftPath, paint)
            canvas.drawPath(rightPath, paint)
        }
    }

    fun shiftPaths(offset : Float){
        leftPath .offset(0f,offset)
        rightPath .offset(0f,offset)
    }

    override fun layout(){
        setBoundsCentred(parent?.bounds?.centerY() ?: 0f)
        // Example: a height of 90 gives segmentHeight 30 and stroke 7.5, so the spacing is 60 with
        // several elements and height/15 = 6 with one.
        segmentHeight =bounds.height()/3 // breaks bounds height down into thirds
        stroke =segmentHeight/4
        if (elements.size==1) {
            setSpacing(height/15)
        } else if (elements.size>1){
            setSpacing(2*segmentHeight)
        }
        super.layout()
        if (elements.size>1) {
            val left = bounds.left - stroke
            val right = bounds.right - segmentHeight
            val offset= style?.offset ?: 0f
            val top=topBottom.x- height/30
            val bottom=topBottom.y+ height/30

            // Each outline is a closed crescent made of an inner quadratic curve, a short line
            // across the bottom, and an outer curve back to the top. The outer curve bulges
            // further because its control point sits one stroke beyond the inner one.
            leftPath.reset()
            leftPath .moveTo(
                left + segmentHeight + 0.238f * stroke,
                top + 0.675f * stroke+offset
            )
            leftPath .quadTo(
                left + stroke,
                (top + bottom) / 2+offset,
                left + segmentHeight + 0.238f * stroke,
                bottom - 0.675f * stroke+offset
            )
            leftPath .lineTo(left + segmentHeight, bottom+offset)
            leftPath .quadTo(left,  (top + bottom) / 2+offset, left + segmentHeight, top+offset)
            leftPath .close()
            // Paths are stored at lastOffset rather than at the current offset, because draw adds
            // offset minus lastOffset before painting; without this shift the offset would be
            // applied twice.
            leftPath.offset(0f,lastOffset-offset)

            rightPath.reset()
            rightPath .moveTo(right+stroke,
                top+0.675f*stroke+offset
            )
            rightPath .quadTo(
                right+segmentHeight,  (top + bottom) / 2+offset, right+stroke,
                bottom-0.675f*stroke+offset
            )
            rightPath .lineTo(right+1.238f*stroke, bottom+offset)
            rightPath .quadTo(
                right + segmentHeight + stroke,  (top+bottom)/2+offset, right + 1.238f * stroke,
                top+offset
            )
            rightPath .close()
            rightPath.offset(0f,lastOffset-offset)

        }
    }
}
