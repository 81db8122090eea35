/*
 * Draws a touch ripple on a button: a press grows a circle from the touch point, and holding for
 * 250 ms adds a slower hold circle that grows toward the farthest corner. Four Runnables on one
 * Handler drive grow, hold, long-press and fade, reposting themselves every 17 ms until removed.
 * onSizeChanged must run before touches count, because it installs the touch listener and computes
 * the sizes, step values and the mask path that paints the padding over the ripple. With mTopLayer
 * false only the icon and text are drawn.
 */
package com.soldelin.physicalc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import kotlin.math.pow

open class RippleButton (context: Context, attrs: AttributeSet? = null ) : androidx.appcompat.widget.AppCompatButton (context, attrs), View.OnTouchListener, View.OnClickListener
{
    // Subclasses can override this to false to skip the ripple circles and the mask.
    open val mTopLayer: Boolean = true
    // Cleared when a hold completes, which makes ACTION_DOWN start nothing until performClick or
    // ACTION_CANCEL sets it back.
    protected var mClickable = true

    private val handler = Handler()


    // Touch point of the latest ACTION_DOWN; both circles are centred on it.
    protected val origin = Point()
    private var pressScale = 0.0
    private var iconRatio = 0.0
    private var iconHalfHeight = 0
    private var iconHalfWidth = 0
    private var icon: Drawable? = null
    private val padding = IntArray(4)
    protected val mRoundedBounds: Path = Path().apply ()
    { fillType = Path.FillType.EVEN_ODD }
    protected var mPaint: Paint = Paint().apply()
    {
        color = (context as MainActivity).secondaryColor
    }
    val mRoundedBoundsPaint = Paint ()

    protected var mButtonWidth = 0
    protected var mButtonHeight = 0
    protected var radius = 0
    // Radius of the hold circle; exceeding longPressRadius completes the hold.
    protected var holdRadius = 0
    protected var longPressRadius = 0
    private var maxSize = 0
    private var minSize = 0
    private var radiusStep = 0
    protected var mGrowIncrement = 0
    // Set once longPressRunnable has run, so a release after that fades instead of only cancelling
    // the long press.
    private var expanding = false
    private var released = false

    init
    {
        typeface = Typeface.createFromAsset(context.assets, "fonts/Roboto-Light.ttf")
        mRoundedBoundsPaint.color = Color.BLACK
        setGravity(Gravity.CENTER)
    }

     // The mask path is drawn after both circles to cover them in the padding band, and
     // super.onDraw comes last so the text stays on top.
     override fun onDraw(canvas: Canvas)
    {
        if (mTopLayer)
        {
            canvas.drawCircle(origin.x.toFloat(), origin.y.toFloat(), radius.toFloat(), mPaint)
            canvas.drawCircle(origin.x.toFloat(), origin.y.toFloat(), holdRadius.toFloat(), mPaint)
            canvas.drawPath (mRoundedBounds, mRoundedBoundsPaint)
        }
        icon?.draw(canvas)
        super.onDraw(canvas)
    }

    // Stops only the hold phase; the grow and fade loops keep running.
    private fun resetPress()
    {
        expanding = false
        handler.removeCallbacks(holdRunnable)
        handler.removeCallbacks(longPressRunnable)
    }

    private fun cancelGrow()
    {
        handler.removeCallbacks(growRunnable)
    }

    // Chooses, on each axis, the edge on the far side of origin and stores the distance to that
    // corner, e.g. a touch at (30,20) on a 200x100 button picks (200,100) and gives sqrt(170² +
    // 80²) ≈ 187.
    private fun getLongHoldDist()
    {
        val farthest = Point()
        farthest.x = if (origin.x > mButtonWidth / 2) 0 else mButtonWidth
        farthest.y = if (origin.y > mButtonHeight / 2) 0 else mButtonHeight
        longPressRadius = Math.sqrt((origin.x - farthest.x.toDouble()).pow(2.0) + (origin.y - farthest.y.toDouble()).pow(2.0)).toInt()
    }

