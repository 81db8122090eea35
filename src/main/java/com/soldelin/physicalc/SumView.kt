/*
 * Button that shows one saved sum from the history dialog, or a centered "no history" hint when
 * its code is empty. Setting mSaveCode makes the PadLayout renderer rebuild its elements from the
 * code. This works only once the view has a size, so onSizeChanged sets the code again after
 * sizing. A tap loads the sum into MainActivity and dismisses the dialog. A completed hold deletes
 * the sum, refreshes the history list and fades the button out.
 */
package com.soldelin.physicalc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class SumView @JvmOverloads constructor(context: Context, set: AttributeSet? = null)
    : RippleButton(context, set)
{
    private val activity = context as MainActivity
    private val renderer = PadLayout(null)
    val hintPaint = TextPaint()
    private var saveCode: String? = null
    private val textPosition = Point(0, 0)
    private val noHistoryText = resources.getString(R.string.no_history_text)

    init {
        setOnClickListener {
            cancelGrow()
        }
        mRoundedBoundsPaint.color = activity.backgroundColor
        hintPaint.color = activity.textColor
    }

    /**
     * Centers the hint text: x is half the width minus half the text width, and the baseline is
     * half the height plus half the text height.
     */
    private fun resetPress()
    {
        if (saveCode == "") {
            val temp = Rect()
            hintPaint.getTextBounds(
                noHistoryText, 0,
                noHistoryText.length, temp
            )
            textPosition.set(
                width/2 - temp.width()/2,
                height/2 + temp.height()/2
            )
        }
    }

    private fun cancelGrow()
    {
        // The code must be non-null here; empty codes never reach this point because onTouch
        // consumes their events.
        activity.loadSavedSum(saveCode!!)
        hapticOrSound(soundEffect = -1)
        (context as MainActivity).histView
            .mDialog.dismiss()
    }

    override fun onHoldComplete()
    {
        super.onHoldComplete()
        activity.deleteSavedSum(saveCode!!)
        activity.histView.updateSavedCodes(activity.sumCodes)
        hapticOrSound()
        startFade()
    }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        canvas.save()
        if(saveCode == "")
            canvas.drawText(
                noHistoryText,
                textPosition.x.toFloat(),
                textPosition.y.toFloat(),
                hintPaint
            )
        else for(i in renderer.getElements().indices)
            (renderer.getElements()[i] as PadElement).draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    {
        super.onSizeChanged(w, h, oldw, oldh)
        renderer.apply {
            height = h.toFloat()
            // The renderer acts as its own style and parent, so it has no enclosing layout.
            style = renderer
            parent = renderer
            sumView = this@SumView
            bounds.set(0f, 0f, w.toFloat(), h.toFloat())
        }
        hintPaint.apply {
            typeface = (context as MainActivity).plain
            textSize = h / 3f
        }
        resetPress()
        // Sets the code again now that the bounds are non-zero, so the setter's layout step
        // actually runs.
        mSaveCode = saveCode
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean
    {
        // An empty code swallows every touch, so the hint row can't be pressed, held or deleted.
        return if(mSaveCode == "") true
        else super.onTouch(this, event)
    }

    var mSaveCode: String?
        get() = saveCode
        set(value) {
            saveCode = value
            // Before the first size pass the code is stored but not laid out; onSizeChanged calls
            // this setter again.
            if(renderer.bounds.width() == 0f || renderer.bounds.height() == 0f) return
            renderer.markCursors()
            renderer.setupSaveCode(value!!)
            for(i in renderer.getElements().indices)
                renderer.getElement(i).layout()
            resetPress()
        }
}
