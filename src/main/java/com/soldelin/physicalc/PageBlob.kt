/*
 * Holds and draws an animated rounded rectangle for the layout overlay, whose size, horizontal
 * slide and colours change over time. Size and position are driven by fractions passed in:
 * interpolate blends startDim toward targetDim into currentDim and rebuilds the path, and slide
 * then shifts that rebuilt path, so interpolate should run before slide on each frame. Colours
 * animate separately through two ValueAnimator instances that write into the paints, and draw
 * strokes the path before filling it.
 */
package com.soldelin.physicalc

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

class PageBlob(private val overlay: LayoutBuilderOverlay) {

    /**
     * The values are measured from the centre: the shape spans twice hWidth across and twice
     * hHeight down, and cRad is the length of each corner curve.
     */
    data class PageBlobDim(
        var hHeight: Float = 0f,
        var hWidth: Float = 0f,
        var cRad: Float = 0f
    ) {
        fun set(height: Float, width: Float, cornerRadius: Float) {
            this.hHeight = height
            this.hWidth = width
            this.cRad = cornerRadius
        }

        fun copyFrom(other: PageBlobDim) {
            this.hHeight = other.hHeight
            this.hWidth = other.hWidth
            this.cRad = other.cRad
        }
    }

    data class PageBlobXOffset(
        var start: Float = 0f,
        var current: Float = 0f,
        var target: Float = 0f
    )


    val startDim = PageBlobDim()
    val currentDim = PageBlobDim()
    val xOffset = PageBlobXOffset()
    val targetDim = PageBlobDim()
    val fillPaint = Paint()
    val strokePaint = Paint()
    val path = Path()
    private val pageAnimDuration = overlay.pageAnimDuration
    private val fillColorAnimator: ValueAnimator
    private val strokeColorAnimator: ValueAnimator

    init {
        fillPaint.color = Color.BLACK
        fillPaint.alpha = 255
        strokePaint.color = Color.TRANSPARENT
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = 5f
        // The colour pairs given here are replaced through setObjectValues before animateColors
        // starts either animator.
        fillColorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), fillPaint.color, Color.RED)
        strokeColorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), fillPaint.color, Color.RED)
        fillColorAnimator.addUpdateListener { animator ->
            // copying live value from animator into paint field
            fillPaint.color = animator.animatedValue as Int
        }
        strokeColorAnimator.addUpdateListener { animator ->
            strokePaint.color = animator.animatedValue as Int
        }
    }

    private fun updatePath() {
        with(path) {
            reset()

            val bounds = overlay.pageDrawBounds
            val center = bounds.centerX()
            val bottom = bounds.bottom

            val w = currentDim.hWidth
            val h = currentDim.hHeight
            val r = currentDim.cRad

            // The rectangle is centred horizontally on the bounds and vertically on their bottom
            // edge, so half of it lies below that edge before any offset. Each corner is a
            // quadratic curve through the square corner point.
            moveTo(center - w, bottom - h + r) // Top-left

            quadTo(center - w, bottom - h, center - w + r, bottom - h)

            lineTo(center + w - r, bottom - h)

            quadTo(center + w, bottom - h, center + w, bottom - h + r)

            lineTo(center + w, bottom + h - r)

            quadTo(center + w, bottom + h, center + w - r, bottom + h)

            lineTo(center - w + r, bottom + h)

            // Bottom-left
            quadTo(center - w, bottom + h, center - w, bottom + h - r)

            close()
        }
    }

    /**
     * Each field is a linear blend; for example, a start height of 10, a target of 30 and a
     * fraction of 0.5 give 20. Fractions outside 0 to 1 carry the shape past either end.
     */
    fun interpolate(fraction: Float) {

        // Interpolate dimensions
        currentDim.set(
            height = startDim.hHeight + fraction * (targetDim.hHeight - startDim.hHeight),
            width = startDim.hWidth + fraction * (targetDim.hWidth - startDim.hWidth),
            cornerRadius = startDim.cRad + fraction * (targetDim.cRad - startDim.cRad)
        )

        updatePath()
    }

    fun animateColors(
        newFillColor: Int,
        newStrokeColor: Int = Color.TRANSPARENT,
        duration: Long = pageAnimDuration
    ) {
        // Cancelling first leaves each paint at its current colour, which may be partway through a
        // transition, so the new transition starts from what is on screen.
        fillColorAnimator.cancel()
        strokeColorAnimator.cancel()

        // An unchanged colour starts no animator, so the cancelled animator stays stopped at its
        // current value.
        if (newFillColor != fillPaint.color) {
            fillColorAnimator.setObjectValues(fillPaint.color, newFillColor)
            fillColorAnimator.duration = duration
            fillColorAnimator.start()
        }

        if (newStrokeColor != strokePaint.color) {
            strokeColorAnimator.setObjectValues(strokePaint.color, newStrokeColor)
            strokeColorAnimator.duration = duration
            strokeColorAnimator.start()
        }
    }

    fun draw(canvas: Canvas) {
        // The fill is drawn over the stroke, so only the outer half of the 5 pixel stroke width
        // shows beyond the fill.
        canvas.drawPath(path, strokePaint)
        canvas.drawPath(path, fillPaint)
    }

    fun slide(fraction: Float) {
        xOffset.current = xOffset.start + fraction * (xOffset.target - xOffset.start)
        //jump to new location in the canvas every frame
        path.offset(xOffset.current,overlay.height*0.05f)
    }
}