    // The icon's longer side is set to half the button's matching side and centred, e.g. a 50x100
    // icon on a 200x100 button gets iconHalfHeight 50, iconHalfWidth 25 and bounds (88,25,112,75).
    private fun setIcon(icon: Drawable)
    {
        this.icon = icon
        iconRatio = this.icon!!.intrinsicHeight / this.icon!!.intrinsicWidth.toDouble()
        if (iconRatio > 1)
        {
            iconHalfHeight =  mButtonHeight/ 2
            iconHalfWidth = (iconHalfHeight/ iconRatio).toInt()
        } else
        {
            iconHalfWidth = mButtonWidth / 2
            iconHalfHeight = (iconHalfWidth* iconRatio).toInt()
        }
        this.icon!!.setBounds((mButtonWidth / 2) - iconHalfWidth / 2 ,
            (mButtonHeight/ 2) - iconHalfHeight/ 2 , mButtonWidth/ 2 + iconHalfWidth/ 2 , mButtonHeight/
                    2 + iconHalfHeight/ 2 )
    }

    // Besides stopping the hold loop, this blocks new presses until performClick or cancel
    // re-enables them; subclasses can override to add a long-press action.
    protected open fun onHoldComplete()
    {
        resetPress()
        mClickable = false
    }

    open fun onRelease()
    {
        startFade()
        released = true
        handler.removeCallbacks(longPressRunnable)
    }

    // Pending grow and hold callbacks are removed so the circles stop growing, and the fade is
    // removed before posting so only one fade loop runs.
    fun startFade()
    {
        val ripplePressEndTime = SystemClock.uptimeMillis()
        resetPress()
        cancelGrow()
        handler.removeCallbacks(fadeRunnable)
        handler.post(fadeRunnable)
    }

    // The ripple starts at a third of the width, so it is visible on the first frame, at
    // half-transparent alpha.
    open fun startGrow()
    {
        radius = width / 3
        holdRadius = 0
        released = false
        mPaint.alpha = 125
        val ripplePressStartTime = SystemClock.uptimeMillis()
        released = false
        handler.removeCallbacks(growRunnable)
        handler.post(growRunnable)
    }

    fun cancelFade()
    {
        handler.removeCallbacks(fadeRunnable)
    }

    override fun onClick(v: View?)
    {
        val c = mClickable
    }

