/*
 * Draws a physical constant's symbol on a grid button one glyph at a time, with tagged superscript
 * and subscript glyphs raised or lowered in a smaller paint, and shows a toast with the constant's
 * name and units. updateLabels parses the symbol into parallel glyph, mode and width arrays, and
 * draw walks those arrays from a start point that centres their summed width. The widths are
 * measured with the paints' current sizes, so setTextSize should run before updateLabels.
 */
package com.soldelin.physicalc

import android.content.Context
import android.graphics.Canvas
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat

class ConstantDisplay(grid: ButtonGrid, theContext: Context, x: Float, y: Float, flag: Boolean, constantDataSet: Constant, name: String, index: Int) : ButtonNode(grid, "Constant", name, theContext, x, y, "Constant", null, null, index, 0, 0f, 0f, false, null, false, false, null, 261504, null) {

    val dataSet: Constant = constantDataSet

    init {
        primaryLabel.updateHtmlString(dataSet.symbol)
    }

    private val delimiter: String = "<"
    /**
     * The symbol's length once HTML tags are stripped sets the size of all three per-glyph arrays,
     * one slot per visible glyph.
     */
    private val charCount = HtmlCompat.fromHtml(dataSet.symbol, HtmlCompat.FROM_HTML_MODE_LEGACY).length
    /**
     * Every slot starts as the delimiter, which marks it as not yet filled.
     */
    private val glyphs = CharArray(charCount) { '<' }
    /**
     * 0 is the normal baseline, 1 is raised and -1 is lowered; unset slots stay 0.
     */
    private val modes = IntArray(charCount)
    private val widths = IntArray(charCount)
    private var textWidth = 0F
    private var currentTextSize = 0F

    fun showToast() {
        if (name == "") return

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.toast_layout_const, null)

        // Style the layout from instance colors
        val rootContainer = layout.findViewById<LinearLayout>(R.id.toast_root_const)
        rootContainer.setBackgroundColor((context as MainActivity).backgroundColor)
        rootContainer.alpha = 0.8f

        // Style the TextView
        val textView = layout.findViewById<TextView>(R.id.toast_text_const)
        textView.text = HtmlCompat.fromHtml(dataSet.name+" ["+dataSet.units+"]", HtmlCompat.FROM_HTML_MODE_LEGACY)
        textView.setTextColor((context as MainActivity).textColor)


        with(Toast(context)) {
            // The vertical offset is the button centre minus the scroll position, so the toast
            // lines up with the button on screen.
            setGravity(Gravity.CENTER_HORIZONTAL, 0, centerY.toInt()-(grid.scrollView?.scrollY ?: 0))
            duration = Toast.LENGTH_SHORT
            view = layout
            show()
        }
    }

    override infix fun draw(canvas: Canvas) {

        var xCurrent = centerX - textWidth/2
        for (idx in 0 until charCount) {
            when (modes[idx]) {
                0 -> canvas.drawText(glyphs[idx].toString(), xCurrent, centerY+primaryPaint.textSize/3F, primaryPaint)
                // Raised glyphs sit a third of the small size above centre; lowered glyphs sit
                // half the main size below it, also in the smaller paint.
                1 -> canvas.drawText(glyphs[idx].toString(), xCurrent, centerY-secondaryPaint.textSize/3F, secondaryPaint)
                -1 -> canvas.drawText(glyphs[idx].toString(), xCurrent, centerY+primaryPaint.textSize/2F, secondaryPaint)
            }
            xCurrent += widths[idx].toFloat()
        }
    }

    override fun updateLabels() {

        var string = dataSet.symbol

        // Read in any superscript/subscript
        var countExtraChars = 0
        // The character 3 past '<' gives raised if it is 'p' and lowered otherwise, and the
        // character 12 past it is the one glyph kept. The loop then cuts 27 characters, so every
        // tagged piece must be exactly that long.
        while (string.contains(delimiter)) {
            val idx = string.indexOf(delimiter)
            // Each cut also drops that piece's glyph, so later string positions lag the array by
            // one per tag already read.
            val offsetIdx = idx+countExtraChars
            modes[offsetIdx] = if (string[idx+3] == 'p') 1 else -1
            glyphs[offsetIdx] = string[idx+12]
            string = string.substring(0, idx) + string.substring(idx+27, string.length)
            countExtraChars++
        }

        // Replace '<' with rest of string
        for (idx in 0 until charCount) {
            // Slots still holding the delimiter take the untagged characters left over, in order.
            if (glyphs[idx] == delimiter[0]) {
                glyphs[idx] = string[0]
                string = string.substring(1, string.length)
            }
        }

        // Measure widths of glyphs, for centering
        textWidth = 0F
        for (idx in 0 until charCount) {
            // Widths are truncated to whole pixels, so the centring total can fall slightly short
            // of the drawn width.
            widths[idx] = when(modes[idx]) {
                0 -> primaryPaint
                else -> secondaryPaint
            }.measureText(glyphs[idx].toString()).toInt()
            textWidth += widths[idx].toFloat()
        }
    }

    override fun getTextSize() = currentTextSize
    override fun setTextSize(value: Float) {
            currentTextSize = value
            // For example, a size of 99 gives a main size of 40 and a small size of about 22.2.
            primaryPaint.textSize = (value / 1.65F) / 1.5F
            secondaryPaint.textSize = primaryPaint.textSize / 1.8F
        }
}
