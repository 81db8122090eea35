package com.soldelin.physicalc

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import org.junit.Assert.assertEquals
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

    /** Touches [name] on the edit bar the input window shows. */
    private fun bar(app: App, name: String) {
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue("edit bar shown", popup != null && popup.isShowing)
        val grid = app.grids(popup.contentView).single().first
        val node = grid.nodeList.single { it.name == name }
        app.touch(grid, node.centerX, node.centerY)
    }

    /** Holds a finger on the input window. */
    private fun hold(app: App) = app.touch(app.window, app.window.width / 2f, app.window.height / 2f, 1)

    private fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_tv_error)?.text?.toString()

    @Test
    fun selectAllCopyClearPasteCutThroughTheEditBar() {
        val app = App()
        app.keys("one", "two", "plus", "three")
        hold(app)
        bar(app, "select_all")
        bar(app, "copy")
        assertEquals("12+3", clipboard(app).primaryClip!!.getItemAt(0).text.toString())
        app.keys("clear")
        assertEquals("", app.code)
        hold(app)
        bar(app, "paste")
        println("after paste: " + app.code)
        app.keys("equals")
        println("answer: " + app.code)
        assertEquals("n(15)", app.code)
        hold(app)
        bar(app, "select_all")
        bar(app, "cut")
        assertEquals("", app.code)
        assertEquals("15", clipboard(app).primaryClip!!.getItemAt(0).text.toString())

        clipboard(app).setPrimaryClip(ClipData.newPlainText("", "2×(3+4)"))
        hold(app)
        bar(app, "paste")
        println("after paste 2: " + app.code)
        app.keys("equals")
        assertEquals("n(14)", app.code)

        app.keys("clear")
        clipboard(app).setPrimaryClip(ClipData.newPlainText("", "hello"))
        hold(app)
        bar(app, "paste")
        assertEquals("", app.code)
        println("toast: " + toast())
        assertTrue(toast()!!.startsWith("Could not paste"))
    }
}
