/*
 * Draws a grid of calculator buttons on a custom view and turns multi-touch input into button taps
 * with animated press effects. loadLayout fills nodeList from a semicolon-separated layout string,
 * and onMeasure or onSizeChanged then rescales shapes and nodes to the view's size once, guarded
 * by hasRescaled. On a touch down, startTouch finds the nearest node and adds an effect tagged
 * with the pointer id to drawnNodeList, and updateDrawnNodes advances those effects every 17 ms
 * until none remain. Sliding off a button, lifting or cancelling clears the pointer id from its
 * effect, and a lift reports a tap only while the effect is still persistent.
 */
package com.soldelin.physicalc

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Point
import android.graphics.Typeface
import android.os.Handler
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Acts as its own touch listener, but the listener is attached only in onSizeChanged, so touches
 * reach onTouch once the view has a size.
 */
open class ButtonGrid(context: Context,
                                       attrs: AttributeSet? = null) : View(context, attrs), View.OnTouchListener {

    /**
     * Fill colours handed to the effects built in startTouch: primary for most buttons, secondary
     * for the hyp, sto, sub, sup and snap types, and tertiary as the second colour of
     * PressFeedbackCircle.
     */
    var primaryDrawnNodeColour = 0
    var secondaryDrawnNodeColour = 0
    var tertiaryDrawnNodeColour = 0
    var invisibleColour = 0
    var scrollView: ScrollView? = null

    /**
     * Height from the latest measure spec; in row layout the view's height is derived from it.
     */
    var viewHeight = 0
    val mPaint: TextPaint = TextPaint()
        init {
            mPaint.color = Color.WHITE
        }
    val nodeList = ArrayList<ButtonNode>()
    val shapeList = ArrayList<StyledShape>()
    /**
     * Live press effects; each holds the id of the pointer pressing it in fadeMode, or -1 once
     * that pointer has let go.
     */
    val drawnNodeList = ArrayList<RippleEffect>()
    var heightMultiplier = 1f
    /**
     * Returned by nodeAt when no button is close enough; nullDrawnNode is the matching empty
     * effect that findDrawnNode and getDrawnNode return when nothing matches.
     */
    private val defaultNode = NullButtonGridNode(this, context)
    private val nullDrawnNode = BlankButtonNode(defaultNode)
    var scrollYAmount = 0

    /**
     * Set after the first rescale so positions are scaled to the view's size only once.
     */
    var hasRescaled = false
    val plain = Typeface.createFromAsset(context.assets, "fonts/Roboto-Light.ttf")
    val mHandler: Handler = Handler()

    init {
        mPaint.typeface = plain
    }

    private val typedArray: TypedArray = context.theme
        .obtainStyledAttributes(
            attrs,
            R.styleable.ButtonGrid,
            0, 0
        )

    /**
     * When true the view's height comes from the number of rows of five buttons instead of the
     * measure spec.
     */
    private var layoutByRows = false
    init {
        try {
            layoutByRows = typedArray.getBoolean(
                0,
                false
            )
        } finally {
            // The typed array is recycled even if reading the attribute fails. Index 0 is the
            // first attribute in R.styleable.ButtonGrid.
            typedArray.recycle()
        }
    }

    /**
     * Reused on every measure pass to hold the width and height passed to setMeasuredDimension.
     */
    val newDims: Point = Point()
    /**
     * Maps each button name in a layout string to the type code given to ButtonNode; loadLayout
     * looks up both the shown name and the variable name, so every name used in a layout must be a
     * key here, and the plain and script e share one code.
     */
    val typeMap = mapOf(
        "0" to "N",
        "equals" to "calc",
        "del" to "del",
        "one" to "N",
        "two" to "N",
        "three" to "N",
        "four" to "N",
        "five" to "N",
        "six" to "N",
        "seven" to "N",
        "eight" to "N",
        "nine" to "N",
        "zero" to "N",
        "dot" to "N",
        "clear" to "C",
                "times" to "O",
                "divide" to "O",
                "plus" to "O",
                "minus" to "O",
                "sci_e" to "O",

                "hyp" to "hyp",
                "none" to "",
                "sin" to "P",
                "asin" to "P",
                "sinh" to "P",
                "asinh" to "P",
                "cos" to "P",
                "acos" to "P",
                "cosh" to "P",
                "acosh" to "P",
                "tan" to "P",
                "atan" to "P",
                "tanh" to "P",
                "atanh" to "P",
                "bracket" to "B",
                "frac" to "F",
                "pow" to "I",
                "tenpow" to "I",
                "powtwo" to "I",
                "powminusone" to "I",
                "exp" to "I",
                "ln" to "P",
                "log" to "P",
                "sqrt" to "S",
                "pi" to "M",
                "e" to "e",
                "\u212f" to "e",
                "i" to "K",

                "conj" to "conj",
                "mod" to "m",
                "arg" to "P",
                "im" to "P",
                "re" to "P",
                "sto" to "sto",
                "mema" to "M",
                "memb" to "M",
                "memc" to "M",
                "memd" to "M",
                "meme" to "M",
                "memf" to "M",
                "ans" to "M")

    /**
     * Straight-line distance from the node's anchor, e.g. anchor (3, 4) and point (0, 0) give 5.
     */
    fun distanceFromNode(node: ButtonNode, xIn: Float, yIn: Float): Float{
        return sqrt(node.anchor.x.minus(xIn).pow(2f) + node.anchor.y.minus(yIn).pow(2f))
    }

    /**
     * Returns the first effect whose fadeMode equals the pointer id.
     */
    open fun findDrawnNode(pointerId: Int): RippleEffect {
        for (drawnNode in drawnNodeList){
            if ((drawnNode).fadeMode == pointerId){
                return drawnNode
            }
        }
        return nullDrawnNode
    }

    /**
     * Returns the nearest node whose anchor lies within textSize * width / 1.5 of the point. When
     * no node is that close it returns defaultNode, which callers test for with "is
     * NullButtonGridNode".
     */
    open fun nodeAt(xIn: Float, yIn: Float): ButtonNode {
        // Starts far above any real distance so the first node inside its own radius is taken; the
        // strict comparison keeps the earlier node on a tie.
        var leastDistance = 999999f
        var chosenNode: ButtonNode = defaultNode

        for (currentNode in nodeList){
            val distFromNode = distanceFromNode(currentNode, xIn, yIn)
            // Each node has its own radius, e.g. textSize 2 and width 30 give 40, so a point 35
            // away is inside it and one 45 away is not.
            if (distFromNode < currentNode.textSize * currentNode.width / 1.5f
                    && distFromNode < leastDistance){
                chosenNode = currentNode
                leastDistance = distFromNode
            }
        }
        return chosenNode
    }

    open fun setDrawnNodeColours(primaryColour: Int, secondaryColour: Int, tertiaryColour: Int) {
        primaryDrawnNodeColour = primaryColour
        secondaryDrawnNodeColour = secondaryColour
        tertiaryDrawnNodeColour = tertiaryColour
    }

    fun addShape(newShape: StyledShape){
        shapeList.add(newShape)
    }

    fun addNode(newNode: ButtonNode){
        nodeList.add(newNode)
    }

    /**
     * Each entry reads "x,y,name,variable,size", e.g. "0.2,0.5,seven,seven,1" places a button of
     * code N at (0.2, 0.5) with size 1. Only nodeList is cleared; shapes stay, and "CONSTANTS"
     * leaves the grid with no buttons.
     */
    fun loadLayout(layoutString: String) {
        nodeList.clear()
        if (layoutString == "CONSTANTS") return
        if (layoutString.isEmpty()) return // an empty page, as the layout editor saves one

        // A bad number makes toFloat throw NumberFormatException and an unknown name makes
        // getValue throw NoSuchElementException, keeping the buttons parsed before it.
        for (buttonDef in layoutString.split(";")){
            val things = buttonDef.split(",")
            val xLoc = things[0].toFloat()
            val yLoc = things[1].toFloat()
            var lineup = things[2]
            // Swap the script e for a plain e unless the activity allows it
            if (lineup.contains("\u212f")) {
                // The context must be a MainActivity here or the cast throws.
                if (!(context as MainActivity).hasSpecialGlyph) {
                    lineup = lineup.replace("\u212f", "e")
                }
            }
            var variable = things[3]
            if (variable.contains("\u212f")){
                if (!(context as MainActivity).hasSpecialGlyph){
                    variable = variable.replace("\u212f", "e")
                }
            }
            val sizeMultiplier = things[4].toFloat()
            // Looked up after the e swap, so a replaced glyph resolves through the plain "e" key.
            val type = typeMap.getValue(lineup)
            val fadeType = typeMap.getValue(variable)
            val newButton = ButtonNode(this,
                    type, lineup,
                    context,
                    xLoc, yLoc,
                    fadeType, variable,
                    null, 0, 0, 0f, sizeMultiplier, false, null, false, false, null, 257792, null)
            newButton.centerX = xLoc
            newButton.centerY = yLoc
            addNode(newButton)
        }
    }

    /**
     * Always true, so the animation loop runs for as long as effects remain.
     */
    fun keepRedrawing(): Boolean {
        return true
    }

    /**
     * Shapes go underneath, press effects over them and button labels on top.
     */
    override fun onDraw(canvas: Canvas) {
        for (shapeDrawn in shapeList) shapeDrawn.draw(canvas)
        for (drawNode in drawnNodeList) drawNode.draw(canvas)
        for (buttonNode in nodeList) buttonNode.draw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)

        if (layoutByRows) {
            // Point.set(x, y) called through index syntax. With 12 buttons, 12 / 5 = 2 full rows
            // plus min(1, 2) = 1 partial row gives 3; a height of 1100 gives 1100 / 5.5 * 3 = 600.
            newDims[MeasureSpec.getSize(widthMeasureSpec)] =
                    ((viewHeight.toFloat() / 5.5f * (nodeList.size / 5
                            + min(1, nodeList.size % 5))).toInt())
        } else {
            newDims[MeasureSpec.getSize(widthMeasureSpec)] =
                    MeasureSpec.getSize(heightMeasureSpec)
        }

        // Rescales here only when the new size matches the current one and onSizeChanged has not
        // already done it.
        if (newDims.x == this.width && newDims.y == this.height && !hasRescaled){
            rescaleAll(newDims.x.toFloat(), newDims.y.toFloat())
            hasRescaled = true
        }

        setMeasuredDimension(newDims.x, newDims.y)
    }

    fun rescaleAll(width: Float, height: Float){
        for (shape in shapeList){
            shape.scale(width, height)
        }
        for (shape in nodeList){
            shape.rescale(width, height)
        }
        invalidate()
    }

    /**
     * The view's first real size triggers the one-time rescale unless onMeasure already did it.
     */
    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        setOnTouchListener(this)
        if (!hasRescaled) {
            rescaleAll(w.toFloat(), h.toFloat())
        }
        hasRescaled = true
    }

    /**
     * Returns false when no visible button is near or the button is a LabelButton, otherwise true
     * even when an effect already exists.
     */
    fun startTouch(event: MotionEvent, x: Float, y: Float): Boolean {
        val buttonTouchedYet = nodeAt(x, y)
        if (buttonTouchedYet is NullButtonGridNode || !buttonTouchedYet.isVisible) return false
        val drawnNodeOfBtn = getDrawnNode(buttonTouchedYet)

        // A new effect is made only when the button has none held by a pointer and no settling
        // fading one.
        if (drawnNodeOfBtn is BlankButtonNode){
            val effect: RippleEffect
            val fadeModeID = event.getPointerId(event.actionIndex)
            if (buttonTouchedYet is ConstantDisplay){
                // A non-negative dataSet id gets PressFeedbackCircle, any other id a pulsing
                // circle.
                effect = if (buttonTouchedYet.dataSet.id >= 0){
                    PressFeedbackCircle(x, y, 0f, 0f, 0f, fadeModeID, buttonTouchedYet, primaryDrawnNodeColour, tertiaryDrawnNodeColour)
                } else {
                    PulsingCircleNode(x, y, 0f, 0f, fadeModeID, buttonTouchedYet, primaryDrawnNodeColour, true, true)
                }
            } else if (buttonTouchedYet is BackspaceButton){
                effect = if (buttonTouchedYet.fadeType == "BBDEL") {
                    PulsingCircleNode(x, y, 0f, 0f, fadeModeID, buttonTouchedYet, primaryDrawnNodeColour, true, true)
                } else {
                    RippleEffect(x, y, 0f, fadeModeID, buttonTouchedYet, primaryDrawnNodeColour, true, true)
                }
            } else if (buttonTouchedYet is LabelButton){
                return false
            } else if (arrayOf("hyp", "sto", "sub", "sup", "snap").contains(buttonTouchedYet.type)){
                effect = FadingCircleNode(x, y, 0f, fadeModeID, buttonTouchedYet, secondaryDrawnNodeColour, true, true, true)
            } else if (buttonTouchedYet.path != null){
                effect = ClippedCircleNode(x, y, 0f, fadeModeID, buttonTouchedYet, primaryDrawnNodeColour, buttonTouchedYet.path as Path, true, true)
            } else if (buttonTouchedYet.fadeType.isEmpty()) {
                effect = RippleEffect(x, y, 0f, fadeModeID, buttonTouchedYet, primaryDrawnNodeColour, true, true)
            } else {
                effect = PulsingCircleNode(x, y, 0f, 0f, fadeModeID, buttonTouchedYet, primaryDrawnNodeColour, true, true)
            }

            drawnNodeList.add(effect)
            // Removing before posting restarts the animation loop without queuing a second copy of
            // it.
            mHandler.removeCallbacks(updateDrawnNodes)
            mHandler.post(updateDrawnNodes)

            hapticOrSound()
        } else if (drawnNodeOfBtn is FadingCircleNode){
            if ((drawnNodeOfBtn).isSettling()) {
                (drawnNodeOfBtn).isPersistent = true
                drawnNodeOfBtn.fadeMode = event.getPointerId(event.actionIndex)
                (drawnNodeOfBtn).isGrowing = true
                (drawnNodeOfBtn).setSettling(false)
                mHandler.removeCallbacks(updateDrawnNodes)
                mHandler.post(updateDrawnNodes)

                hapticOrSound()
            }
        }

        return true
    }

    /**
     * Matches a released but settling fading effect of this button, or any effect of it still held
     * by a pointer.
     */
    open fun getDrawnNode(btn: ButtonNode): RippleEffect {
        for (drawnNode in drawnNodeList){
            if (drawnNode.buttonNode == btn && drawnNode is FadingCircleNode
                    && drawnNode.isSettling()
                    && drawnNode.fadeMode == -1) return drawnNode
            if (drawnNode.buttonNode == btn
                    && drawnNode.fadeMode != -1){
                return drawnNode
            }

        }
        return nullDrawnNode
    }

    open val updateDrawnNodes: Runnable = object : Runnable {
        override fun run() {
            // removeAll drops each effect whose advance() returns true after stepping it one
            // frame.
            drawnNodeList.removeAll { drawnNode ->
                drawnNode.advance()
            }

            invalidate()
            if (drawnNodeList.size != 0 && keepRedrawing()){
                // Reposts about 60 times a second and stops when the list empties; the next touch
                // restarts it.
                mHandler.postDelayed(this, 17)
            }
        }
    }

    /**
     * Reports the button with true as second argument, then calls hapticOrSound(0).
     */
    open fun onNodeLongPress(buttonNode: ButtonNode) {
        (context as MainActivity).onButtonPressed(buttonNode, true)
        hapticOrSound(0)
    }

    open fun onNodeTapped(buttonNode: ButtonNode) {
        (context as MainActivity).onButtonPressed(buttonNode)
    }

    /**
     * Always returns true so the view keeps receiving every event of the gesture.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        var tapped: ButtonNode
        val pointerIndex = event.actionIndex
        val x = event.getX(pointerIndex)
        val y = event.getY(pointerIndex)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                startTouch(event, x, y)
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.pointerCount) {
                    val touchedFadingNode = findDrawnNode(event.getPointerId(i))
                    tapped = nodeAt(event.getX(i), event.getY(i))
                    // The pointer slid onto another button or off all of them, so its tap is
                    // cancelled and the effect let go.
                    if (touchedFadingNode.buttonNode != tapped) {
                        touchedFadingNode.isPersistent = false
                        if (touchedFadingNode is FadingCircleNode){
                            (touchedFadingNode).setSettling(!touchedFadingNode.isSettling())}

                        touchedFadingNode.fadeMode = -1
                    }
                }
            }
            // A lifted pointer taps its button only if the effect is still persistent, and
            // releases the effect either way.
            MotionEvent.ACTION_POINTER_UP -> {
                findDrawnNode(event.getPointerId(event.actionIndex)).apply {
                if (isPersistent) {
                    onNodeTapped(buttonNode)
                    isPersistent = false
                }
                fadeMode = -1
            }
            }
            MotionEvent.ACTION_UP -> {
                findDrawnNode(event.getPointerId(event.actionIndex)).apply {
                    if (isPersistent) {
                        onNodeTapped(buttonNode)
                        isPersistent = false
                    }
                    fadeMode = -1
                }
            }
            // Releases every pointer's effect without reporting any tap.
            MotionEvent.ACTION_CANCEL ->{

                for (i in 0 until event.pointerCount) findDrawnNode(event.getPointerId(i)).apply {
                    isPersistent = false
                    if (this is FadingCircleNode){
                        (this).setSettling(!this.isSettling())
                        }

                    fadeMode = -1
            }
            }
        }
        return true
    }
}
