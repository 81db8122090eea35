/*
 * Wraps a Robolectric-built MainActivity so tests can press keys by name and read back the input
 * window's save code. Every action goes through touch. It sends a DOWN, runs the main looper for
 * the hold time, sends an UP, then idles one more second so delayed work settles before the next
 * key. node walks every ButtonGrid under the decor view through grids, which records the pager
 * page holding each grid. It then turns the pager to that page before the touch goes out. The
 * controller is built and set up when the App is made, so each default App is a freshly started
 * activity.
 */
package com.soldelin.physicalc

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Drives MainActivity as a person would: starts it, touches keys by name, reads the input window. */
class App(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val activity: MainActivity get() = controller.get()
    val window: WindowPad get() = activity.findViewById(R.id.windowPad)
    val pager: ViewPager get() = activity.findViewById(R.id.swipePager)

    /** The save code of the expression in the input window. */
    val code: String get() = window.mContainers[window.mActiveContainerIndex].let { it.printSaveCode(it, "") }

    /**
     * Advances the main looper's clock by the given seconds and runs what falls due; with 0 it
     * only drains tasks already queued.
     */
    fun idle(seconds: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every ButtonGrid under [root], with the pager page (or -1) that holds it. */
    fun grids(root: View = activity.window.decorView, page: Int = -1, out: MutableList<Pair<ButtonGrid, Int>> = ArrayList()): List<Pair<ButtonGrid, Int>> {
        if (root is ButtonGrid) out.add(root to page)
        if (root is ViewGroup) for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            // A direct child of a ViewPager gets its own page index, and deeper descendants
            // inherit it, so a grid nested anywhere in a page is tagged with that page.
            grids(child, if (root is ViewPager) pageOf(child) else page, out)
        }
        return out
    }

    private fun pageOf(pageView: View): Int {
        val fragments = activity.supportFragmentManager.fragments
        for (position in 0 until (pager.adapter?.count ?: 0)) {
            // A child is page position only if a visible fragment owns it and is the same instance
            // the adapter returns for that position.
            if (fragments.any { it.view == pageView && it.isVisible && it === pager.adapter!!.instantiateItem(pager, position) }) return position
        }
        return -1
    }

    fun node(name: String): Pair<ButtonGrid, ButtonNode> {
        for ((grid, page) in grids()) {
            // Matches the layout name or the type; the first grid in tree order wins, so a
            // duplicate name resolves to the earlier grid.
            val node = grid.nodeList.firstOrNull { it.name == name || it.type == name } ?: continue
            // Page -1 marks a grid outside the pager, which needs no page change.
            if (page >= 0 && pager.currentItem != page) { pager.setCurrentItem(page, false); idle() }
            return grid to node
        }
        throw AssertionError("no key $name on the screen")
    }

    /** Touches the key named [name] (its layout name, or its type for keys built in code). */
    fun tap(name: String, holdSeconds: Long = 0) {
        val (grid, node) = node(name)
        touch(grid, node.centerX, node.centerY, holdSeconds)
    }

    fun touch(view: View, x: Float, y: Float, holdSeconds: Long = 0) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(holdSeconds)
        // UP keeps the DOWN's down time so both form one gesture; its event time carries the hold
        // length.
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle(1)
    }

    fun keys(vararg names: String) = names.forEach { tap(it) }
}
