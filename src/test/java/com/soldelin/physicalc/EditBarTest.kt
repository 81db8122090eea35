/*
 * Tests the edit bar that a long hold on the input window opens: select all, copy, cut and paste.
 * Results are checked against the system clipboard and the window's save code. hold touches the
 * window for one second. bar finds the latest popup Robolectric recorded and touches one of its
 * keys by name, so every bar action needs a hold first. drag sends its own DOWN, MOVE and UP to
 * select between two cursor positions.
 */
package com.soldelin.physicalc

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditBarTest {
    private fun clipboard(app: App) = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun clip(app: App) = clipboard(app).primaryClip!!.getItemAt(0).text.toString()

    /** Touches [name] on the edit bar the input window shows. */
    private fun bar(app: App, name: String) {
        // The latest popup is the one shown last, so bar must follow a hold that reopened it.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue("edit bar shown", popup != null && popup.isShowing)
        // The bar holds exactly one grid; single fails otherwise.
        val grid = app.grids(popup.contentView).single().first
        val node = grid.nodeList.single { it.name == name }
        app.touch(grid, node.centerX, node.centerY)
    }

    /** Where cursor position [k] is on the screen (the input is short, so neither zoomed nor scrolled). */
    private fun x(app: App, k: Int) = app.window.nodeList[k].x

    /** Holds a finger on the input window, at cursor position [k] or past the end. */
    private fun hold(app: App, k: Int = -1) =
        app.touch(app.window, if (k < 0) app.window.width - 1f else x(app, k), app.window.height / 2f, 1)

    /** Holds a finger at cursor position [from] and drags it to [to], which selects between them. */
    private fun drag(app: App, from: Int, to: Int) {
        val w = app.window
        val y = w.height / 2f
        val t = SystemClock.uptimeMillis()
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(app, from), y, 0))
        // The one-second idle between DOWN and MOVE is the long press that starts the selection.
        app.idle(1)
        // Event times of t+1100 and t+1200 keep the gesture past that hold.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x(app, to), y, 0))
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x(app, to), y, 0))
        app.idle(1)
    }

    private fun paste(app: App, text: String) {
        // The clip label is empty; paste reads only the text.
        clipboard(app).setPrimaryClip(ClipData.newPlainText("", text))
        hold(app)
        bar(app, "paste")
    }

    private fun copyAll(app: App): String {
        hold(app)
        bar(app, "select_all")
        bar(app, "copy")
        return clip(app)
    }

    private fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_tv_error)?.text?.toString()

    @Test
    fun selectAllCopyClearPasteCutThroughTheEditBar() {
        val app = App()
        app.keys("one", "two", "plus", "three")
        hold(app)
        val grid = app.grids(latestPopup().contentView).single().first
        // The popup's content must be exactly as tall as its grid.
        assertEquals("the bar is as tall as its keys", grid.height, latestPopup().contentView.height)
        assertEquals("Paste and Select all are one size", 1, grid.nodeList.map { it.textSize }.distinct().size)
        // Copy gives the plain text form, 12+3, not the save code.
        assertEquals("12+3", copyAll(app))
        app.keys("clear")
        assertEquals("", app.code)
        hold(app)
        bar(app, "paste")
        assertEquals("n(12)o(+)n(3)", app.code)
        app.keys("equals")
        assertEquals("n(15)", app.code)
        hold(app)
        bar(app, "select_all")
        bar(app, "cut")
        assertEquals("", app.code)
        assertEquals("15", clip(app))

        // Pasted text with brackets and × is parsed into structures; 2×(3+4) evaluates to 14.
        paste(app, "2×(3+4)")
        app.keys("equals")
        assertEquals("n(14)", app.code)

        app.keys("clear")
        // Unreadable text inserts nothing and raises a toast starting "Could not paste".
        paste(app, "hello")
        assertEquals("", app.code)
        assertTrue(toast(), toast()!!.startsWith("Could not paste"))
    }

    @Test
    fun pasteInsertsNothingFromTextItCannotRead() {
        val app = App()
        app.keys("five")
        paste(app, "1+2x")
        assertEquals("n(5)", app.code)
        assertTrue(toast(), toast()!!.startsWith("Could not paste"))
        ShadowToast.reset()
        // A lone closing bracket and an empty clip also leave the input as it was, and unlike 1+2x
        // they raise no toast.
        for (text in listOf(")", "")) {
            paste(app, text)
            assertEquals("n(5)", app.code)
        }
        assertNull(toast())
    }

    @Test
    fun cutAndPasteInsideNumbersLeaveWholeNumbers() {
        val app = App()
        app.keys("one", "two", "plus", "three", "four")
        // Positions 1 to 4 of 12+34 are 2+3; cutting them joins the ends into 14.
        drag(app, 1, 4)
        bar(app, "cut")
        assertEquals("2+3", clip(app))
        assertEquals("n(14)", app.code)
        // Pasting 2+3 back between the 1 and the 4 rebuilds 12+34.
        hold(app, 1)
        bar(app, "paste")
        assertEquals("n(12)o(+)n(34)", app.code)
        // Selecting positions 0 to 2, the 12, and pasting replaces it, so 2 + 3 + 34 = 39.
        drag(app, 0, 2)
        bar(app, "paste")
        assertEquals("n(2)o(+)n(3)o(+)n(34)", app.code)
        app.keys("equals")
        assertEquals("n(39)", app.code)
    }

    @Test
    fun copiedStructuresPasteBackTheSame() {
        val app = App()
        paste(app, "1/2+√(4)+2^(1+1)+|−2|+ℯ−ℯ+2E")
        val code = app.code
        // Each bracketed or symbol form in the text maps to its own structure code.
        assertEquals("F{f{n(1)}f{n(2)}}o(+)s{n(4)}o(+)I{i{n(2)}i{n(1)o(+)n(1)}}o(+)M{o(−)n(2)}o(+)m(ℯ)o(−)m(ℯ)o(+)n(2)m(E)", code)
        val text = copyAll(app)
        app.keys("clear")
        paste(app, text)
        assertEquals(code, app.code)
        app.keys("equals")
        // 1/2 + √4 + 2² + |−2| + ℯ − ℯ is 8.5, so 2E adds nothing here.
        assertEquals("n(8.5)", app.code)
    }
}
