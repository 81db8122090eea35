/*
 * Tests the history list opened from histView's dialog. Newest sums come first, a tap loads a sum
 * and closes the dialog, and a long hold deletes it. Clearing from settings leaves only the
 * no-history row. drawn renders a row onto a bitmap canvas and joins the text the shadow canvas
 * recorded, so rows are compared by what they show. The list persists across a restart, and the
 * settings preference empties it even while the calculator is stopped.
 */
package com.soldelin.physicalc

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ListView
import androidx.preference.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /** Touches the history button and returns the rows of the list it opens. */
    private fun openHistory(app: App): List<SumView> {
        val hist = app.activity.histView
        app.touch(hist, hist.width / 2f, hist.height / 2f)
        assertTrue("history list shown", hist.mDialog.isShowing)
        val list = hist.mDialog.findViewById<ListView>(R.id.sumlist)
        // Only the list's laid-out children are returned.
        return (0 until list.childCount).map { list.getChildAt(it) as SumView }
    }

    private fun closeHistory(app: App) {
        app.activity.histView.mDialog.dismiss()
        app.idle()
    }

    /** What a row draws: the text of each element, or the no-history text. */
    private fun drawn(row: SumView): String {
        val canvas = Canvas(Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888))
        row.draw(canvas)
        val shadow = shadowOf(canvas)
        // Joins every drawText call in order, so a row of several elements reads as one string,
        // such as 3×4.
        return (0 until shadow.textHistoryCount).joinToString("") { shadow.getDrawnTextEvent(it).text }
    }

    private fun shown(app: App) = openHistory(app).map { drawn(it) }.also { closeHistory(app) }

    private fun touch(app: App, row: SumView, holdSeconds: Long = 0) = app.touch(row, row.width / 2f, row.height / 2f, holdSeconds)

    @Test
    fun historyListsLoadsDeletesAndClears() {
        val app = App()
        app.keys("one", "plus", "two", "equals", "three", "times", "four", "equals")
        var rows = openHistory(app)
        // Newest first: the later 3×4 sits above 1+2.
        assertEquals(listOf("3×4", "1+2"), rows.map { drawn(it) })
        touch(app, rows[1])
        assertEquals("n(1)o(+)n(2)", app.code)
        assertFalse(app.activity.histView.mDialog.isShowing)

        rows = openHistory(app)
        // A two-second hold deletes the row, so the reopened list lacks 3×4.
        touch(app, rows[0], 2)
        assertEquals(listOf("1+2"), openHistory(app).map { drawn(it) })
        closeHistory(app)
        app.controller.pause().stop().destroy()
        val again = App()
        assertEquals(listOf("1+2"), shown(again))

        again.controller.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val fragment = settings.get().supportFragmentManager.fragments.single { it is SettingsFragment } as SettingsFragment
        // The preference opens a confirm dialog; its positive button does the clearing.
        fragment.findPreference<Preference>("clear_history")!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        again.idle()
        settings.pause().stop().destroy()
        // Restarting the stopped calculator makes it show the emptied history.
        again.controller.restart().resume()
        again.idle()
        assertEquals(listOf(again.activity.getString(R.string.no_history_text)), shown(again))
    }

    @Test
    fun theNoHistoryRowTakesNoTouches() {
        val app = App()
        val noHistory = app.activity.getString(R.string.no_history_text)
        app.keys("five")
        for (hold in listOf(0L, 2L)) {
            val rows = openHistory(app)
            assertEquals(listOf(noHistory), rows.map { drawn(it) })
            // Neither a tap nor a hold on the no-history row closes the dialog or changes the
            // input.
            touch(app, rows[0], hold)
            assertTrue(app.activity.histView.mDialog.isShowing)
            assertEquals("n(5)", app.code)
            closeHistory(app)
        }
        // Deleting the only sum brings the row back
        app.keys("plus", "one", "equals")
        val rows = openHistory(app)
        touch(app, rows[0], 2)
        assertEquals(listOf(noHistory), openHistory(app).map { drawn(it) })
    }

    @Test
    fun aLoadedSumKeepsItsShapeAndCanBeEdited() {
        val app = App()
        app.tap("two")
        // Held times inserts a power, so the sum is 2 to the 3 and the list shows it as 23.
        app.tap("times", 2)
        app.keys("three", "equals", "one", "plus", "two", "equals")
        var rows = openHistory(app)
        touch(app, rows[1])
        // The loaded sum keeps its power structure, not flat text.
        assertEquals("I{i{n(2)}i{n(3)}}", app.code)
        app.keys("equals")
        assertEquals("n(8)", app.code)
        // Calculated again, the sum moves to the top instead of showing twice
        assertEquals(listOf("23", "1+2"), shown(app))
        rows = openHistory(app)
        // This loads 1+2; typing 0 turns the 2 into 20, so the answer is 21.
        touch(app, rows[1])
        app.keys("0", "equals")
        assertEquals("n(21)", app.code)
    }
}
