/*
 * Draws a number element whose text comes from an HTML string, with some characters raised or
 * lowered in a half-size paint. The constructor parses the raw string once into the parallel
 * arrays chars and offsets, both sized to the length of the HTML-rendered text. getWidth measures
 * each character into widths, and draw walks the same arrays using those widths to place
 * characters, so getWidth has to run before draw or every character is drawn at the same x.
 * getLabel re-renders the HTML for display, while getKey keeps the raw string.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import android.text.TextPaint
import android.view.View
import androidx.core.text.HtmlCompat

open class HtmlElement(number: Double, parent: PadContext, htmlString: String):
    NumberElement(number, parent) {
    private val htmlString: String
    private var tag = "c"
    private val typeCode = "C"
    private val elementType = PadType.CMOELEMENT
    /**
     * One slot per rendered character; each starts as '<' so the fill loop can tell which slots
     * the tag loop left empty.
     */
    private val chars: CharArray
    private val scriptPaint: TextPaint
    private val widths: IntArray
    /**
     * Per character: 1 raised, -1 lowered; slots the tag loop never sets stay 0 and use the normal
     * paint.
     */
    private val offsets: IntArray
    private val length: Int
    init {
        this.htmlString = htmlString
        // Copies the main paint, then halves its text size.
        scriptPaint = TextPaint(getPaint())
        scriptPaint.setTextSize(getPaint().textSize / 2)
        setFontSize(getScale())
        // Starts with zero width, centred vertically on the parent with height getTextHeight.
        getBounds().set(
            0F, getParent()!!.getBounds().centerY() - getTextHeight() / 2,
            0F, getParent()!!.getBounds().centerY() + getTextHeight() / 2
        )
        // Sized from the rendered text, not the raw string, so there is one slot for each visible
        // character.
        length = HtmlCompat.fromHtml(htmlString, HtmlCompat.FROM_HTML_MODE_LEGACY).length
        chars = CharArray(length)
        for (i in 0 until length) {
            chars[i] = '<'
        }
        offsets = IntArray(length)
        widths = IntArray(length)
        var substrStart = htmlString
        var count = 0
        // Each pass reads fixed positions after the first remaining '<', then cuts a 27-character
        // span out of the string. count adds back the tags already cut, each of which held one
        // rendered character: a tag found at index 3 after one cut lands at chars[4].
        while (substrStart.contains("<")) {
            val newIndex = substrStart.indexOf("<")
            // Offset 1 draws the character raised and -1 draws it lowered, both in the half-size
            // scriptPaint.
            if (substrStart[newIndex + 3] == 'p') {
                offsets[newIndex + count] = 1
            } else {
                offsets[newIndex + count] = -1
            }
            // The tagged character is read 12 positions after '<'.
            chars[newIndex + count] = substrStart[newIndex + 12]
            substrStart = StringBuilder().append(substrStart.substring(0, newIndex))
                .append(substrStart.substring(newIndex + 27, substrStart.length)).toString()
            count++
        }
        // After the loop, substrStart holds only untagged characters, in order, and they fill the
        // empty slots from left to right.
        for (i in 0 until length) {
            if (chars[i] == '<') {
                chars[i] = substrStart[0]
                substrStart = substrStart.substring(1, substrStart.length)
            }
        }
    }
    /**
     * Adds only the left-edge node with index -3, with none between characters, unlike
     * NumberElement.addLeftNode.
     */
    override fun addLeftNode() {
        getPad()?.getNodeList()?.add(
            //a node for left of left-most char
            CursorNode(getBounds().left, getBounds().centerY(),
                -3,
                arrayListOf(this)
            )
        )
    }
    override fun draw(canvas: Canvas) {
        // Starts half a unit in; getWidth adds one unit on top of the character widths.
        var cumWidth = getUnit() / 2
        for (i in 0 until length) {
            val offset = offsets[i]
            val char = "" + chars[i]
            // Lowered text sits 10% of the height below the bottom edge and raised text 60% above
            // it; an offset outside -1..1 would draw nothing.
            when(offset) {
                -1 ->  canvas.drawText(char, 0, 1, getBounds().left + cumWidth,
                    getBounds().bottom + getBounds().height()*0.1F + (getStyle()?.offset ?: 0F), scriptPaint)
                0 -> canvas.drawText(char, 0, 1, getBounds().left + cumWidth,
                    getBounds().bottom + (getStyle()?.offset ?: 0F), getPaint())
                1 -> canvas.drawText(char, 0, 1, getBounds().left + cumWidth,
                    getBounds().bottom - getBounds().height()*0.6F + (getStyle()?.offset ?: 0F), scriptPaint)
            }
            cumWidth += widths[i]
        }
    }
    override fun getLabel(): String {
        return HtmlCompat.fromHtml(htmlString, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
    }
    override fun getText(): String {
        return typeCode
    }
    override fun getPadType(): PadType {
        return elementType
    }
    /**
     * Also refills widths, truncated to Int, which draw reads to advance x.
     */
    override fun getWidth(): Float {
        var res = getUnit()
        for (i in 0 until length) {
            if (offsets[i] == 0) {
                widths[i] = getPaint().measureText(chars[i].toString()).toInt()
            } else {
                widths[i] = scriptPaint.measureText(chars[i].toString()).toInt()
            }
            res += widths[i]
        }
        return res
    }
    /**
     * Keeps the real value and the raw HTML, e.g. c(2.0,<raw string>).
     */
    override fun getKey(): String {
        return getSymbol() + "(" + getValue().real + "," + htmlString + ")"
    }
    override fun getSymbol(): String {
        return tag
    }
    /**
     * Both paints take highlightColor; the pad or sum view's context must be a MainActivity or the
     * cast throws.
     */
    override fun updateFont() {
        getPaint().setColor((((getPad() ?: getSumView()) as View).context as MainActivity).highlightColor)
        scriptPaint?.setColor((((getPad() ?: getSumView()) as View).context as MainActivity).highlightColor)
    }
}
