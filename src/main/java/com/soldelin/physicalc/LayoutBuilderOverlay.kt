/*
 * Edits a multi-page layout of function nodes placed on a grid, with a function palette above the
 * page and page controls below it. Each page is kept as a string in pageNodeCodes, with nodes
 * split by ';' and fields by ','; loadFuncNodes and getNodeCode convert between that string and
 * the live funcNodes list. onTouch turns palette taps into new nodes and turns drags into moves,
 * merges and deletions. Page changes set each blob's start state and then run pageAnimator, whose
 * start listener picks targets and whose end listener commits the new page index. onSizeChanged
 * must run before drawing, because it sets every bound and builds the buttons.
 */
package com.soldelin.physicalc

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.soldelin.physicalc.PageBlob.PageBlobDim
import kotlin.math.abs
import kotlin.math.sign

/**
 * Registers itself as its own touch listener in onSizeChanged, so all pointer input arrives
 * through onTouch rather than the parent grid's own handling.
 */
class LayoutBuilderOverlay(context: Context, attributeSet: AttributeSet):
    ButtonGrid(context, attributeSet), View.OnTouchListener
{
    // Colours are applied by setColourScheme, and onSizeChanged copies some of them into paints
    // and buttons, so a scheme set after sizing is not seen by those paints.
    var bgColour = 0
    var mainTextColour = 0
    var activePageBlobColour = 0
    var inactivePageBlobColour = 0

    // Index into funcListItems for the palette page on show; changeFuncListPage clamps it to 0..3.
    var funcListPageIndex = 0
    // Position in nodeList of the first of the 14 palette buttons, set in onSizeChanged just
    // before they are added.
    var funcListNodeStartIndex = 0
    // When true, dragged nodes are passed gridSnap so dragTo can snap them to gridXs and gridYs.
    var gridSnap = false

    val funcNodes = mutableListOf<FuncNode>()
    val newFuncNodes = mutableListOf<FuncNode>() // Additional list which is only used to smooth transitions when changing pages
    // Sentinel meaning "no node selected", compared by identity throughout onTouch and onDraw. It
    // also stores the selected node's position before a drag, so ACTION_UP can put a node back
    // when it does not fit the page.
    val nullFuncNode = FuncNode(this, -1f, -1f, 0f, Color.TRANSPARENT, Color.TRANSPARENT, "null", "", false, -1f, -1f, false, 0f, 1f)
    var currentFuncNode = nullFuncNode
    // updating is true while updateDrawnNodesTask keeps rescheduling itself, which makes
    // scheduleNodeUpdate a no-op; continueToUpdate records whether any node still moved during the
    // current frame.
    var updating = false
    var continueToUpdate = true

    val linePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    } // Used for the seperator lines below the page area
    val gridPaint = Paint().apply {
        style = Paint.Style.STROKE
    } // Used for drawing grid seperator lines in pages

    val funcListBounds = RectF()
    val funcListNRows = 2
    val funcListNCols = 7
    // Four palette pages of 14 names, laid out row-major as 2 rows of 7; empty names mark cells
    // where a tap adds nothing.
    val funcListItems = arrayOf(
        arrayOf("zero",    "one",      "two", "three", "four", "five", "six", "seven",  "eight",   "nine", "plus",  "minus",  "times", "divide"),
        arrayOf("dot",     "pi",       "e",   "bracket", "clear", "frac", "pow", "hyp",  "sin",     "cos",  "tan",   "asin",   "acos",  "atan"),
        arrayOf("log",     "ln",       "sqrt", "powtwo", "tenpow", "powminusone", "exp", "sto",  "mema",   "memb"    , "memc",  "memd", "meme", "memf"),
        arrayOf("i",       "re",       "im", "arg",      "mod",    "conj", "",      "",  "",    "",    "",         "",    "",     "")
    )
    var funcListXs = Array(funcListNCols * 2) { _ -> 0f }
    var funcListYs = Array(funcListNRows * funcListNCols) { _ -> 0f }
    val funcListTextPaint = TextPaint().apply {
        color = Color.BLACK
        typeface = plain
    }

    val funcListPaint = Paint()
    val pageDrawBounds = RectF()
    val pagePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }
    // Upper bound for nRows and nCols in onNodeTapped; the lower bound is 1.
    var maxGridDim = 8
    var nRows = 4
    var nCols = 4
    var gridXs = FloatArray(nRows)
    var gridYs = FloatArray(nCols)

    var layoutName = ""
    var layoutId = -1
    var layoutContents = ""
    // Both lists are indexed by page, so pageNodeCodes and pageBlobs must always have nPages
    // entries each. pagelimit caps addPage at 5 pages.
    var nPages = 1
    var pagelimit = 5
    var currentPageIndex = 0

    var pageNodeCodes = mutableListOf<String>()
    var pageBlobs = mutableListOf<PageBlob>().apply { for (i in 0 until nPages) { add(PageBlob(this@LayoutBuilderOverlay)) } }
    // Holds the blob of a deleted page so onDraw can keep drawing it while it shrinks away, after
    // it has left pageBlobs.
    var dyingPageBlob = PageBlob(this)
    // notMovingLR false means pageAnimator is sliding to a neighbouring page; movingPageLR then
    // gives the direction, with true for left, which lowers the index by one.
    var notMovingLR = true
    var movingPageLR = true
    var pageAnimator = ValueAnimator.ofFloat(0f, 1f)
    val pageAnimDuration = 250L
    var movePageAnimProgress = 0f
    // With REVERSE and a repeat count of 1, the default label fades out and back in within one
    // run. onAnimationStart chooses between that dip and a plain one-way fade.
    val defaultAlphaAnimator = ValueAnimator.ofInt(0, 255).also {
        it.addUpdateListener {
            defaultTextNode.primaryPaint.alpha = it.animatedValue as Int
        }
        it.repeatMode = ValueAnimator.REVERSE
    }

    // The listeners read defaultTextNode and the blob dimensions only when the animator runs. By
    // then those properties, declared below this block, have been initialised.
    init {
        // Each frame pushes the eased progress into every blob's size and offset, then redraws.
        pageAnimator.addUpdateListener { animation ->
            movePageAnimProgress = animation.animatedValue as Float
            for (blob in pageBlobs) {
                blob.interpolate(movePageAnimProgress)
                blob.slide(movePageAnimProgress)
                dyingPageBlob.interpolate(movePageAnimProgress)
            }
            // Fade the old page's nodes out and the new page's nodes in
            if (!notMovingLR) {
                // Over a sideways move, the outgoing nodes shrink from scale 1 to 0 while the
                // incoming ones grow from 0 to 1, using the same fraction.
                for (n in funcNodes) {
                    n.scale = 1f - animation.animatedFraction
                }
                for (n in newFuncNodes) {
                    n.scale = animation.animatedFraction
                }
            }
            invalidate()
        }
        pageAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
                println("Animation Cancel")
            }

            // The page index changes only here, after the slide, so onAnimationStart and the
            // update listener can still treat currentPageIndex as the page being left.
            override fun onAnimationEnd(animation: Animator) {
                if (!notMovingLR && movingPageLR) {
                    currentPageIndex--
                } else if (!notMovingLR) {
                    currentPageIndex++
                }
                // The default label follows the current page's blob and shows only away from the
                // default page, where it acts as the button that makes this page the default.
                defaultTextNode.path = pageBlobs[currentPageIndex].path
                defaultTextNode.isVisible = currentPageIndex != defaultPageIndex
                // The incoming nodes built by loadNewFuncNodes become the live list.
                if (!notMovingLR) {
                    funcNodes.clear()
                    funcNodes.addAll(newFuncNodes)
                    newFuncNodes.clear()
                }
                notMovingLR = true
            }

            override fun onAnimationRepeat(animation: Animator) {
                println("Animation Repeat")
            }

            // All target dimensions, offsets and colours are chosen here from the destination
            // page, so callers only need to capture each blob's start state first.
            override fun onAnimationStart(animation: Animator) {
                // Index of the page that will be shown once the animation ends
                val pageIndex = if (notMovingLR) {
                    currentPageIndex
                } else if (movingPageLR) {
                    currentPageIndex - 1
                } else {
                    currentPageIndex + 1
                }
                // The destination blob grows to bigBlobDims, or to midBlobDims when it is the
                // default page, and centres at offset 0. It fades to the active colour, or to
                // invisible when it is the default page.
                val pageBlob = pageBlobs[pageIndex]
                pageBlob.targetDim.copyFrom(if (pageIndex == defaultPageIndex) { midBlobDims } else { bigBlobDims })
                pageBlob.startDim.copyFrom(pageBlob.currentDim)
                pageBlob.xOffset.target = 0f
                pageBlob.xOffset.start = pageBlob.xOffset.current
                pageBlob.animateColors(
                    if (pageIndex == defaultPageIndex) { activePageBlobColour } else { invisibleColour },
                    if (pageIndex == defaultPageIndex) { invisibleColour } else { activePageBlobColour })

                // Moving from one non-default page to another finds the label already at 255, so
                // it dips to 0 and back over two half-length runs instead of staying still. Every
                // other case fades straight to the target over the full duration.
                val targetAlpha = if (pageIndex == defaultPageIndex) { 0 } else { 255 }
                if (targetAlpha == 255 && defaultTextNode.primaryPaint.alpha == targetAlpha) {
                    defaultAlphaAnimator.setIntValues(defaultTextNode.primaryPaint.alpha, 0)
                    defaultAlphaAnimator.repeatCount = 1
                    defaultAlphaAnimator.duration = pageAnimDuration / 2
                } else {
                    defaultAlphaAnimator.setIntValues(defaultTextNode.primaryPaint.alpha, targetAlpha)
                    defaultAlphaAnimator.repeatCount = 0
                    defaultAlphaAnimator.duration = pageAnimDuration
                }
                defaultAlphaAnimator.start()

                // Every other blob shrinks to smallBlobDims and sits beside the destination blob.
                // Example: with destination 1, blob 3 has offset 2 and targets hWidth plus 2 times
                // width/15, while blob 0 targets minus hWidth minus width/15.
                for ((index, blob) in pageBlobs.withIndex()) {
                    if (index != pageIndex) {
                        blob.targetDim.copyFrom(smallBlobDims)
                        blob.startDim.copyFrom(blob.currentDim)
                        val offset = (index - pageIndex).toFloat()
                        blob.xOffset.target = sign(offset) * pageBlobs[pageIndex].targetDim.hWidth + offset * pageDrawBounds.width() / 15f
                        blob.xOffset.start = blob.xOffset.current
                        blob.animateColors(if (index == defaultPageIndex) { activePageBlobColour } else { inactivePageBlobColour })
                    }
                }
                // Does nothing when the destination is the current page, as in addPage and
                // resetToDefault.
                loadNewFuncNodes(pageIndex)
            }
        })
        pageAnimator.duration = pageAnimDuration
    }

    // The button that makes the current page the default. It is drawn on the current blob's path,
    // starts hidden and at alpha 0, and is positioned in onSizeChanged.
    val defaultTextNode = ButtonNode(this, "default", "set_default", context, 0f, 0f, null, null, null, 0, 0, 2f, 0.5f, true, pageBlobs[currentPageIndex].path, false, false, null, 231360, null)
    var defaultPageIndex = currentPageIndex

    val bigBlobDims = PageBlobDim(0f, 0f, 0f)
    val midBlobDims = PageBlobDim(0f, 0f, 0f)
    val smallBlobDims = PageBlobDim(0f, 0f, 0f)

    companion object

    // The new node's position is offset by one pixel from its target at (x, y), which leaves it
    // off target, so the update loop runs at least once. The default snap radius is one eleventh
    // of the page width.
    fun addFuncNode(x: Float, y: Float, name: String, snapRadius: Float = pageDrawBounds.width()/11f) {
        currentFuncNode = FuncNode(this, x-1, y-1, snapRadius, secondaryDrawnNodeColour, tertiaryDrawnNodeColour, name, "", false, x, y, false, 0f, 1f)
        funcNodes.add(currentFuncNode)
        mHandler.post(updateDrawnNodes)
    }

    // Node colours pass to the parent grid; only the page and text colours are kept here.
    fun setColourScheme(backgroundColour: Int, textColour: Int, primaryNodeColour: Int, secondaryNodeColour:Int, tertiaryNodeColour: Int, inactiveBlobColour: Int, activeBlobColour: Int) {
        super.setDrawnNodeColours(primaryNodeColour, secondaryNodeColour, tertiaryNodeColour)
        this.bgColour = backgroundColour
        this.mainTextColour = textColour
        this.inactivePageBlobColour = inactiveBlobColour
        this.activePageBlobColour = activeBlobColour
    }

    // An empty contents string splits into one empty page. The live node list is not rebuilt here:
    // loadFuncNodes, which onSizeChanged calls, reads the new pageNodeCodes.
    fun loadLayout(id: Int, name: String, defaultPageIndex: Int, contents: String) {
        layoutId = id
        layoutName = name
        layoutContents = contents
        pageNodeCodes = contents.split("|").toMutableList()
        nPages = pageNodeCodes.size
        this.defaultPageIndex = defaultPageIndex
        currentPageIndex = defaultPageIndex

        defaultTextNode.isVisible = false
        pageBlobs = mutableListOf<PageBlob>().apply { for (i in 0 until nPages) { add(PageBlob(this@LayoutBuilderOverlay)) } }
    }

    // Keeps currentPageIndex on the same page while a blank page is inserted beside it. Example
    // with 3 pages and current 1: adding on the left makes current 2 and inserts at 1; adding on
    // the right inserts at 2 and leaves current at 1.
    fun addPage(left: Boolean) {
        if (nPages == pagelimit) { return }
        nPages++

        if (left) { currentPageIndex++ }
        val insertionIndex = currentPageIndex + if (left) -1 else 1
        // A default page at or after the insertion point has shifted right by one.
        if (insertionIndex <= defaultPageIndex) { defaultPageIndex++ }
        pageNodeCodes.add(insertionIndex, "")
        pageBlobs.add(insertionIndex, PageBlob(this))

        for (blob in pageBlobs) {
            blob.startDim.copyFrom(blob.currentDim)
            blob.xOffset.start = blob.xOffset.current
        }
        // With notMovingLR true, the animation only relays out the blobs around the unchanged
        // current page.
        notMovingLR = true

        pageAnimator.start()
    }

    // While the loop is already running it will pick up new work by itself, so posting again is
    // skipped. Otherwise a pending post is removed first, so only one copy of the task is queued.
    fun scheduleNodeUpdate() {
        if (!updating) {
            mHandler.removeCallbacks(updateDrawnNodes)
            mHandler.post(updateDrawnNodes)
        }
    }

    // Fills newFuncNodes from a page's stored string for the crossfade in the update listener.
    // Positions are stored as fractions of the page bounds and scaled back to pixels here.
    fun loadNewFuncNodes(pageIndex: Int) {
        if (pageIndex == currentPageIndex) { return }
        newFuncNodes.clear()

        // Convert string into list of raw node parameter node strings
        val nodeDataStrings = pageNodeCodes[pageIndex].split(";")
        for (nodeDataString in nodeDataStrings) {
            if (nodeDataString.length > 0) {
                // Translate node params into their correct types and add a new node with those params
                val parts = nodeDataString.split(",")
                val xRel = parts[0].toFloat()
                val yRel = parts[1].toFloat()
                val funcName = parts[2]
                val secondFuncName = if (parts[3] == "none") { "" } else { parts[3] }
                newFuncNodes.add(FuncNode(this, pageDrawBounds.left + xRel * pageDrawBounds.width(), pageDrawBounds.top + yRel * pageDrawBounds.height(), pageDrawBounds.width()/11f, secondaryDrawnNodeColour, tertiaryDrawnNodeColour, funcName, secondFuncName, false, 0f, 0f, false, 0f, 0f, 9728, null))
            }
        }
    }

    // Button types come from the names given in onSizeChanged. Row and column changes stay within
    // 1..maxGridDim and always recompute the grid positions.
    override fun onNodeTapped(buttonNode: ButtonNode) {
        when (buttonNode.type) {
            "swapFuncs" -> { currentFuncNode.swapFuncNames() }
            "+col" -> { if (nCols < maxGridDim) { nCols += 1 }; updateGridSpacing() }
            "-col" -> { if (nCols > 1         ) { nCols -= 1 }; updateGridSpacing() }
            "+row" -> { if (nRows < maxGridDim) { nRows += 1 }; updateGridSpacing() }
            "-row" -> { if (nRows > 1         ) { nRows -= 1 }; updateGridSpacing() }
            "exit" -> { finishWithAction("cancel") }
            "funcL" -> { changeFuncListPage(true) }
            "funcR" -> { changeFuncListPage(false) }
            "snap" -> { gridSnap = !gridSnap }
            "pageL" -> { movePage(true) }
            "pageR" -> { movePage(false) }
            "save" -> { finishWithAction("save") }
            "+L" -> { addPage(true) }
            "+R" -> { addPage(false) }
            "pageDel" -> { deletePage() }
            "default" -> { resetToDefault() }
        }
    }

    // Makes the current page the default: it becomes the mid-sized blob and all others become
    // small. The label then hides, since it only shows away from the default page.
    fun resetToDefault() {
        defaultPageIndex = currentPageIndex
        for ((index, blob) in pageBlobs.withIndex()) {
            blob.startDim.copyFrom(blob.currentDim)
            blob.xOffset.start = blob.xOffset.current

            blob.targetDim.copyFrom(if (index != defaultPageIndex) { smallBlobDims } else { midBlobDims })
        }

        pageAnimator.start()
        defaultTextNode.isVisible = false
    }

    // Relabels the 14 palette buttons in place from the selected palette page. Button i takes
    // entry i, so the button order must match the row-major layout of funcListItems.
    fun updateFuncListButtons() {
        val buttons = nodeList.subList(funcListNodeStartIndex, funcListNCols*funcListNRows + funcListNodeStartIndex)
        for ((nodeIndex, btn) in buttons.withIndex()) {
            btn.name = funcListItems[funcListPageIndex][nodeIndex]
            btn.setTextSize(btn.getTextSize()) // Force label update
            btn.updateLabels()
        }
    }

    // Lines sit at cell centres. Example: 4 columns give colWidth 0.25, so lines fall at 0.125,
    // 0.375, 0.625 and 0.875 of the page width from its left edge.
    fun updateGridSpacing() {
        var colWidth = 1f/nCols
        var rowHeight = 1f/nRows
        gridXs = FloatArray(nCols) { i -> pageDrawBounds.left + pageDrawBounds.width()*(colWidth/2 + i*colWidth) }
        gridYs = FloatArray(nRows) { i -> pageDrawBounds.top + pageDrawBounds.height()*(rowHeight/2 + i*rowHeight) }
    }

    // The current page is refreshed from the live nodes first, because its stored string is only
    // updated when leaving a page.
    fun saveLayoutContents() {
        pageNodeCodes[currentPageIndex] = getNodeCode()
        layoutContents = pageNodeCodes.joinToString("|")
    }

    // Builds the inverse of the parser in loadFuncNodes. A node targeted at the page centre with
    // one function "sin" gives "0.5,0.5,sin,none,1.0f". The trailing ';' is cut, and an empty page
    // yields "".
    fun getNodeCode(): String {
        var code = ""
        for (node in funcNodes) {
            code += "${(node.targetX-pageDrawBounds.left)/pageDrawBounds.width()},${(node.targetY-pageDrawBounds.top)/pageDrawBounds.height()},${node.funcName},${if(node.secondFuncName.length>0) { node.secondFuncName } else { "none" }},1.0f;"
        }
        return if (code.length > 0) { code.substring(0, code.length - 1) } else { "" }
    }

    override val updateDrawnNodes: Runnable get() = updateDrawnNodesTask
    // Runs about every 17 ms on mHandler while anything is animating. It advances the touch
    // feedback nodes, moves function nodes toward their targets and eases their scale toward their
    // weight.
    private val updateDrawnNodesTask = object: Runnable {
        override fun run() {
            for (i in drawnNodeList) {
                i.advance()
            }
            continueToUpdate = false
            updating = true
            val iterator = funcNodes.iterator()
            while (iterator.hasNext()) {
                val n = iterator.next()
                if (!n.isAtTarget) {
                    n.animateToTarget()
                    continueToUpdate = true
                }
                // Each frame closes a third of the gap. From 0 toward 1 the scale goes 0.333,
                // 0.556, 0.704 and so on, then snaps to the weight once within 0.01.
                if (abs(n.scale - n.weight) > 0.01f) {
                    n.scale += (n.weight - n.scale)/3
                    continueToUpdate = true
                } else if (n.scale != n.weight) {
                    n.scale = n.weight
                    continueToUpdate = true
                }

                // A highlighted node that has reached its target is removed. When it was dropped
                // on a parent, the parent takes its function as its second function, which merges
                // the two.
                if (n.isAtTarget && n.isHighlighted) {
                    val parentNode = n.parent
                    if (parentNode != null) {
                        parentNode.secondFuncName = n.funcName
                    }
                    iterator.remove()
                    invalidate()
                }
            }

            invalidate()

            // The loop stops only when there are no feedback nodes and no function node changed
            // this frame; otherwise it reposts itself, replacing any pending copy.
            if (drawnNodeList.size == 0 && !continueToUpdate) {
                updating = false
            } else {
                mHandler.removeCallbacks(this)
                mHandler.postDelayed(this, 17L)
            }
        }
    }

    // Later draws sit on top: blobs over buttons, function nodes over the grid, and the swapFuncs
    // buttons last so they stay above the nodes they act on.
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(bgColour)
        for (i in drawnNodeList) {
            i.draw(canvas)
        }
        for (button in nodeList) {
            if (button.type != "swapFuncs") { button.draw(canvas) }
        }
        // A deleted page's blob shrinks away under the live ones.
        dyingPageBlob.draw(canvas)
        for (blob in pageBlobs) {
            blob.draw(canvas)
        }
        canvas.drawRect(funcListBounds, funcListPaint)
        for (l in funcListItems[funcListPageIndex]) {

        }

        canvas.drawRect(pageDrawBounds, pagePaint)
        // The separator line breaks around nodeList[9], which is the grid caption when nodeList
        // starts empty in onSizeChanged. Both segments share the caption's height of 0.1 of the
        // view height below the page.
        canvas.drawLine(width*0.0375f, pageDrawBounds.bottom + 0.1f*height, nodeList[9].centerX-(nodeList[9].padding/1.25f), pageDrawBounds.bottom + 0.1f*height, linePaint)
        canvas.drawLine(nodeList[9].centerX+(nodeList[9].padding/1.25f), pageDrawBounds.bottom + 0.1f*height, (1f - 0.0375f)*width, pageDrawBounds.bottom + 0.1f*height, linePaint)

        for (i in 0 until nCols) {
            canvas.drawLine(gridXs[i], pageDrawBounds.bottom, gridXs[i], pageDrawBounds.top, gridPaint)
        }

        for (i in 0 until nRows) {
            canvas.drawLine(pageDrawBounds.left, gridYs[i], pageDrawBounds.right, gridYs[i], gridPaint)
        }

        // Keeps our current node on top
        if (currentFuncNode != nullFuncNode && funcNodes[funcNodes.size-1] != currentFuncNode) {
            funcNodes.remove(currentFuncNode)
            funcNodes.add(currentFuncNode)
        }

        for (n in funcNodes) {
            n.draw(canvas)
        }

        for (n in newFuncNodes) {
            n.draw(canvas)
        }

        for (button in nodeList) {
            if (button.type == "swapFuncs") { button.draw(canvas) }
        }
    }

    // Lays everything out from the new size: paints, the palette and page rectangles, buttons,
    // blob sizes and blob positions. It finishes by loading the current page's nodes.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        this.setOnTouchListener(this)

        linePaint.color = secondaryDrawnNodeColour
        linePaint.strokeWidth = w/400f

        gridPaint.color = secondaryDrawnNodeColour
        gridPaint.alpha = 50
        gridPaint.strokeWidth = w/400f

        funcListPaint.color = Color.TRANSPARENT

        pagePaint.strokeWidth = w/300f
        pagePaint.color = secondaryDrawnNodeColour
        defaultTextNode.color = activePageBlobColour


        // The palette covers 9% to about 22.7% of the height, and the page covers about 30.6% to
        // 76.3%. Both span 7.5% to 92.5% of the width.
        funcListBounds.set(0.075f*w, 0.09f*h, 0.925f*w, 0.09f*h + 0.1371f*h)
        pageDrawBounds.set(0.075f*w, 0.3064f*h, 0.925f*w, 0.3064f*h + 0.457f*h)
        defaultTextNode.setCenterX(0.5f); defaultTextNode.setCenterY(pageDrawBounds.bottom/h + 0.05f)
        defaultTextNode.anchor.set(0.5f, pageDrawBounds.bottom/h + 0.05f) // taps find it by its anchor, built at (0, 0)
        defaultTextNode.primaryPaint.alpha = 0

        updateGridSpacing()
        heightMultiplier = 0.35f

        // Page, function list and grid control buttons
        addNode(ButtonNode(this, "pageL", "layout_page_left", context, 0.0375f, pageDrawBounds.centerY()/h, null, null, null, mainTextColour, 0, 0.5f, 0f, false, null, false, false, null, 259520, null))
        addNode(ButtonNode(this, "pageR", "layout_page_right", context, 1f - 0.0375f, pageDrawBounds.centerY()/h, null, null, null, mainTextColour, 0, 0.5f, 0f, false, null, false, false, null, 259520, null))
        addNode(ButtonNode(this, "pageDel", "layout_page_delete", context, 0.5f, (pageDrawBounds.top/h) - 0.0375f, null, null, null, mainTextColour, 0, 0.5f, 0f, false, null, false, false, null, 259520, null))

        addNode(ButtonNode(this, "funcL", "layout_func_left", context, 0.0375f, funcListBounds.centerY()/h, null, null, null, mainTextColour, 0, 0.5f, 0f, false, null, false, false, null, 259520, null))
        addNode(ButtonNode(this, "funcR", "layout_func_right", context, 1f - 0.0375f, funcListBounds.centerY()/h, null, null, null, mainTextColour, 0, 0.5f, 0f, false, null, false, false, null, 259520, null))

        addNode(ButtonNode(this, "exit", "layout_exit", context, 0.1f, 0.05f, null, null, null, mainTextColour, 0, 0f, 0f, false, null, false, false, null, 261568, null))
        addNode(ButtonNode(this, "save", "layout_save", context, 0.88f, 0.05f, null, null, null, mainTextColour, 0, 0f, 0f, false, null, false, false, null, 261568, null))
        addNode(ButtonNode(this, "+L", "layout_add_page_left", context, 0.075f, (pageDrawBounds.top/h) - 0.0375f, null, null, null, mainTextColour, 0, 0.5f, 0f, false, null, false, false, null, 259520, null))
        addNode(ButtonNode(this, "+R", "layout_add_page_right", context, 1f - 0.075f, (pageDrawBounds.top/h) - 0.0375f, null, null, null, mainTextColour, 0, 0.5f, 0f, false, null, false, false, null, 259520, null))
        addNode(ButtonNode(this, "text", "layout_grid_text", context, 0.23f, (pageDrawBounds.bottom/h) + 0.10f, null, null, null, mainTextColour, 0, 0f, 0.6f, false, null, false, false, null, 257472, null))
        addNode(ButtonNode(this, "text", "layout_rows_text", context, 0.167f, (pageDrawBounds.bottom/h) + 0.15f, null, null, null, mainTextColour, 0, 0f, 0.7f, false, null, false, false, null, 257472, null))
        addNode(ButtonNode(this, "text", "layout_cols_text", context, 1f/2f, (pageDrawBounds.bottom/h) + 0.15f, null, null, null, mainTextColour, 0, 0f, 0.7f, false, null, false, false, null, 257472, null))
        addNode(ButtonNode(this, "snap", "layout_snap_toggle", context, 1f - 0.167f, (pageDrawBounds.bottom/h) + 0.1675f, null, null, null, mainTextColour, 0, 2f, 0.7f, false, null, false, false, null, 255424, null))
        addNode(ButtonNode(this, "+row", "layout_rows_add", context, 0.083f, (pageDrawBounds.bottom/h) + 0.195f, null, null, null, mainTextColour, 0, 0.5f, 0.75f, false, null, false, false, null, 255424, null))
        addNode(ButtonNode(this, "-row", "layout_rows_subtract", context, 2f/8f, (pageDrawBounds.bottom/h) + 0.195f, null, null, null, mainTextColour, 0, 0.5f, 0.75f, false, null, false, false, null, 255424, null))
        addNode(ButtonNode(this, "+col", "layout_cols_add", context, 0.417f, (pageDrawBounds.bottom/h) + 0.195f, null, null, null, mainTextColour, 0, 0.5f, 0.75f, false, null, false, false, null, 255424, null))
        addNode(ButtonNode(this, "-col", "layout_cols_subtract", context, 0.583f, (pageDrawBounds.bottom/h) + 0.195f, null, null, null, mainTextColour, 0, 0.5f, 0.75f, false, null, false, false, null, 255424, null))

        funcListNodeStartIndex = nodeList.size
        for (i in 0 until funcListNRows*funcListNCols) {
            val name = funcListItems[funcListPageIndex][i]
            // Each palette button is centred in its cell, at left + width/14 + column × width/7,
            // with column i % 7 and row i / 7. Example: i = 9 is column 2, row 1.
            addNode(LabelButton(this, name, context, (funcListBounds.left + (funcListBounds.width()/(funcListNCols*2)) + funcListBounds.width()/funcListNCols*(i%funcListNCols))/width, (funcListBounds.top + (funcListBounds.height()/(funcListNRows*2)) + funcListBounds.height()/funcListNRows*(i/funcListNCols) + funcListTextPaint.textSize/2.5f)/height, mainTextColour))
        }
        updateFuncListButtons()
        addNode(defaultTextNode)
        rescaleAll(w.toFloat(), h.toFloat())

        // Blob sizes are set after rescaleAll, since the big size depends on the measured width of
        // the default label.
        bigBlobDims.set(0.025f*height, defaultTextNode.getPrimaryLabel().totalWidth/1.65f, 0.025f*height/1.5f)
        midBlobDims.set(0.0125f*height, pageDrawBounds.width()/33f, 0.015f*height/1.5f)
        smallBlobDims.set(0.005f*height, pageDrawBounds.width()/100f, 0.005f*height/1.05f)

        // Places blobs without animation: the current page is mid-sized at offset 0, and the
        // others are small, spaced by width/15 per step beyond the current blob's half width.
        // interpolate(0) and slide(0) apply the start values at once.
        for ((counter, blob) in pageBlobs.withIndex()) {
            var barColour = activePageBlobColour
            if (counter == currentPageIndex) {
                blob.startDim.copyFrom(midBlobDims)
                blob.xOffset.start = 0f
            } else {
                blob.startDim.copyFrom(smallBlobDims)
                blob.xOffset.start = sign((counter - currentPageIndex).toFloat()) * midBlobDims.hWidth + (counter - currentPageIndex)*pageDrawBounds.width()/15f
                barColour = inactivePageBlobColour
            }
            blob.animateColors(barColour, duration = 0L)
            blob.interpolate(0f); blob.slide(0f)
        }

        invalidate()
        loadFuncNodes()
    }

    // Nodes are built with scale 0 and no explicit target. The scheduled loop grows them to their
    // weight.
    fun loadFuncNodes() {
        funcNodes.clear()

        val nodeParameters = pageNodeCodes[currentPageIndex].split(";")
        for (parameter in nodeParameters) {
            if (parameter.length > 0) {
                var subItem = parameter.split(",")
                var xRel = subItem[0].toFloat()
                var yRel = subItem[1].toFloat()
                var funcName = subItem[2]
                var secondFuncName = if (subItem[3] == "none") { "" } else { subItem[3] }
                funcNodes.add(FuncNode(this, pageDrawBounds.left + pageDrawBounds.width()*xRel, pageDrawBounds.top + pageDrawBounds.height()*yRel, pageDrawBounds.width()/11f, secondaryDrawnNodeColour, tertiaryDrawnNodeColour, funcName, secondFuncName, false, 0f, 0f, false, 0f, 0f, 13824, null))
            }
        }
        // The nodes start at scale 0 and grow to their weight
        scheduleNodeUpdate()
    }

    // The palette page is clamped to 0..funcListItems.size - 1, so taps at either end do nothing.
    fun changeFuncListPage(decrement: Boolean) {
        if (funcListPageIndex == 0 && decrement) { return }
        if (funcListPageIndex == funcListItems.size - 1 && !decrement) { return }

        if (decrement) { funcListPageIndex-- } else { funcListPageIndex++ }
        updateFuncListButtons()
    }

    // The page being left is saved from the live nodes before the slide, because its nodes are
    // replaced in onAnimationEnd.
    fun movePage(movingLeft: Boolean) {
        if ((movingLeft && currentPageIndex == 0) ||
            (!movingLeft && currentPageIndex == nPages-1)) {
            return
        }

        pageNodeCodes[currentPageIndex] = getNodeCode()

        movingPageLR = movingLeft
        notMovingLR = false
        for (blob in pageBlobs) {
            blob.startDim.copyFrom(blob.currentDim)
            blob.xOffset.start = blob.xOffset.current
        }
        pageAnimator.start()
    }

    // The last page cannot be deleted. The removed page's blob shrinks to default-constructed
    // dimensions while drawn as dyingPageBlob.
    fun deletePage() {
        if (nPages <= 1) { return }

        // Corner case: Default needs to move back when deleting a page below that index
        dyingPageBlob = pageBlobs[currentPageIndex]
        dyingPageBlob.startDim.copyFrom(dyingPageBlob.currentDim)
        dyingPageBlob.targetDim.copyFrom(PageBlobDim())
        pageNodeCodes.removeAt(currentPageIndex)
        pageBlobs.removeAt(currentPageIndex)
        // Example: deleting current 2 when the default is 2 makes the default 1. Deleting page 0
        // when it is the default leaves the default at 0, which is now the next page. Deleting
        // page 1 when the default is 3 makes the default 2.
        if ((currentPageIndex == defaultPageIndex && currentPageIndex != 0) ||
            currentPageIndex < defaultPageIndex) { defaultPageIndex-- }
        nPages--

        if (currentPageIndex != 0) { currentPageIndex-- }

        for (blob in pageBlobs) {
            blob.startDim.copyFrom(blob.currentDim)
            blob.xOffset.start = blob.xOffset.current
        }

        pageAnimator.start()
        loadFuncNodes()
    }

    // Saves the current page first. The context must be a LayoutActivity, or the cast throws.
    fun finishWithAction(action: String) {
        saveLayoutContents()
        (context as LayoutActivity).finishWithLayout(action, CustomLayout(layoutId, layoutName, defaultPageIndex, layoutContents))
    }

    // Clears the lock set on ACTION_DOWN 200 ms later. After that, moves drag the node; before it,
    // ACTION_UP treats the touch as a tap.
    private val hideCurrentNodeTask = object:Runnable {
        override fun run() {
            currentFuncNode.isLocked = false
        }
    }

    // Touches are read at the action pointer's coordinates. The method returns true in every
    // branch, so the parent grid never receives these events.
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val pointerX = event.getX(event.actionIndex)
        val pointerY = event.getY(event.actionIndex)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // If we're hovering above the already selected node...
                if (currentFuncNode != nullFuncNode) {
                    // The position is stashed before any drag, so ACTION_UP can restore it.
                    nullFuncNode.copyPositionFrom(currentFuncNode)
                    if (currentFuncNode.distanceSquaredFrom(pointerX, pointerY) < currentFuncNode.radius*currentFuncNode.radius) {
                        currentFuncNode.isLocked = true
                        mHandler.postDelayed(hideCurrentNodeTask, 200)
                    } else if (currentFuncNode.getLabelBounds().contains(pointerX, pointerY)) {
                        startTouch(event, pointerX, pointerY)
                        currentFuncNode.isPinned = true
                    } else {
                        currentFuncNode.isShowHighlight = false
                        currentFuncNode = nullFuncNode
                    }
                    invalidate()
                    return true
                }

                // If the pointer is over a button node...
                if (startTouch(event, pointerX, pointerY)) {
                } else {
                    Toast.makeText(context, "NULL NODE", Toast.LENGTH_SHORT).show()
                    // If the pointer is outsize the function list area and the pointer down event
                    // didn't originate from a button, iterate through the function nodes looking
                    // for one that the pointer is in.
                    if (!funcListBounds.contains(pointerX, pointerY)) {
                        // Picks the first node under the pointer that is not already highlighted.
                        // It becomes the selection and is locked for 200 ms so a quick release
                        // counts as a tap.
                        for (n in funcNodes.listIterator()) {
                            // Deactivates highlight on inactive nodes
                            if (n != currentFuncNode) {
                                n.isShowHighlight = false
                            }

                            // If the pointer is inside the node's active area and the node is not already highlighted...
                            if (!n.isHighlighted && n.distanceSquaredFrom(pointerX, pointerY) < n.radius * n.radius) {
                                // Deactivate highlight on previously selected node
                                if (currentFuncNode != n) {
                                    currentFuncNode.isShowHighlight = false
                                }
                                currentFuncNode = n
                                nullFuncNode.copyPositionFrom(n)

                                // Makes sure the selection is detectable when pointer initially goes down
                                n.isLocked = true
                                mHandler.postDelayed(hideCurrentNodeTask, 200)

                                invalidate()
                                return true
                            }
                        }
                    } else {
                        // When pointer goes down inside function list area, find which function
                        // the pointer is hovering over and add a new node to the grid if the function
                        // name at the corrosponding matrix position is valid
                        val xInd = (funcListNCols * ((pointerX - funcListBounds.left)/funcListBounds.width())).toInt()
                        val yInd = (funcListNRows * ((pointerY - funcListBounds.top)/funcListBounds.height())).toInt()
                        if (funcListItems[funcListPageIndex][funcListNCols*yInd + xInd].length > 0) {
                            addFuncNode(pointerX, pointerY, funcListItems[funcListPageIndex][xInd + funcListNCols*yInd])
                            scheduleNodeUpdate()
                        }
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // A button press that is still persistent on release counts as a tap.
                val upNode = findDrawnNode(event.getPointerId(event.actionIndex))
                if (upNode.isPersistent) {
                    onNodeTapped(upNode.buttonNode)
                    upNode.isPersistent = false
                }
                upNode.fadeMode = -1

                // A node released outside the page is sent to nodeList[2], which is the page
                // delete button when nodeList starts empty, and highlighted so the update loop
                // removes it there. A node that does not fit inside the page goes back to its
                // stashed position.
                if (currentFuncNode != nullFuncNode) {
                    if (!pageDrawBounds.contains(currentFuncNode.targetX, currentFuncNode.targetY)) {
                        currentFuncNode.dragTo(nodeList[2].centerX, nodeList[2].centerY, false, gridXs, gridYs, pageDrawBounds, true)
                        currentFuncNode.isHighlighted = true
                    } else if (!currentFuncNode.fitsWithin(pageDrawBounds)) {
                        currentFuncNode.copyPositionFrom(nullFuncNode)
                    }
                    scheduleNodeUpdate()

                    // A node dropped onto a parent is highlighted, so the update loop merges it
                    // into that parent once it arrives.
                    if (currentFuncNode.parent != null) {
                        currentFuncNode.isHighlighted = true
                        scheduleNodeUpdate()
                    }

                    if (currentFuncNode.isPinned) {
                        currentFuncNode.isPinned = false
                        invalidate()
                        return true
                    }
                }

                // A release while still locked is a tap. It toggles the highlight, and a node left
                // unhighlighted is deselected.
                if (currentFuncNode.isLocked) {
                    currentFuncNode.isLocked = false
                    currentFuncNode.isShowHighlight = !currentFuncNode.isShowHighlight
                    if (!currentFuncNode.isShowHighlight) {
                        currentFuncNode = nullFuncNode
                    }
                    invalidate()
                    return true
                }

                currentFuncNode = nullFuncNode
            }

            MotionEvent.ACTION_MOVE -> {
                // A pointer that has slid off its button loses persistence, so releasing it later
                // does not fire a tap.
                for (i in 0 until event.pointerCount) {
                    val moveNode = findDrawnNode(event.getPointerId(i))
                    if (moveNode.buttonNode != nodeAt(event.getX(i), event.getY(i))) {
                        moveNode.isPersistent = false
                        if (moveNode is FadingCircleNode) { moveNode.isSettling = !moveNode.isSettling }
                        moveNode.fadeMode = -1
                    }
                }

                // Moves are ignored during the 200 ms lock and while the node's label button is
                // pinned.
                if (currentFuncNode.isLocked || currentFuncNode.isPinned) {
                    return true
                }
                
                when (currentFuncNode) {
                    nullFuncNode -> {}
                    else -> {
                        currentFuncNode.isShowHighlight = false
                        // Only a node that has already been inside the page, and has no second
                        // function, can merge. It snaps onto another single-function node when the
                        // pointer comes within 1.5 radii of it, since 2.25 is 1.5 squared.
                        if (currentFuncNode.isManual && !currentFuncNode.hasSecondLabel()) {
                            for (n in funcNodes) {
                                if (n != currentFuncNode && !n.hasSecondLabel()) {
                                    if (n.distanceSquaredTo(pointerX, pointerY) < 2.25f*currentFuncNode.radius*currentFuncNode.radius) {
                                        currentFuncNode.dragTo(n.targetX, n.targetY, false, gridXs, gridYs, pageDrawBounds, true)
                                        currentFuncNode.parent = n
                                        scheduleNodeUpdate()
                                        return true
                                    }
                                }
                            }
                        }

                        currentFuncNode.isShowHighlight = false
                        // Any move that leaves the node off its parent's exact target breaks the
                        // parent link, cancelling a pending merge.
                        currentFuncNode.dragTo(pointerX, pointerY, gridSnap, gridXs, gridYs, pageDrawBounds, false)
                        if (currentFuncNode.parent != null) {
                            if (currentFuncNode.distanceSquaredTo(currentFuncNode.parent!!.targetX, currentFuncNode.parent!!.targetY) != 0f) {
                                currentFuncNode.parent = null
                            }
                        }
                        // isManual records whether the node is now inside the page, which allows a
                        // merge on the next move.
                        currentFuncNode.isManual = pageDrawBounds.contains(currentFuncNode.targetX, currentFuncNode.targetY)
                        scheduleNodeUpdate()
                    }
                }
            }

            // A cancelled gesture drops the selection and unlocks the sentinel, which may have
            // received the lock while it was the selection.
            MotionEvent.ACTION_CANCEL -> {
                val cancelNode = findDrawnNode(event.getPointerId(event.actionIndex))
                cancelNode.isPersistent = false
                if (cancelNode is FadingCircleNode) { cancelNode.isSettling = !cancelNode.isSettling }
                cancelNode.fadeMode = -1
                currentFuncNode = nullFuncNode
                nullFuncNode.isLocked = false
            }
        }
        return true
    }
}
