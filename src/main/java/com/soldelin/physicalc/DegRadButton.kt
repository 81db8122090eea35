/*
 * Renders a deg/rad toggle whose two labels sit one text height apart and slide vertically
 * together. The primary label is drawn at centerY - offset and the second label at centerY -
 * offset + textSize, so offset 0 centres the primary label and offset textSize centres the second.
 * toggle animates offset between those two ends, and each frame goes through updateLabels, which
 * repositions, reparses and invalidates. setTextSize jumps offset straight to the current state's
 * end value.
 */
package com.soldelin.physicalc

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF

class DegRadButton(grid: ButtonGrid, theContext: Context, f1: Float, f2: Float, on: Boolean, color_i: Int):
    ButtonNode(grid, "DegRad", "deg", theContext, f1, f2, null, null, null, color_i, 0, 0f, 0f, false, null, false, false, null, 261568, null)
{
    private val arrow: HtmlScriptText = HtmlScriptText("rad", PointF(100f,100f),
        primaryLabel.textPaint, primaryLabel.smallTextPaint)
    private var toggled = on
    private var offset = 0f
    private var animator: ValueAnimator? = null

    override fun setTextSize(tSize: Float)
        {
            super.setTextSize(tSize)
            offset = if (toggled) 0f else textSize
        }

    override fun updateLabels()
    {
        primaryLabel.center.set(centerX, centerY - offset)
        arrow.center.set(centerX, centerY - offset + textSize)
        primaryLabel.parseHtml()
        arrow.parseHtml()
        grid.invalidate()
    }

    fun toggle()
    {
        toggled = !toggled
        this.animator?.cancel()
        // Starting from the live offset lets a toggle during a running animation reverse from
        // wherever it stopped; the old animator is cancelled first so only one writes offset.
        val animator = ValueAnimator.ofFloat(offset, if (toggled) 0f else textSize)
        this.animator = animator
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(p0: ValueAnimator?)
            {
                offset = p0!!.animatedValue as Float
                updateLabels()
            }

        })
        animator.duration = 250
        animator.start()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawLine(centerX - padding / 1.5f, centerY - textSize / 2.5f,
            centerX - padding / 1.5f, centerY + textSize / 2.5f, primaryPaint)
        primaryLabel.draw(canvas)
        arrow.draw(canvas)
    }
}
