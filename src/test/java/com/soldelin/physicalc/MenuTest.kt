/*
 * Helpers and Robolectric tests for the menu popup that the Menu key opens. latestPopup takes the
 * most recent PopupWindow, menuRows reads each row of its list as a ButtonGrid holding one key,
 * and tapMenuRow touches a row by label with a down and an up sent to the popup's root view. The
 * tests check the row labels and then what each row starts or shows, including after the main
 * activity pauses and resumes.
 */
package com.soldelin.physicalc

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The !! fails the test if no popup has been shown yet.
 */
internal fun latestPopup(): PopupWindow = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!

/** The rows of the shown menu popup, top to bottom: each row's grid and its one key. */
internal fun menuRows(app: App): List<Pair<ButtonGrid, ButtonNode>> {
    // Running the idle queue first lets the list lay out its rows, since only the created children
    // are counted.
    app.idle()
    val list = latestPopup().contentView.findViewById<ListView>(R.id.menu_list)
    // single() fails if a row holds anything other than one key.
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<ButtonGrid>(R.id.menu_item_tv) }
        .map { it to it.nodeList.single() }
}

/** Touches the menu row labelled [label] where it shows on the popup's window. */
internal fun tapMenuRow(app: App, label: String) {
    val popup = latestPopup()
    assertTrue("menu shown", popup.isShowing)
    val (grid, node) = menuRows(app).first { it.second.primaryLabel.htmlString == label }
    // Key centres are relative to their grid, so the grid's place in the window is added before
    // touching the popup's root.
    val at = IntArray(2).also { grid.getLocationInWindow(it) }
    val t = SystemClock.uptimeMillis()
    val root = popup.contentView.rootView
    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + node.centerX, at[1] + node.centerY, 0))
    // The up comes 100 ms after the down at the same point, which makes a short tap.
    root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + node.centerX, at[1] + node.centerY, 0))
    app.idle(1)
}

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Test
    fun menuKeyShowsSettingsHelpAndAboutAndAboutShowsItsPopup() {
        val app = App()
        app.tap("Menu")
        val menu = latestPopup()
        assertEquals(listOf("Settings", "Help", "About"), menuRows(app).map { it.second.primaryLabel.htmlString })
        // Every label's text size must be smaller than its row's height.
        for ((row, key) in menuRows(app)) assertTrue("label within its row", key.textSize < row.height)
        tapMenuRow(app, "About")
        assertFalse("menu closes", menu.isShowing)
        val about = latestPopup()
        assertTrue(about.isShowing)
        assertEquals(app.activity.getString(R.string.about_title), about.contentView.findViewById<TextView>(R.id.about_title).text.toString())
    }

    @Test
    fun rowsStartSettingsForItsResultAndHelpAndCloseTheMenuAlsoAfterResume() {
        val app = App()
        app.tap("Menu")
        tapMenuRow(app, "Settings")
        val settings = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, settings.intent.component!!.className)
        assertEquals("MainActivity.onActivityResult acts on request 100", 100, settings.requestCode)
        assertFalse(latestPopup().isShowing)
        // Coming back from Settings rebuilds the menu with the theme; the new one works the same.
        app.controller.pause().resume()
        app.tap("Menu")
        tapMenuRow(app, "Help")
        assertEquals(HelpActivity::class.java.name, shadowOf(app.activity).nextStartedActivity.component!!.className)
        assertFalse(latestPopup().isShowing)
    }
}
