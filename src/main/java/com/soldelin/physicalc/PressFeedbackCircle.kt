/*
 * Shows a press ripple on a constant's button: the ring grows, fills with a coloured dot and
 * fades, and the builder window for that constant opens once the dot is full. stepAnimation
 * advances one frame per call and returns true when the animation has finished.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import android.graphics.Paint

open class PressFeedbackCircle(x: Float, y: Float,
                               innerRadius:Float,outerRadius:Float,
                               private var dotRadius:Float, fadeMode: Int, buttonNode: ButtonNode, layer:Int, color:Int,
                               growing:Boolean=true,remains:Boolean=true) :PulsingCircleNode(x,y,innerRadius,outerRadius,fadeMode,buttonNode,layer,growing,remains) {
    private val dotColor=color
     private val dotPaint: Paint =Paint()

    init{
    dotPaint.color=dotColor
    }

    private fun notifyButtonPressed() {
        // ripple finished: report the pressed constant to the activity
        val activity = buttonNode.context as MainActivity
        // buttonNode must be a ConstantDisplay, or these casts throw.
        val constant =(buttonNode as ConstantDisplay).dataSet
        activity.showBuilderWindow(constant, (buttonNode as ConstantDisplay).dataSet.id)
    }
    override fun draw(canvas : Canvas) {
        super.draw(canvas)
        canvas.drawCircle(x, y, dotRadius, dotPaint)
    }
/**
 * Each step grows the ring by targetRadius/13.3, then the inner radius by targetRadius/20, then
 * the dot by targetRadius/30. Fading lowers the ring's alpha by 10 and the dot's by 20 per step,
 * so a dot starting at 255 ends after 13 steps.
 */
override fun stepAnimation():Boolean{ // grows the circle, then the dot; notifies the activity once the dot is full, then fades out
    if (isGrowing) {
        if (radius >= targetRadius) {
            if (fadeMode == -1) {
                isGrowing = false
            } else if (dotRadius == 0f) {
                innerRadius += targetRadius / 20f
            }
        } else {
            radius += targetRadius / 13.3f
        }
        if (innerRadius >= targetRadius) {
            if (dotRadius == 0f) {
                removeSelf()
                // The long press has fired: lifting the finger now is no tap
                isPersistent = false
            }
            dotRadius += targetRadius / 30f
        }
        if (dotRadius >= targetRadius) {
            notifyButtonPressed()
            fadeMode = -1
            isGrowing = false
        }
    } else {
        if (fadeMode == -1) {
            paint.alpha = Math.max(paint.alpha - 10, 0)
            dotPaint.alpha = Math.max(dotPaint.alpha - 20, 0)
        }
        if (dotPaint.alpha == 0) {
            return true
        }
    }
    return false
}
}