    // Example: w=200, h=100 gives maxSize 200, minSize 100, radiusStep 10 and mGrowIncrement 7 by
    // integer division.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    {
        super.onSizeChanged(w, h, oldw, oldh)
        setOnTouchListener(this)
        mButtonWidth = w
        mButtonHeight = h
        maxSize = if (w > h) w else h
        minSize = if (w > h) h else w
        radiusStep = maxSize / 20
        mGrowIncrement = (maxSize + minSize) / 40
        padding[0] = paddingLeft
        padding[1] = paddingTop
        padding[2] = paddingRight
        padding[3] = paddingBottom
        mRoundedBounds.reset()
        // Each quadTo has its control and end point on the corner it starts from, so the inner
        // corners stay square.
        mRoundedBounds.moveTo((0 + w - padding[2]).toFloat(), padding[1].toFloat()) //Top right
        mRoundedBounds.quadTo((w - padding[2]).toFloat(),
            padding[1].toFloat(), (w - padding[2]).toFloat(), (padding[1] + 0).toFloat())
        mRoundedBounds.lineTo((w - padding[2]).toFloat(), (h + 0 - padding[3]).toFloat())  //Bottom right
        mRoundedBounds.quadTo((w - padding[2]).toFloat(), (h - padding[3]).toFloat(),
            (w - padding[2] - 0).toFloat(), (h - padding[3]).toFloat())
        mRoundedBounds.lineTo((0 + padding[0]).toFloat(), (h - padding[3]).toFloat())    //Bottom left
        mRoundedBounds.quadTo(padding[0].toFloat(), (h - padding[3]).toFloat(),
            padding[0].toFloat(), (h + 0 - padding[3]).toFloat())
        mRoundedBounds.lineTo(padding[0].toFloat(), (padding[1] + 0).toFloat())  //Top left
        mRoundedBounds.quadTo(padding[0].toFloat(), padding[1].toFloat(),
            (padding[0] + 0).toFloat(), padding[1].toFloat())
        mRoundedBounds.lineTo((0 + w - padding[2]).toFloat(), padding[1].toFloat())  //Top right
        // After the inner rectangle the path climbs to the top edge and traces the whole view;
        // with even-odd fill only the band between the two rectangles is painted.
        mRoundedBounds.lineTo((0 + w - padding[2]).toFloat(), 0F)  //Full bounds
        mRoundedBounds.lineTo(w.toFloat(), 0F)
        mRoundedBounds.lineTo(w.toFloat(), h.toFloat())
        mRoundedBounds.lineTo(0F, h.toFloat())
        mRoundedBounds.lineTo(0F, 0F)
        mRoundedBounds.lineTo((0 + w - padding[2]).toFloat(), 0F)
        mRoundedBounds.close()
        // Refits the icon to the new size.
        if (icon != null)
            setIcon(icon as Drawable)
    }

    // Returning false lets the button's own touch handling, including clicks, still run.
    override fun onTouch(v: View, event: MotionEvent): Boolean
    {
        if (event.action == MotionEvent.ACTION_MOVE)
        {
            // Fades only when the finger is more than half of maxSize away on both axes; a move
            // along one axis keeps the ripple.
            if (Math.abs(event.x - origin.x) > maxSize / 2
                && Math.abs(event.y - origin.y) > maxSize / 2
            )
            {
                startFade()
            }
        } else if (event.action == MotionEvent.ACTION_DOWN && mClickable) {
            // Kotlin's indexed-assignment form of origin.set(x, y).
            origin[event.x.toInt()] = event.y.toInt()
            getLongHoldDist()
            // Clears every pending callback so a new press restarts grow, hold and fade from
            // scratch.
            handler.removeCallbacksAndMessages(null)
            startGrow()
            handler.postDelayed(longPressRunnable, 250)
        } else if (event.action == MotionEvent.ACTION_POINTER_UP || event.action == MotionEvent.ACTION_UP) {
            // Fade out once the long press has started or the ripple already covers the button
            if (expanding || radius > maxSize * 1.42)
            {
                onRelease()
            } else {
                handler.removeCallbacks(longPressRunnable)
            }
            // Even without onRelease, growRunnable checks this flag and fades once the circle
            // covers the button.
            released = true
        } else if (event.action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture fades the ripple and re-enables presses that a completed hold
            // had blocked.
            onRelease()
            mClickable = true
        }
        return false
    }

    override fun performClick(): Boolean
    {
        mClickable = true
        return super.performClick()
    }

    // Adds radiusStep every 17 ms, roughly one step per frame at 60 frames per second.
    private val growRunnable = object : Runnable {
        override fun run() {
            // 1.42 is just above √2, so a radius over 1.42 × maxSize exceeds the button's diagonal
            // and the circle covers it from any origin.
            if (released && radius > maxSize * 1.42) {
                startFade()
                return
            }
            radius += radiusStep
            invalidate()
            handler.postDelayed(this, 17)
        }
    }
    private val holdRunnable = object : Runnable {
        override fun run() {
            holdRadius += mGrowIncrement
            invalidate()
            // The repost comes before the check so that resetPress inside onHoldComplete can
            // remove it; otherwise the hold circle would keep growing.
            handler.postDelayed(this, 17)
            if (holdRadius > longPressRadius) {
                onHoldComplete()
            }
        }
    }

    // Removing holdRunnable before posting keeps a single hold loop.
    private val longPressRunnable = object : Runnable {
        override fun run() {
            expanding = true
            pressScale = SystemClock.uptimeMillis().toDouble()
            handler.removeCallbacks(holdRunnable)
            handler.post(holdRunnable)
        }
    }

    // From alpha 125 set by startGrow, twelve steps of 10 reach 5, and the next run sets 0, about
    // 220 ms in total; both circles creep outward by one pixel per step while fading.
    private val fadeRunnable = object : Runnable {
        override fun run() {
            if (mPaint.alpha > 10) {
                radius += 1
                if (holdRadius > 0) holdRadius += 1
                mPaint.alpha = mPaint.alpha - 10
                invalidate()
                handler.postDelayed(this, 17)
            } else {
                mPaint.alpha = 0
                invalidate()
                holdRadius = 0
                cancelFade()
            }
        }
    }
}
