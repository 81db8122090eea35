/*
 * Keeps the typed expression in one root container and edits it through positions made of
 * container, element index and character. Each edit saves the input for undo and changes the
 * elements; moveTo then lays everything out again through rebuildNodes and finds the node for the
 * new position. Layout refills nodeList, since the elements add their own nodes, and two indices
 * into it hold the cursor and the other end of a selection. Touches go through the gesture
 * detector, except for a drag after a long press, which moves only the selection end. onDraw
 * follows the cursor once when asked, clamps the pan, then draws the content scaled by mZoom
 * around mCentreY.
 */
package com.soldelin.physicalc

import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import androidx.preference.PreferenceManager
import kotlin.math.abs
import kotlin.math.min

/**
 * The input window: holds the expression being typed in its container, the cursor positions the
 * elements add while they lay out, and the cursor or selection among them.
 */
class WindowPad(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** A cursor position: before element i of container c, or inside that number at character s. */
    private data class Pos(val c: PadContext, val i: Int, val s: Int)

    val mContainers = arrayOf(PadLayout(null))
    /**
     * A val fixed at 0, so every lookup through it reaches the single root.
     */
    val mActiveContainerIndex = 0

    /**
     * Cursor positions, in layout order. Status -3 sits before elements[0], -1 after it, -2 between
     * elements[0] and elements[1], -100 on an EmptyPad and 1.. inside a number at that character.
     */
    @JvmField val nodeList = ArrayList<CursorNode>()
    /**
     * The cursor node; together with mSecondNodeIndex it marks a selection, and the two are equal
     * when nothing is selected.
     */
    var mActiveNodeIndex = 0
    var mSecondNodeIndex = 0
    var selectMode = false
    var caretMode = false
    /**
     * When true, the next insert that does not start with an operator clears the input first; a
     * tap, a cursor move or a delete resets it.
     */
    var clearOnNextPress = false
    var degRad = false
    /**
     * Set in setWindowLimits once the content is taller than 90% of the view.
     */
    var zoomNotScroll = false
    /**
     * True from the first scroll until the finger lifts or the gesture is cancelled.
     */
    var isSliding = false
        private set
    /** Code loaded once the view has its size, at first the input stored when the app was left. */
    var toAddOnceSized: String = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(context.getString(R.string.persistent_input_code), "") ?: ""
    /**
     * Drawn as highlighted boxes only while errFlash keeps mErrorPaint's alpha above 0.
     */
    internal var mErrorElements = ArrayList<PadElement>()

    /** Stands for "no element"; its parent is the container, so an empty window has a cursor. */
    val mNullElement: PadElement by lazy { EmptyPad(mContainers[0]) }

    /**
     * While true, rebuildNodes returns at once, so layout requests made during a layout or a code
     * load are dropped.
     */
    private var mLayingOut = false
    /**
     * Read and cleared by the next onDraw, which pans just enough to show the cursor.
     */
    private var mFollowCursor = true
    /**
     * In scaled pixels; onDraw clamps it between 0 and the content's right edge.
     */
    private var mPanX = 0f
    private var mZoom = 1f
    /**
     * The content y shown at the view's vertical middle.
     */
    private var mCentreY = 0f
    /**
     * x is the top and y the bottom of the laid-out content; x >= y counts as having no extent.
     */
    private val mLimits = PointF()
    private var mZoomAnimator: ValueAnimator? = null
    private var mFlash: ValueAnimator? = null
    private var mFade: ValueAnimator? = null
    private var mFadeAlpha = 0
    /**
     * Filled by recordDeleted and moved into mFading by the next moveTo, which fades those
     * elements out.
     */
    private val mDeleted = ArrayList<PadElement>()
    private var mFading: List<PadElement> = emptyList()
    private var mEditPopup: PopupWindow? = null
    private val mCursorPaint = Paint().apply { strokeWidth = 2 * resources.displayMetrics.density }
    private val mSelectPaint = Paint()
    private val mErrorPaint = Paint()

    private val mGestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        // A tap ends any selection and puts the cursor on the node nearest the finger.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            mEditPopup?.dismiss()
            selectMode = false
            clearOnNextPress = false
            mActiveNodeIndex = nearestNode(e.x, e.y, null)
            mSecondNodeIndex = mActiveNodeIndex
            invalidate()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            isSliding = true
            mFollowCursor = false
            // A finger moving left gives a positive distanceX, which pans the content to the right
            // edge.
            mPanX += distanceX
            invalidate()
            return true
        }

        // A long press starts a selection at the finger, which a drag then extends
        override fun onLongPress(e: MotionEvent) {
            mActiveNodeIndex = nearestNode(e.x, e.y, null)
            mSecondNodeIndex = mActiveNodeIndex
            selectMode = true
            caretMode = true
            showEditBar((context as MainActivity).buildPasteSelectPopup())
            invalidate()
        }
    })

    /**
     * The root is its own parent and style, so walking up through parents stops at the root.
     */
    init {
        mContainers[0].pad = this
        mContainers[0].style = mContainers[0]
        mContainers[0].parent = mContainers[0]
    }

    fun getNodeList(): ArrayList<CursorNode> = nodeList

    private fun isPlainNumber(element: PadElement?) = element?.padType == PadType.NUMBERELEMENT

    /**
     * Status -1 and -2 mean after the element, so they map to index i + 1. For example, a -2 node
     * on the element at index 2 gives Pos(c, 3, 0). The null element is checked first because it
     * may not be in its parent's list.
     */
    private fun posOf(node: CursorNode): Pos {
        val element = node.elements[0]
        val i = element.parent.elements.indexOf(element)
        return when {
            element === mNullElement -> Pos(element.parent, 0, 0)
            node.status > 0 -> Pos(element.parent, i, node.status)
            node.status == -3 -> Pos(element.parent, i, 0)
            else -> Pos(element.parent, i + 1, 0)
        }
    }

    private fun cursorPos() = posOf(nodeList[mActiveNodeIndex])

    /** Nearest node to a point on screen, only among the nodes of container c when c is given. */
    private fun nearestNode(x: Float, y: Float, c: PadContext?): Int {
        // Undoes onDraw's translate and scale: with zoom 2, pan 100 and a tap at x 300, px is 200.
        val px = (x + mPanX) / mZoom
        val py = (y - height / 2f) / mZoom + mCentreY
        // If no node is in c, the cursor stays where it is.
        return nodeList.indices.filter { c == null || nodeList[it].elements[0].parent === c }
            .minByOrNull { nodeList[it].distanceTo(px, py) } ?: mActiveNodeIndex
    }

    /**
     * Lays the active container out again, which refills nodeList. The elements' own layout asks
     * for this too (async); those requests come while laying out and are dropped.
     */
    fun rebuildNodes(async: Boolean) {
        if (mLayingOut) return
        val root = mContainers[mActiveContainerIndex]
        // The flag stays set while the root lays out, so nested requests cannot clear nodeList
        // mid-layout.
        mLayingOut = true
        nodeList.clear()
        root.layout()
        mLayingOut = false
        // The node after an element and the node before the next one are the same position
        var i = 1
        while (i < nodeList.size) {
            val before = nodeList[i - 1]
            val after = nodeList[i]
            // For example, [-3 a][-1 a][-3 b][-1 b] becomes [-3 a][-2 a,b][-1 b]; nodes from
            // different containers stay apart.
            if (before.status == -1 && after.status == -3 && before.elements[0].parent === after.elements[0].parent) {
                before.elements.add(after.elements[0])
                before.status = -2
                nodeList.removeAt(i)
            } else i++
        }
        // An empty window still gets one node, on mNullElement at the root's left edge.
        if (nodeList.isEmpty()) nodeList.add(CursorNode(root.bounds.left, root.bounds.centerY(), -3, arrayListOf(mNullElement)))
        // The node count may have shrunk, so both ends are clamped back into range.
        mActiveNodeIndex = mActiveNodeIndex.coerceIn(0, nodeList.size - 1)
        mSecondNodeIndex = mSecondNodeIndex.coerceIn(0, nodeList.size - 1)
        animateZoomToFit()
        invalidate()
    }

    /** Moves every node to the centre line of its element, after elements were shifted in layout. */
    fun updateNodeRange() {
        for (node in nodeList) node.y = node.elements[0].bounds.centerY()
    }

    fun setWindowLimits(limits: PointF) {
        mLimits.set(limits)
        // The centre of the content's extent, or half the root's height when there is no extent.
        mCentreY = if (limits.x < limits.y) (limits.x + limits.y) / 2 else mContainers[mActiveContainerIndex].height / 2
        zoomNotScroll = limits.y - limits.x > height * 0.9f
    }

    /**
     * Puts a placeholder into an emptied pad, lays out and sets the cursor on p, or on target if
     * given.
     */
    private fun moveTo(p: Pos, target: PadElement? = null) {
        if (p.c !== mContainers[mActiveContainerIndex] && p.c.elements.all { it is TextElement })
            // A pad left with only text elements gets an EmptyPad, at index 0 if it is empty and
            // at index 1 otherwise.
            p.c.insertElement(EmptyPad(p.c), if (p.c.elements.isEmpty()) 0 else 1)
        rebuildNodes(false)
        // A character offset at or past the number's end means after the number: with "12" and s =
        // 2 the position becomes Pos(c, i + 1, 0).
        val n = if (p.s > 0 && p.s >= (p.c.getElement(p.i) as NumberElement).getLength()) Pos(p.c, p.i + 1, 0) else p
        mActiveNodeIndex = nodeList.indexOfFirst {
            if (target != null) it.elements[0] === target
            else it.elements[0].parent === n.c && (it.status == -100 || posOf(it) == n)
        }.coerceAtLeast(0)
        mSecondNodeIndex = mActiveNodeIndex
        selectMode = false
        scrollToCursor()
        if (mDeleted.isNotEmpty()) {
            mFade?.cancel()
            mFading = ArrayList(mDeleted)
            mDeleted.clear()
            // Deleted elements fade from alpha 160 to 0 over 300 ms.
            mFade = ValueAnimator.ofInt(160, 0).apply {
                duration = 300
                addUpdateListener { mFadeAlpha = it.animatedValue as Int; invalidate() }
                start()
            }
        }
    }

    /**
     * Inserts at the cursor. A number typed beside a number joins it; a fraction, power or
     * conjugate takes the value before the cursor as its first part (takePrevious). The cursor then
     * goes into the first empty pad of the last element, or after it (toEnd).
     */
    fun insertElements(toAdd: ArrayList<PadElement>, takePrevious: Boolean = true, toEnd: Boolean = false) {
        mEditPopup?.dismiss()
        if (toAdd.isEmpty()) return
        // The state is saved before any change, so undo returns to the input as it was before this
        // insert.
        saveState()
        // After an answer, only an operator carries on with it
        if (clearOnNextPress && toAdd[0] !is OperatorElement) clearAll()
        clearOnNextPress = false
        // A selection is removed first, and its start becomes the insert point.
        val p = if (selectMode) removeSelection() else cursorPos()
        val c = p.c
        val first = toAdd[0]
        if (takePrevious && toAdd.size == 1 && isPlainNumber(first)) {
            val text = (first as NumberElement).textOnScreen
            val before = c.elements.getOrNull(p.i - 1)
            val after = c.elements.getOrNull(p.i)
            val (number, at) = when {
                p.s > 0 -> c.getElement(p.i) as NumberElement to p.s
                isPlainNumber(before) -> before as NumberElement to before.getLength()
                isPlainNumber(after) -> after as NumberElement to 0
                else -> null to 0
            }
            if (number != null) {
                text.forEachIndexed { k: Int, char: Char -> number.insertChar(char, at + k) }
                // With the cursor after "12", typing "3" gives "123" and p already lies after the
                // number; with the cursor before "45", it gives "345" with the cursor after
                // character 1.
                moveTo(if (number === before) p else Pos(c, c.elements.indexOf(number), at + text.length))
                return
            }
        }
        var i = p.i
        if (p.s > 0) {
            // With the cursor inside a number, the part after s becomes a new number at i + 1, and
            // the insert goes between the halves.
            c.insertElement(NumberElement((c.getElement(i) as NumberElement).splitAt(p.s), c), i + 1)
            i++
        }
        val before = c.elements.getOrNull(i - 1)
        if (takePrevious && (first is FractionElement || first is IndicesContainer || first is ConjugateElement)
            && (first.getElement(0) as PadContext).getElement(0) is EmptyPad
            && before != null && before !is OperatorElement && before !is TextElement && before !is EmptyPad) {
            // The value before the cursor is moved into the new element's first part, and i drops
            // by one because that element is gone.
            c.removeElement(before, false)
            i--
            c.addPasteElement(first, arrayListOf(before), c, c, false)
        }
        for (element in toAdd) {
            c.insertElement(element, i)
            // Each next element goes right after the place where this one actually landed.
            i = c.elements.indexOf(element) + 1
        }
        // Numbers are joined at the end of the inserted run first, then at its start; each join
        // shifts the position along with the merged text.
        val end = joinNumbers(c, c.elements.indexOf(first), joinNumbers(c, i, Pos(c, i, 0)))
        val last = toAdd[toAdd.size - 1]
        // Unless toEnd is set, the cursor goes into the last element's first empty pad, if it has
        // one.
        val empty = if (!toEnd && last is PadContext) last.findEmptyPads() else null
        moveTo(end, empty as? EmptyPad)
    }

    /** Removes the selection and returns the position where it started. */
    private fun removeSelection(): Pos {
        // The two ends are ordered by node index, so a is always the start.
        val a = posOf(nodeList[min(mActiveNodeIndex, mSecondNodeIndex)])
        val b = posOf(nodeList[maxOf(mActiveNodeIndex, mSecondNodeIndex)])
        val c = a.c
        if (a.i == b.i && a.s > 0 && b.s > 0) {
            val number = c.getElement(a.i) as NumberElement
            number.setText(number.splitText(true, a.s) + number.splitText(false, b.s))
            return a
        }
        // If the end is inside a number, that number keeps its text from b.s on.
        if (b.s > 0) (c.getElement(b.i) as NumberElement).let { it.setText(it.splitText(false, b.s)) }
        var from = a.i
        if (a.s > 0) {
            (c.getElement(from) as NumberElement).splitAt(a.s)
            from++
        }
        // Elements are removed from the back, so the indices still to be visited do not shift.
        for (k in b.i - 1 downTo from) c.removeElement(c.getElement(k))
        return joinNumbers(c, from, Pos(c, from, 0))
    }

    /**
     * Makes the numbers at i - 1 and i, which an edit has put side by side, one number, and
     * returns p (a position in c at or after i) moved with the text it stood in.
     */
    private fun joinNumbers(c: PadContext, i: Int, p: Pos): Pos {
        val before = c.elements.getOrNull(i - 1)
        val after = c.elements.getOrNull(i)
        if (!isPlainNumber(before) || !isPlainNumber(after)) return p
        val at = (before as NumberElement).getLength()
        before.setText(before.textOnScreen + (after as NumberElement).textOnScreen)
        c.removeElement(after, false)
        // With "12" and "34" merged and p = Pos(c, i, 1) inside "34", the result is Pos(c, i - 1,
        // 3); a position further right just moves down one index.
        return if (p.i == i) Pos(c, i - 1, at + p.s) else Pos(c, p.i - 1, p.s)
    }

    /** Deletes the selection, or the character or element before the cursor. */
    fun delete() {
        mEditPopup?.dismiss()
        clearOnNextPress = false
        if (selectMode) {
            saveState()
            moveTo(removeSelection())
        } else deleteBefore()
    }

    /**
     * After a failed calculation: takes away the edit bar and the selection, nothing that was
     * typed, so that the expression stays as it was with its faulty part flashing.
     */
    fun deleteItemAtCursor() {
        mEditPopup?.dismiss()
        selectMode = false
        invalidate()
    }

    /**
     * Deletes one character of a number, or one element, before the cursor. At the start of a
     * pad, the element holding the pad goes.
     */
    private fun deleteBefore() {
        val p = cursorPos()
        val item = p.c.elements.getOrNull(p.i - 1)
        val whole = item != null && item !is TextElement && item !is EmptyPad
        // At the start of the root, with no element before the cursor, there is nothing to delete
        // and no state is saved.
        if (p.s == 0 && !whole && p.c === mContainers[mActiveContainerIndex]) return
        saveState()
        when {
            p.s > 0 -> {
                (p.c.getElement(p.i) as NumberElement).deleteChar(p.s)
                moveTo(Pos(p.c, p.i, p.s - 1))
            }
            // A one-character number is not handled here; it falls through to whole and is removed
            // as an element.
            isPlainNumber(item) && (item as NumberElement).getLength() > 1 -> {
                item.deleteChar(item.getLength())
                moveTo(p)
            }
            whole -> {
                p.c.removeElement(item)
                // Removing the element may leave two numbers side by side, so they are joined.
                moveTo(joinNumbers(p.c, p.i - 1, Pos(p.c, p.i - 1, 0)))
            }
            else -> {
                val parent = p.c.parent
                // At the start of a pad inside a fraction, power or conjugate, the whole holder
                // goes; any other pad goes by itself.
                val holder = if (parent is FractionElement || parent is IndicesContainer || parent is ConjugateElement) parent else p.c
                val i = holder.parent.elements.indexOf(holder)
                holder.parent.removeElement(holder)
                moveTo(Pos(holder.parent, i, 0))
            }
        }
    }

    /** Copies the selection to the clipboard; cut also removes it. */
    fun delete(cut: Boolean) {
        mEditPopup?.dismiss()
        val a = posOf(nodeList[mActiveNodeIndex])
        val b = posOf(nodeList[mSecondNodeIndex])
        // The last element copied is b.i when b is inside a number, and the one before b
        // otherwise; to < a.i means nothing is copied.
        val to = if (b.s > 0) b.i else b.i - 1
        if (selectMode && to >= a.i) {
            // A -1 is passed for an end that is not inside a number.
            val text = a.c.printCopyCode(a.c, "", a.i, if (a.s > 0) a.s else -1, to, if (b.s > 0) b.s else -1)
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText(text, text))
            if (cut) {
                saveState()
                moveTo(removeSelection())
                return
            }
        }
        // A copy also ends the selection.
        selectMode = false
        invalidate()
    }

    /** Keeps a deleted element to fade it out where it stood. */
    fun recordDeleted(element: PadElement) {
        if (element is PadContext) return
        // A deleted character comes as a new element before the cursor
        if (element.bounds.width() == 0f) {
            val x = nodeList[mActiveNodeIndex].x
            element.bounds.offset(x - element.width, 0f)
        }
        mDeleted.add(element)
    }

    /**
     * Nothing is saved for undo here.
     */
    fun clearAll() = loadCode("", false)

    fun selectAll() {
        val root = mContainers[mActiveContainerIndex]
        mActiveNodeIndex = nodeList.indexOfFirst { it.elements[0].parent === root }
        mSecondNodeIndex = nodeList.indexOfLast { it.elements[0].parent === root }
        // A selection is made only if the root has more than one node.
        selectMode = mSecondNodeIndex > mActiveNodeIndex
        if (selectMode) showEditBar((context as MainActivity).buildCopyPastePopup()) else mEditPopup?.dismiss()
        invalidate()
    }

    /** Replaces the input with a save code; save first records the current input for undo. */
    fun loadCode(code: String, save: Boolean = true) {
        if (save) saveState()
        val root = mContainers[mActiveContainerIndex]
        root.elements.clear()
        // The code is parsed with layout requests dropped, then laid out once; the cursor goes to
        // the last node.
        mLayingOut = true
        root.setupSaveCode(code)
        mLayingOut = false
        selectMode = false
        rebuildNodes(false)
        mActiveNodeIndex = nodeList.size - 1
        mSecondNodeIndex = mActiveNodeIndex
        scrollToCursor()
    }

    fun saveState() {
        val root = mContainers[mActiveContainerIndex]
        (context as MainActivity).saveState(root.printSaveCode(root), mActiveNodeIndex)
    }

    fun moveCursor(forward: Boolean) {
        selectMode = false
        clearOnNextPress = false
        mActiveNodeIndex = (mActiveNodeIndex + if (forward) 1 else -1).coerceIn(0, nodeList.size - 1)
        mSecondNodeIndex = mActiveNodeIndex
        scrollToCursor()
    }

    /** The next draw scrolls the window so that the cursor is in view. */
    fun scrollToCursor() {
        mFollowCursor = true
        invalidate()
    }

    /** Zooms out until the input fits the window's height, or back in; false if already there. */
    fun animateZoomToFit(): Boolean {
        // The zoom never goes above 1: with a height of 300 and an extent of 540, it is 300 × 0.9
        // / 540 = 0.5.
        val target = if (mLimits.x < mLimits.y) min(1f, height * 0.9f / (mLimits.y - mLimits.x)) else 1f
        // A change smaller than 0.01, or a target of 0 or below, starts no animation.
        if (abs(target - mZoom) < 0.01f || target <= 0f) return false
        stopAnimation()
        mZoomAnimator = ValueAnimator.ofFloat(mZoom, target).apply {
            duration = 200
            // The cursor is kept in view at every zoom step.
            addUpdateListener { mZoom = it.animatedValue as Float; mFollowCursor = true; invalidate() }
            start()
        }
        return true
    }

    fun stopAnimation() {
        mZoomAnimator?.cancel()
    }

    /** Flashes the elements the last calculation found at fault. */
    fun errFlash() {
        mFlash?.cancel()
        mFlash = ValueAnimator.ofInt(160, 0).apply {
            duration = 1000
            // The error highlight fades from alpha 160 to 0 over one second.
            addUpdateListener { mErrorPaint.alpha = it.animatedValue as Int; invalidate() }
            start()
        }
    }

    fun applyTheme(activity: MainActivity) {
        mCursorPaint.color = activity.accentColor
        mSelectPaint.color = activity.accentColor
        mSelectPaint.alpha = 70
        mErrorPaint.color = activity.gridColor
        // Alpha 0 hides the error highlight until the next errFlash.
        mErrorPaint.alpha = 0
        val root = mContainers[mActiveContainerIndex]
        root.resetAll(root)
        invalidate()
    }

    private fun showEditBar(popup: PopupWindow) {
        mEditPopup?.dismiss()
        // The offset of minus the view's height lifts the popup from below the view to the view's
        // top.
        popup.showAsDropDown(this, 0, -height)
        mEditPopup = popup
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (caretMode && event.actionMasked == MotionEvent.ACTION_MOVE) {
            // While dragging after a long press, the gesture detector is skipped and only the
            // selection end moves, to the nearest node in the cursor's own container.
            mSecondNodeIndex = nearestNode(event.x, event.y, nodeList[mActiveNodeIndex].elements[0].parent)
            invalidate()
        } else mGestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            isSliding = false
            if (caretMode) {
                caretMode = false
                // A drag that ends where it started leaves no selection; otherwise the ends are
                // swapped if needed so that the active index is the lower one.
                if (mSecondNodeIndex == mActiveNodeIndex) selectMode = false
                else {
                    if (mSecondNodeIndex < mActiveNodeIndex) mActiveNodeIndex = mSecondNodeIndex.also { mSecondNodeIndex = mActiveNodeIndex }
                    showEditBar((context as MainActivity).buildCopyPastePopup())
                }
                invalidate()
            }
        }
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val root = mContainers[mActiveContainerIndex]
        // Stored input is loaded first; otherwise the current input is laid out again at the new
        // size without saving for undo.
        val code = toAddOnceSized.ifEmpty { root.printSaveCode(root) }
        toAddOnceSized = ""
        // A third of the window: a line of digits fits across, and fractions and powers keep room
        // above and below it before the window zooms out
        root.height = h / 3f
        root.bounds.set(0f, 0f, w.toFloat(), h.toFloat())
        loadCode(code, false)
    }

    override fun onDraw(canvas: Canvas) {
        if (nodeList.isEmpty()) return
        val root = mContainers[mActiveContainerIndex]
        val node = nodeList[mActiveNodeIndex]
        val margin = width / 10f
        if (mFollowCursor) {
            val x = node.x * mZoom - mPanX
            // With width 1000, margin 100, zoom 2, pan 0 and node.x 600, x is 1200, so the pan
            // grows by 300 and the cursor sits at 900.
            if (x < margin) mPanX += x - margin
            else if (x > width - margin) mPanX += x - width + margin
            mFollowCursor = false
        }
        // The pan runs from 0 up to the scaled right edge plus the margin minus the width, or 0 if
        // the content is narrower.
        mPanX = mPanX.coerceIn(0f, maxOf(0f, root.bounds.right * mZoom + margin - width))
        canvas.save()
        canvas.translate(-mPanX, height / 2f - mZoom * mCentreY)
        canvas.scale(mZoom, mZoom)
        if (mErrorPaint.alpha > 0) for (e in mErrorElements)
            // Each box covers both the element's bounds and its topBottom range.
            canvas.drawRect(e.bounds.left, minOf(e.bounds.top, e.topBottom.x), e.bounds.right, maxOf(e.bounds.bottom, e.topBottom.y), mErrorPaint)
        val c = node.elements[0].parent
        val selecting = selectMode && mSecondNodeIndex != mActiveNodeIndex
        if (selecting) {
            val x2 = nodeList[mSecondNodeIndex].x
            // The selection box spans the container's topBottom range, and at least a fifth of its
            // height on each side of the cursor line.
            canvas.drawRect(minOf(node.x, x2), minOf(c.topBottom.x, node.y - c.height / 5), maxOf(node.x, x2),
                maxOf(c.topBottom.y, node.y + c.height / 5), mSelectPaint)
        }
        root.draw(canvas)
        // No cursor line is drawn while selecting or on an EmptyPad node.
        if (!selecting && node.status != -100) canvas.drawLine(node.x, node.y - c.height / 5, node.x, node.y + c.height / 5, mCursorPaint)
        if (mFadeAlpha > 0) {
            // Faded elements are drawn in a layer with the current alpha, on top of the content.
            canvas.saveLayerAlpha(null, mFadeAlpha)
            for (e in mFading) e.draw(canvas)
            canvas.restore()
        }
        canvas.restore()
    }
}
