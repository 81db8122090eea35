/*
 * Holds four BuilderEditText boxes side by side, one holder-width apart, and slides them so the
 * box for the builder window's current step rests at x = 0. bind copies a Constant's fields into
 * the boxes. enteredTexts keeps each raw markup string, while the views show the HTML-rendered
 * form. getStringCode and setStringCode act on the selected box. A click opens a keyboard popup
 * for it. bind must run before any click or startScroll, since both dereference builderWindow with
 * !!.
 */
package com.soldelin.physicalc

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.text.HtmlCompat

class BuilderEditTextHolder(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet) {
    var builderWindow: BuilderPopupWindow? = null
    var mKeyboard: HostedPopupWindow? = null
    val mEmptyText = arrayOf(
        "Enter name here...",
        "Enter symbol here...",
        "Enter units here...",
        "Enter value here..."
    )
    /**
     * Raw strings, kept apart from the rendered views so markup such as sup tags can be read back;
     * indices match editTexts and mEmptyText.
     */
    private val enteredTexts = arrayOf("", "", "", "")

    private val editIds: IntArray = intArrayOf(
        R.id.builder_edittext_0,
        R.id.builder_edittext_1,
        R.id.builder_edittext_2,
        R.id.builder_edittext_3
    )
    private val editTexts: Array<BuilderEditText>
    private var cellWidth: Int = 0
    private var selectedIndex = 0
    private val handler = Handler()

    /** Eases the selected box towards x = 0, keeping the other boxes lined up beside it */
    private val scrollRunnable: Runnable = object : Runnable {
        override fun run() {
            if (editTexts[selectedIndex].x != 0f) {
                // Moves a fifth of the way plus one pixel, truncated: 100 becomes 79, and -100
                // becomes -79. The extra pixel keeps it moving when x/5 rounds to zero, so x = 3
                // goes to 1 and then to 0. One step runs every 17 ms.
                editTexts[selectedIndex].x = (editTexts[selectedIndex].x - (editTexts[selectedIndex].x / 5 + if (editTexts[selectedIndex].x < 0) -1 else 1)).toInt().toFloat()
                handler.postDelayed(this, 17L)
                for (i in mEmptyText.indices)
                    if (i != selectedIndex)
                        // The others stay whole cell widths from the selected box; with box 2
                        // selected at 0, box 0 sits at -2 × cellWidth.
                        editTexts[i].x = editTexts[selectedIndex].x - (selectedIndex - i) * cellWidth
            } else {
                editTexts[selectedIndex].x = 0f
                stopScroll()
            }
            invalidate()
        }
    }

    /**
     * Sets the entered text of an edit text. Also sets entered texts. Can apply markup
     */
    private fun setEnteredText(text: String, index: Int) {
        enteredTexts[index] = text
        editTexts[index].text = HtmlCompat.fromHtml(enteredTexts[index], 0)
    }

    /**
     * Get the entered text of an edit text by its index
     */
    fun getEnteredText(index: Int): String {
        return enteredTexts[index]
    }

    /**
     * Get the entered text of the text box corresponding with step
     */
    fun getStringCode(): String {
        return getEnteredText(selectedIndex)
    }

    /**
     * Replace the entered text of the text box corresponding with step
     */
    fun setStringCode(code: String) {
        setEnteredText(code, selectedIndex)
    }

    /** Animate to the box corresponding with the current step */
    fun startScroll() {
        // The step must lie in 0..3 to index editTexts.
        selectedIndex = builderWindow!!.step
        // Clearing first keeps a single animation chain running, so repeated calls don't speed up
        // the scroll.
        handler.removeCallbacks(scrollRunnable)
        handler.post(scrollRunnable)
    }

    /** Stop animation to the box corresponding with the current step */
    fun stopScroll() {
        handler.removeCallbacks(scrollRunnable)
    }

    /** Bind window and constant dataset to the holder */
    fun bind(window: BuilderPopupWindow, constantDataSet: Constant) {
        builderWindow = window
        window.activity.builderEditTextHolder = this
        // The empty constant leaves every box blank, so the hint texts show.
        if (constantDataSet != BuilderPopupWindow.emptyConstant) {
            // Set up edit text
            setEnteredText(constantDataSet.name, 0)
            setEnteredText(constantDataSet.symbol, 1)
            setEnteredText(constantDataSet.units, 2)
            // Base "6.02" with exponent "23" is stored as "6.02×10<sup><small>23</small></sup>"
            // and rendered with a superscript exponent.
            setEnteredText(
                if (constantDataSet.exponent == "")
                    constantDataSet.base
                else
                    constantDataSet.base + "×10<sup><small>" + constantDataSet.exponent + "</small></sup>",
                3
            )
        }
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // Each box is as wide as the holder, so box 0 starts in view and the others lie to its
        // right.
        cellWidth = w
        for (i in editTexts.indices)
            editTexts[i].x = (i * cellWidth).toFloat()

    }

    init {
        val layout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.builder_edittext, null)
        addView(layout)

        editTexts = Array(mEmptyText.size) {
            layout.findViewById<View>(editIds[it]) as BuilderEditText
        }
        for (i in mEmptyText.indices) {
            editTexts[i].setEmptyText(mEmptyText[i])
            // The cast throws unless the context is a MainActivity.
            editTexts[i].setTextColor((context as MainActivity).textColor)
        }
        setOnClickListener {
            // A keyboard opens only while mKeyboard is null, so further clicks do nothing once one
            // exists.
            if (mKeyboard == null) {
                builderWindow!!.animateOut()
                val inflater = builderWindow!!.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // The value box (index 3) gets the numeric keypad and the other boxes get the
                // regular keyboard, both 250 dp tall.
                mKeyboard = when(selectedIndex) {
                    3 -> NumberKeypadPopup(inflater.inflate(R.layout.num_keyboard, null), builderWindow!!.activity.mScreenWidth, builderWindow?.activity?.dpToPx(250f) ?: 100, true)
                    else -> RegKeyboardPopup(inflater.inflate(R.layout.reg_keyboard, null), builderWindow!!.activity.mScreenWidth, builderWindow?.activity?.dpToPx(250f) ?: 100, true)
                }
                mKeyboard!!.showAtLocation(builderWindow!!.activity.mainFrame, Gravity.BOTTOM, 0, 0)
            }
        }
    }
}
