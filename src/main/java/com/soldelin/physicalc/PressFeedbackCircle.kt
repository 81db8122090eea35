package com.soldelin.physicalc

import android.graphics.Canvas
import android.graphics.Paint

open class PressFeedbackCircle(x: Float, y: Float,
                               innerRadius:Float,outerRadius:Float,
                               private var radius2:Float, fadeMode: Int, buttonNode: ButtonNode, layer:Int, color:Int,
                               growing:Boolean=true,remains:Boolean=true) :PulsingCircleNode(x,y,innerRadius,outerRadius,fadeMode,buttonNode,layer,growing,remains) {
    private val color2=color
     private val paint3: Paint =Paint()

    init{
    paint3.color=color2
    }

    private fun notifyButtonPressed() {
        // ripple finished: report the pressed constant to the activity
        val activity = buttonNode.context2 as MainActivity
        val constant =(buttonNode as ConstantDisplay).dataSet
        activity.showBuilderWindow(constant, (buttonNode as ConstantDisplay).dataSet.id)
    }
    override fun draw(canvas : Canvas) {
        super.draw(canvas)
        canvas.drawCircle(x, y, radius2, paint3)
    }
override fun stepAnimation():Boolean{ // grows the circle, then the dot; notifies the activity once the dot is full, then fades out
    if (isGrowing) {
        if (radius >= targetRadius) {
            if (fadeMode == -1) {
                isGrowing = false
            } else if (radius2 == 0f) {
                innerRadius += targetRadius / 20f
            }
        } else {
            radius += targetRadius / 13.3f
        }
        if (innerRadius >= targetRadius) {
            if (radius2 == 0f) {
                removeSelf()
                // The long press has fired: lifting the finger now is no tap
                isPersistent = false
            }
            radius2 += targetRadius / 30f
        }
        if (radius2 >= targetRadius) {
            notifyButtonPressed()
            fadeMode = -1
            isGrowing = false
        }
    } else {
        if (fadeMode == -1) {
            paint.alpha = Math.max(paint.alpha - 10, 0)
            paint3.alpha = Math.max(paint3.alpha - 20, 0)
        }
        if (paint3.alpha == 0) {
            return true
        }
    }
    return false
}
}
