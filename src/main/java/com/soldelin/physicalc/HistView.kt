/*
 * Small round button that draws an animated arrow and opens a history dialog listing saved sums. A
 * click flips the expanded flag, which animates six coordinates toward the collapsed or expanded
 * shape, and then shows the dialog. Dismissing the dialog flips the flag back. setItems must run
 * before any click or update, because the lazy adapter reads savedArray. onLayout places the
 * dialog under the view's vertical midpoint and makes it three quarters of the screen wide.
 * resizeDialog sizes it from the row count. Colors come from the hosting MainActivity, so the view
 * only works inside that activity.
 */
package com.soldelin.physicalc

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Handler
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView

class HistView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet),
    View.OnClickListener
{
    private val paint = Paint().apply { color = (context as MainActivity).textColor }
    private var path = Path()
    private var radius = 0
    // Three x,y pairs, one per polyline vertex; expandedPoints and animatedPoints use the same
    // layout.
    private var collapsedPoints = IntArray(6)
    private var expandedPoints = IntArray(collapsedPoints.size)
    private var animatedPoints = IntArray(collapsedPoints.size)
    private var expanded = false
    private val handler = Handler()
    private lateinit var savedArray: Array<String>
    val leftTop = IntArray(2)
    // Lazy so the adapter is built only after savedArray has been assigned by setItems.
    private val adapterLazy = lazy { SumAdapter(context, savedArray) }
    private val listLayout = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.sum_list_view, null)
    val mDialog = Dialog(context, R.style.CustomDialog)

    private val listViewLazy = listLayout.bindSubview<ListView>(R.id.sumlist)

    // Animates one coordinate from where it is now toward the target of the current state over 200
    // ms; only the last index calls invalidate, giving one redraw per frame for all six animators.
    private fun animatePoint(pointIndex: Int)
    {
        val animator = ValueAnimator.ofInt(
            animatedPoints[pointIndex],
            if(expanded) expandedPoints[pointIndex]
            else collapsedPoints[pointIndex]
        )
        animator.addUpdateListener {
            animatedPoints[pointIndex] = it.animatedValue as Int
            if(pointIndex == collapsedPoints.size - 1)
                invalidate()
        }
        animator.duration = 200
        animator.start()
    }

    init {
        setOnClickListener(this)
        isSoundEffectsEnabled = true
    }

    private fun toggle()
    {
        expanded = !expanded
        for(i in collapsedPoints.indices)
            animatePoint(i)
    }

    private fun resizeDialog()
    {
        val layout = mDialog.window!!.attributes
        val count = adapterLazy.value.count
        // Rows are 51dp each; with fewer than 5 rows the height fits them, e.g. 3 rows give 152dp.
        // With 5 or more, 4.5 rows are visible (229.5dp in pixels, minus 1).
        layout.height = if(count < 5) (context as MainActivity).dpToPx(51f * count - 1).toInt()
        else ((context as MainActivity).dpToPx(51f) * 4.5f - 1).toInt()
        mDialog.window!!.attributes = layout
    }

    fun updateColors()
    {
        listViewLazy.value.setBackgroundColor((context as MainActivity).textColor)
        paint.color = (context as MainActivity).textColor
        adapterLazy.value.notifyDataSetChanged()
        invalidate()
    }

    fun updateSavedCodes(savedCodes: ArrayList<String>)
    {
        // The array must be replaced before updateCodes, because resizeDialog then reads the
        // adapter's new count.
        savedArray = savedCodes.toTypedArray()
        adapterLazy.value.updateCodes(savedArray)
        resizeDialog()
    }

    internal fun setItems(savedCodes: ArrayList<String>)
    {
        savedArray = savedCodes.toTypedArray()
        listViewLazy.value.adapter = adapterLazy.value
        mDialog.apply {
            setCanceledOnTouchOutside(true)
            setOnDismissListener {
                toggle()
            }
            setContentView(listLayout)
        }
        listViewLazy.value.setBackgroundColor((context as MainActivity).textColor)
    }

    override fun onClick(view: View?)
    {
        hapticOrSound(soundEffect = -1)
        // Drops anything pending on this view's handler before the state flips.
        handler.removeCallbacksAndMessages(null)
        toggle()
        mDialog.show()
    }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        canvas.save()
        canvas.drawCircle((width/2).toFloat(), (height/2).toFloat(), radius.toFloat(), paint)
        path.reset()
        path.moveTo(animatedPoints[0].toFloat(), animatedPoints[1].toFloat())
        path.lineTo(animatedPoints[2].toFloat(), animatedPoints[3].toFloat())
        path.lineTo(animatedPoints[4].toFloat(), animatedPoints[5].toFloat())
        canvas.drawPath(path, paint)
    }

    // Example with w = h = 100: radius 25; collapsed points (50,34), (50,50), (57,54), which form
    // two hands from the center; expanded points (38,56), (50,45), (62,56), which form an upward
    // chevron.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    {
        super.onSizeChanged(w, h, oldw, oldh)
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = h / 20f
        radius = h / 4
        collapsedPoints[0] = w/2
        collapsedPoints[1] = h/2 - 2*radius/3
        collapsedPoints[2] = w/2
        collapsedPoints[3] = h/2
        collapsedPoints[4] = w/2 + (radius * 0.866 / 3f).toInt()
        collapsedPoints[5] = h/2 + radius / 6
        expandedPoints[0] = w/2 - radius / 2
        expandedPoints[1] = h/2 + radius / 4
        expandedPoints[2] = w/2
        expandedPoints[3] = h/2 - radius / 5
        expandedPoints[4] = w/2 + radius / 2
        expandedPoints[5] = h/2 + radius / 4
        // Snaps to the current state's shape without animating, so a resize never draws stale
        // coordinates.
        for(i in animatedPoints.indices)
            animatedPoints[i] = if(expanded) expandedPoints[i] else collapsedPoints[i]
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)
    {
        super.onLayout(changed, left, top, right, bottom)
        val layout = mDialog.window!!.attributes
        // Anchors the dialog's top-left corner at the view's screen x and its vertical midpoint.
        layout.gravity = Gravity.START or Gravity.TOP
        getLocationOnScreen(leftTop)
        layout.x = leftTop[0]
        layout.y = leftTop[1] + height/2
        layout.width = (context as MainActivity).mScreenWidth * 3 / 4
        layout.verticalMargin = 0f
        mDialog.window!!.attributes = layout
        resizeDialog()
    }
}
