package com.soldelin.physicalc

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PointF

/**
 * A 'next' button whose arrow icon can animate into a tick.
 */

internal class NextButton(grid: ButtonGrid,
                          context: Context,
                          x: Float,
                          y: Float,
                          defaultColour: Int,
                          altColour: Int) : ShapeButton(grid, "BN", "next", context, x, y, "", defaultColour, altColour) {

    private val basePoints = Array(3, { PointF() })
    private val accentPoints = Array(3, { PointF() })
    private val arrowPoints = Array(3, { PointF() })

    /**
     * The arrow is the start shape and the tick is the end shape. The current points are a
     * separate array, so moving them leaves both shapes intact.
     */
    override fun getStartVertices(): Array<PointF> = arrowPoints
    override fun getEndVertices(): Array<PointF> = accentPoints
    override fun getCurrentVertices(): Array<PointF> = basePoints

    val activeColor: Int

    var enabled = true

    init {
        // The context must be a MainActivity, or this cast throws.
        activeColor = (context as MainActivity).accentColor
    }

    /**
     * Toggling is ignored. The icon changes only through setActive.
     */
    override fun setToggled(toggled: Boolean) {}

    /**
     * Animates the colour of the button to the active colour, or back to the default colour
     * @param active Whether to fade to the active colour
     */
    fun animateColour(active: Boolean){
        val colorFade: ValueAnimator = if(active){
            ValueAnimator.ofObject(ArgbEvaluator(), paint.color, activeColor)
        } else {
            ValueAnimator.ofObject(ArgbEvaluator(), paint.color, defaultColour)
        }
        colorFade.addUpdateListener { paint.color = it.animatedValue as Int }
        colorFade.duration = 200
        colorFade.start()
    }

    /**
     * Sets whether the button is enabled and animates its icon accordingly
     * @param active Whether the button should be enabled
     */
    fun setActive(active: Boolean){
        enabled = active
        // animate receives the inverse of active, so disabling the button drives the icon toward
        // its end (tick) shape.
        anim(!active)
    }

    override fun updateIconBounds() {

        super.updateIconBounds()

        // For textSize 120, the arrow spans x from centre-20 to centre+20 and y from centre-24 to
        // centre+24.
        val xDimenDiv6 = textSize / 6f
        val xDimenDiv5 = textSize / 5f

        getStartVertices()[0] = PointF(centerX - xDimenDiv6, centerY - xDimenDiv5)
        getStartVertices()[1] = PointF(centerX + xDimenDiv6, centerY)
        getStartVertices()[2] = PointF(centerX - xDimenDiv6, centerY + xDimenDiv5)

        getEndVertices()[0] = PointF(centerX - textSize * 0.273f, centerY + textSize * 0.197f)
        getEndVertices()[1] = PointF(centerX - textSize * 0.111f, centerY + textSize * 0.305f)
        getEndVertices()[2] = PointF(centerX + textSize * 0.266f, centerY - textSize * 0.233f)

        // These are new PointF objects equal to the arrow points, not the arrow's own objects.
        // Moving them therefore never changes startVertices.
        getCurrentVertices()[0] = PointF(centerX - xDimenDiv6, centerY - xDimenDiv5)
        getCurrentVertices()[1] = PointF(centerX + xDimenDiv6, centerY)
        getCurrentVertices()[2] = PointF(centerX - xDimenDiv6, centerY + xDimenDiv5)

        // Every bounds change resets the drawn shape to the arrow.
        setVertices(getStartVertices())
    }
}
