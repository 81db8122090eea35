/*
 * Draws a button as a stroked polyline whose vertices morph between two shapes. Subclasses supply
 * start, end and current vertex arrays; anim interpolates every current vertex between start and
 * end over 200 ms and rebuilds the path each frame. A second 200 ms animator blends the stroke
 * colour at the same time. updateIconBounds ties scale and stroke width to textSize.
 */
package com.soldelin.physicalc

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import androidx.core.content.ContextCompat

abstract class ShapeButton(grid: ButtonGrid, type: String, name: String, theContext: Context, f1: Float, f2: Float,
                           longFunc: String = "", defaultColour: Int, altColour: Int) :
    ButtonNode(grid, type, name, theContext, f1, f2,
    null, longFunc, ContextCompat.getDrawable (theContext, R.drawable.empty_drawable)!!, 0, 0, 0f, 0f, false, null, false, false, null, 261696, null)
{

    protected val defaultColour = defaultColour
    protected val altColour = altColour

    private val vertexPath = Path ()
    val paint: Paint = Paint ().apply()
    {
        style = Paint.Style.STROKE
        color = defaultColour
    }

    abstract fun getStartVertices(): Array<PointF>
    abstract fun getEndVertices(): Array<PointF>
    abstract fun getCurrentVertices(): Array<PointF>

    abstract fun setToggled(on: Boolean)

    override fun draw(canvas: Canvas)
    {
        canvas.drawPath (vertexPath, paint)
    }

    /**
     * Needs at least one vertex: the first starts the path and each later one adds a straight
     * segment, leaving the shape open.
     */
    protected fun setVertices(vertices: Array<PointF>)
    {
        vertexPath.reset()
        vertexPath.moveTo(vertices[0].x,vertices[0].y)
        val length = vertices.size
        for (i in 1 until length)
            vertexPath.lineTo(vertices[i].x,vertices[i].y)
    }

    open fun anim(on: Boolean, redraw: Boolean = false)
    {
        setToggled(on)
        // Turning on runs the fraction from 1 to 0, moving current vertices from the end shape
        // back to the start; off runs start to end, e.g. fraction 0.25 between x 0 and x 40 gives
        // x 10.
        val animator = if (on) ValueAnimator.ofFloat(1f, 0f) else ValueAnimator.ofFloat(0f,1f)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(p1: ValueAnimator) {
                // The current array's size drives the loop, so the start and end arrays must be at
                // least as long.
                val length = getCurrentVertices().size
                for (i in 0 until length)
                {
                    getCurrentVertices()[i].set(
                        getStartVertices()[i].x + (getEndVertices()[i].x - getStartVertices()[i].x) * (p1!!.getAnimatedValue() as Float),
                        getStartVertices()[i].y + (getEndVertices()[i].y - getStartVertices()[i].y) * (p1!!.getAnimatedValue() as Float)
                    )
                }
                setVertices(getCurrentVertices())
                // Without redraw the new path shows only when the grid next redraws for another
                // reason.
                if (redraw)
                    grid.invalidate()
            }

        })
        animator.duration = 200
        // Turning on targets activeColor for an enabled NextButton and defaultColour otherwise;
        // turning off targets altColour, always starting from the current colour so an interrupted
        // blend continues smoothly.
        val colourAnimator =
            if (on)
                if (this is NextButton && this.enabled)
                    ValueAnimator.ofObject(ArgbEvaluator(), paint.color, (this as NextButton).activeColor)
                else
                    ValueAnimator.ofObject(ArgbEvaluator(), paint.color, defaultColour)
            else
                ValueAnimator.ofObject(ArgbEvaluator(), paint.color, altColour)
        colourAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(p1: ValueAnimator)
            {
                paint.color = p1.animatedValue as Int
            }

        })
        colourAnimator.duration = 200
        colourAnimator.start()
        animator.start()
    }

    override fun updateIconBounds()
    {
        // Example: textSize 30 gives scale 20 and stroke width 1.2.
        scale = textSize / 1.5f
        paint.strokeWidth = textSize/25
    }
}
