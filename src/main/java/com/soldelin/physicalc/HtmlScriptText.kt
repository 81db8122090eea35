/*
 * Lays out and draws one line of text in which <sup><small>…</small></sup> or
 * <sub><small>…</small></sub> runs are raised or lowered in a smaller paint. parseHtml builds
 * per-character glyph, kind and offset arrays plus totalWidth, and draw renders them around
 * center. The arrays start empty, so nothing shows until parseHtml or updateHtmlString has run.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.text.TextPaint
import androidx.core.text.HtmlCompat

class HtmlScriptText(var htmlString : String, val center : PointF, val textPaint : TextPaint = TextPaint(), val smallTextPaint : TextPaint = TextPaint(), private var centered : Boolean = true) {

    var totalWidth = 0.0f
        private set
    private var length = 0
    // 0 = normal text, 1 = superscript, -1 = subscript
    private var kinds = IntArray(0)
    private var positions = FloatArray(0)
    private var chars = CharArray(0)
    private val marker = '<'

    init {
        chars = CharArray(length)
        for (i in 0 until length){
            chars[i] = marker
        }
        kinds = IntArray(length)
        positions = FloatArray(length)
    }

    fun draw(canvas: Canvas){
        // When centered, center.x becomes the midpoint of the line.
        val startX = center.x - if (centered) totalWidth/2 else 0.0f
        for (i in 0 until length){
            when (kinds[i]){
                0 -> {
                    // The normal baseline lies a third of the text size below center.y, e.g. 10
                    // below for size 30.
                    canvas.drawText("" + chars[i], 0 , 1, startX + positions[i], center.y + textPaint.textSize/3, textPaint)
                }
                1 -> {
                    canvas.drawText("" + chars[i], 0 , 1, startX + positions[i], center.y - smallTextPaint.textSize/3, smallTextPaint)
                }
                -1 -> {
                    canvas.drawText("" + chars[i], 0 , 1, startX + positions[i], center.y + smallTextPaint.textSize/1.5f, smallTextPaint)
                }
            }
        }
    }

    fun updateHtmlString(newString : String) {
        htmlString = newString
        parseHtml()
    }

    fun parseHtml(){
        var label = htmlString
        length = HtmlCompat.fromHtml(label, 0).length
        if (length == 0){
            return
        }
        chars = CharArray(length)
        for (i in 0 until length){
            chars[i] = marker
        }
        kinds = IntArray(length)
        positions = FloatArray(length)
        var counter = 0
        while(label.contains(marker)){
            val a = label.indexOf(marker)
            var b = label.indexOf("</small>")
            // skip the two opening tags before the script text
            var text = label.substring(a + 12, b)
            while (text.isNotEmpty()){
                // label[a+3] is 'p' for "<sup" and 'b' for "<sub". The index is a + counter
                // because counter script characters before a were already cut from label.
                kinds[a + counter] = if(label[a + 3] == 'p') 1 else -1
                chars[a + counter++] = text[0]
                text = text.substring(1)
            }
            // skip the two closing tags
            b += 14
            // E.g. "H<sub><small>2</small></sub>O" puts '2' at index 1 as subscript and leaves
            // label as "HO".
            label = StringBuilder(label.substring(0, a)).append(label.substring(b, label.length)).toString()
        }
        for (i in 0 until length){
            if (chars[i] == marker){
                // Leftover label characters fill the marker slots in order, giving H, 2, O.
                chars[i] = label[0]
                label = label.substring(1, label.length)
            }
        }
        val bounds = Rect()
        totalWidth = 0.0f
        for (i in 1 until length){
            val charWidth = (if (kinds[i-1] == 0) textPaint else smallTextPaint).measureText(chars[i-1].toString())
            (if (kinds[i-1] == 0) textPaint else smallTextPaint).getTextBounds(chars[i-1].toString(), 0, 1, bounds)
            // Each offset is the sum of the widths of the earlier characters, each measured with
            // the paint for its kind.
            positions[i] = positions[i-1] + charWidth
            totalWidth += charWidth
        }
        // The loop leaves out the last character's width.
        totalWidth += (if (kinds[length-1] == 0) textPaint else smallTextPaint).measureText(chars[length-1].toString())
    }

}
