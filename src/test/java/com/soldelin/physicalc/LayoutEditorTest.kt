/*
 * Robolectric tests of the custom layout editor, reached as a person would reach it: Settings,
 * then the Custom layouts dialog, then LayoutActivity started for a result. LayoutsDialog reads
 * the dialog's rows and presses their buttons, and Editor places, drags and taps on the editor's
 * overlay. Editor.finish hands the result back to SettingsActivity in the same lifecycle order
 * Android uses. The tests then read the CustomLayoutDatabase directly, along with the layout
 * preference's entries and the main screen's pager, to check that saved pages, default pages and
 * key positions come through.
 */
package com.soldelin.physicalc

import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import androidx.preference.ListPreference
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LayoutEditorTest {
    /** Settings → Custom layouts: the dialog's rows, and the editor a row's button opens. */
    private class LayoutsDialog(val settings: SettingsScreen) {
        /**
         * Building a LayoutsDialog opens the dialog, so it can only be made while the settings
         * screen is showing.
         */
        init { settings.tap("custom_layouts") }

        /**
         * The rows are read again on every access, so names() and press() see any rows added or
         * deleted since the last call.
         */
        private val rows get() = SettingsScreen.keysIn((settings.activity.supportFragmentManager.fragments
            .first { it is CustomLayoutDialogFragment } as CustomLayoutDialogFragment).dialog!!.window!!.decorView)

        /** The names of the listed layouts (the add row has no name label). */
        fun names() = rows.filter { it.second.type == "" }.map { it.second.name }

        /** Taps "new" (the add row), or "edt"/"del" in the row of [layout]. */
        fun press(button: String, layout: String = "") {
            // For "new", the first grid is taken whatever it holds. Otherwise the grid must hold a
            // key of empty type whose name is the layout; && binds tighter than ||.
            val grid = rows.first { (_, key) -> button == "new" || key.type == "" && key.name == layout }.first
            val key = grid.nodeList.first { it.type == button }
            settings.app.touch(grid, key.centerX, key.centerY)
        }

        /**
         * The also block runs after the Editor is built, so press starts LayoutActivity first and
         * open then picks up that request.
         */
        fun add() = Editor(settings).also { press("new"); it.open() }
        fun edit(layout: String) = Editor(settings).also { press("edt", layout); it.open() }
    }

    /** LayoutActivity as started by the settings screen; [finish] taps Save or Exit and hands the result back. */
    private class Editor(val settings: SettingsScreen) {
        private val app = settings.app
        private lateinit var request: org.robolectric.shadows.ShadowActivity.IntentForResult
        private lateinit var controller: org.robolectric.android.controller.ActivityController<LayoutActivity>
        val overlay: LayoutBuilderOverlay get() = controller.get().overlay

        fun open() {
            // Takes the intent the press just started for a result. finish needs it to deliver the
            // result back.
            request = shadowOf(settings.activity).nextStartedActivityForResult
            settings.controller.pause()
            // The settings screen is paused before the editor is set up and stopped after it, the
            // order Android uses when one activity covers another.
            controller = Robolectric.buildActivity(LayoutActivity::class.java, request.intent).setup()
            settings.controller.stop()
            app.idle(1)
        }

        fun tap(type: String) {
            // Only visible keys are taken, since hidden keys of the same type may also sit in
            // nodeList.
            val key = overlay.nodeList.first { it.type == type && it.isVisible }
            app.touch(overlay, key.centerX, key.centerY)
        }

        /** Drags a finger from [fromX],[fromY] to a point of the page given as fractions of its width and height, holding still [holdSeconds] before and [holdAtEnd] after. */
        fun drag(fromX: Float, fromY: Float, x: Float, y: Float, holdSeconds: Long = 0, holdAtEnd: Long = 0) {
            val page = overlay.pageDrawBounds
            // Converts page fractions to overlay pixels. For example, a page with left 100 and
            // width 800 turns x 0.25 into 300.
            val toX = page.left + x * page.width()
            val toY = page.top + y * page.height()
            val t = SystemClock.uptimeMillis()
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
            // Holding still before moving is how the tests pick up a node already on the page;
            // drags from the function list use no hold.
            app.idle(holdSeconds)
            // Five equal steps, with the idle queue run before each, end exactly on the target at
            // step 5.
            for (step in 1..5) {
                app.idle()
                overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5, 0))
            }
            app.idle(holdAtEnd)
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0))
            // Lets the drop finish settling before the caller reads the nodes.
            app.idle(1)
        }

        /** Drags the function [name] from the function list (paging it as needed) onto the page. */
        fun place(name: String, x: Float, y: Float) {
            // The index of the list page that holds the function; the arrow keys then page the
            // list there from either side.
            val listPage = overlay.funcListItems.indexOfFirst { name in it }
            while (overlay.funcListPageIndex < listPage) tap("funcR")
            while (overlay.funcListPageIndex > listPage) tap("funcL")
            // Drags from the centre of the function's label on the list page now shown.
            val label = overlay.nodeList.first { it is LabelButton && it.name == name }
            drag(label.centerX, label.centerY, x, y)
        }

        /** The function nodes on the page: name (with its second function) at page fractions. */
        fun nodes() = overlay.funcNodes.map { node ->
            val page = overlay.pageDrawBounds
            // Gives "name/second" only when a second function is set. The target position is given
            // back as page fractions, so it can be compared with what place was given.
            Triple(node.funcName + (if (node.secondFuncName.isEmpty()) "" else "/" + node.secondFuncName),
                (node.targetX - page.left) / page.width(), (node.targetY - page.top) / page.height())
        }

        /**
         * The order is: tap Save or Exit, confirm the editor is finishing, pause it, restart
         * settings, deliver its result code and intent, resume settings, and only then destroy the
         * editor.
         */
        fun finish(button: String) {
            tap(button)
            assertTrue(controller.get().isFinishing)
            controller.pause()
            settings.controller.restart()
            shadowOf(settings.activity).receiveResult(request.intent, shadowOf(controller.get()).resultCode, shadowOf(controller.get()).resultIntent)
            settings.controller.resume()
            controller.stop().destroy()
            app.idle()
        }
    }

    /**
     * Reads the database itself rather than the UI, so the tests check what was really stored.
     */
    private fun stored(app: App) = CustomLayoutDatabase(app.activity).allLayouts.toList()
    private fun choices(settings: SettingsScreen) = settings.pref<ListPreference>("layout").entries.map { it.toString() }
    /**
     * app.grids() pairs each grid with its pager page. Keys off the pager carry -1 and never match
     * a page index.
     */
    private fun keysOnPage(app: App, page: Int) = app.grids().filter { it.second == page }.flatMap { it.first.nodeList.map { key -> key.name } }

    @Test
    fun aNewLayoutIsListedChosenAndShownOnTheMainScreen() {
        val app = App()
        val settings = SettingsScreen(app)
        val dialog = LayoutsDialog(settings)
        val editor = dialog.add()
        editor.place("sin", 0.25f, 0.5f)
        editor.place("cos", 0.75f, 0.5f)
        editor.tap("+R")
        editor.finish("save")
        assertEquals(listOf("Custom Layout"), dialog.names())
        // A saved layout is added to the layout choices after the two built-in ones.
        assertEquals(listOf("Default", "Compact", "Custom Layout"), choices(settings))
        settings.choose("layout", "Custom Layout")
        settings.close()
        // The sin and cos page plus the empty page that "+R" added make two pages.
        assertEquals(2, app.pager.adapter!!.count)
        assertEquals(listOf("sin", "cos"), keysOnPage(app, 0))
        app.keys("sin", "cos")
        assertEquals("p(sin){p(cos){}}", app.code)
    }

    @Test
    fun compactCustomAndAfterDeletingDefaultIsWhatTheMainScreenShows() {
        val app = App()
        var settings = SettingsScreen(app)
        settings.choose("layout", "Compact")
        assertEquals("Compact", settings.summary("layout"))
        settings.close()
        assertEquals(1, app.pager.adapter!!.count)
        val compact = app.activity.getString(R.string.compact_button_layout_contents)
        // Entries of the compact string are split on ';', and the third comma field of each is the
        // key's name, the same shape as the stored contents below.
        assertEquals(compact.split(';').map { it.split(',')[2] }, keysOnPage(app, 0))
        settings = SettingsScreen(app)
        LayoutsDialog(settings).add().apply { place("tan", 0.5f, 0.5f); finish("save") }
        settings.choose("layout", "Custom Layout")
        settings.close()
        assertEquals(listOf("tan"), keysOnPage(app, 0))
        settings = SettingsScreen(app)
        val dialog = LayoutsDialog(settings)
        dialog.press("del", "Custom Layout")
        assertEquals(emptyList<String>(), dialog.names())
        assertEquals(emptyList<CustomLayout>(), stored(app))
        assertEquals(listOf("Default", "Compact"), choices(settings))
        assertEquals("Default", settings.summary("layout"))
        settings.close()
        assertEquals(app.activity.getString(R.string.default_button_layout_contents).split('|').size, app.pager.adapter!!.count)
        // After the chosen layout is deleted, the choice falls back to Default. The pager gets one
        // page per '|' part of the default string and shows page 1.
        assertEquals(1, app.pager.currentItem)
    }

    @Test
    fun pagesAndTheDefaultPageSurviveSavingAndEditingTheChosenLayoutUpdatesTheMainScreen() {
        val app = App()
        var settings = SettingsScreen(app)
        var editor = LayoutsDialog(settings).add()
        editor.place("sin", 0.25f, 0.5f)
        editor.tap("+L") // a page left of the default page
        editor.tap("pageL")
        editor.place("cos", 0.5f, 0.5f)
        // The new right page is moved to and deleted at once, so only the two pages with keys are
        // saved.
        editor.tap("+R") // an empty page between the two, then deleted
        editor.tap("pageR")
        editor.tap("pageDel")
        editor.finish("save")
        val saved = stored(app).single()
        // Pages are joined by '|' from left to right, and keys by ';' as x,y,name,second function,
        // with "none" when there is no second function. The cos page was added on the left, so it
        // comes first and the default sin page sits at index 1.
        assertEquals("0.5,0.5,cos,none,1.0f|0.25,0.5,sin,none,1.0f", saved.contents)
        assertEquals(1, saved.defaultPage)
        settings.choose("layout", "Custom Layout")
        settings.close()
        assertEquals(1, app.pager.currentItem)
        assertEquals(listOf("sin"), keysOnPage(app, 1))
        assertEquals(listOf("cos"), keysOnPage(app, 0))

        settings = SettingsScreen(app)
        editor = LayoutsDialog(settings).edit("Custom Layout")
        assertEquals(listOf(Triple("sin", 0.25f, 0.5f)), editor.nodes())
        editor.tap("pageL")
        assertEquals(listOf(Triple("cos", 0.5f, 0.5f)), editor.nodes())
        // The editor is on the cos page at index 0, so this makes index 0 the default, and the
        // saved defaultPage follows.
        editor.tap("default")
        editor.place("tan", 0.75f, 0.5f)
        editor.finish("save")
        assertEquals(0, stored(app).single().defaultPage)
        settings.close()
        assertEquals(0, app.pager.currentItem)
        // Saving the layout already chosen updates the main screen on close, with tan added beside
        // cos.
        assertEquals(listOf("cos", "tan"), keysOnPage(app, 0))
    }

    @Test
    fun exitSavesNothing() {
        val app = App()
        // The theme is written with commit before the editor opens, so the editor reads it. The
        // overlay's background must then be the light theme's colour.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putString("theme_name", "Light").commit()
        val settings = SettingsScreen(app)
        val dialog = LayoutsDialog(settings)
        dialog.add().apply {
            assertEquals(app.activity.getColor(R.color.light_background), (overlay.rootView.background as ColorDrawable).color)
            place("sin", 0.5f, 0.5f); finish("exit")
        }
        assertEquals(emptyList<String>(), dialog.names())
        assertEquals(emptyList<CustomLayout>(), stored(app))
        dialog.add().apply { place("sin", 0.5f, 0.5f); finish("save") }
        val saved = stored(app)
        dialog.edit("Custom Layout").apply {
            // The saved key shows at once and can be dragged
            val sin = overlay.funcNodes.single()
            // After a one-second hold the saved sin node can be moved, here to 0.75 of the width.
            drag(sin.targetX, sin.targetY, 0.75f, 0.5f, holdSeconds = 1)
            assertEquals(listOf(Triple("sin", 0.75f, 0.5f)), nodes())
            // Held still off the page before it is let go, it still leaves
            drag(sin.targetX, sin.targetY, 0.5f, 1.3f, holdSeconds = 1, holdAtEnd = 1)
            assertEquals(emptyList<Triple<String, Float, Float>>(), nodes())
            // Changes made before Exit are a new node and a new page. The check below shows that
            // none of them reach the database.
            place("cos", 0.25f, 0.25f); tap("+R"); finish("exit")
        }
        assertEquals(saved, stored(app))
    }

    @Test
    fun nodesSnapToTheGridTakeSecondFunctionsAndLeaveWhenDraggedOffThePage() {
        val app = App()
        val settings = SettingsScreen(app)
        val editor = LayoutsDialog(settings).add()
        editor.tap("snap")
        editor.tap("+col")
        editor.tap("+row") // 5 × 5: lines at 0.1, 0.3, 0.5, 0.7 and 0.9
        // With snapping on, 0.33,0.48 snaps to the nearest lines, 0.3 and 0.5, as the asserts on
        // the stored contents confirm.
        editor.place("sin", 0.33f, 0.48f)
        // A function dropped on an existing node becomes that node's second function rather than a
        // new node.
        editor.place("asin", 0.3f, 0.5f) // dropped on sin
        editor.place("tan", 0.75f, 0.75f)
        val tan = editor.overlay.funcNodes.first { it.funcName == "tan" }
        // With no hold at the end, the node dragged off the page is still removed, so only sin is
        // saved.
        editor.drag(tan.targetX, tan.targetY, 0.5f, 1.3f, holdSeconds = 1)
        editor.finish("save")
        val keys = stored(app).single().contents.split(';').map { it.split(',') }
        assertEquals(listOf(listOf("sin", "asin")), keys.map { it.subList(2, 4) })
        assertEquals(0.3f, keys[0][0].toFloat(), 1e-4f)
        assertEquals(0.5f, keys[0][1].toFloat(), 1e-4f)
        settings.choose("layout", "Custom Layout")
        settings.close()
        // Holding the custom sin key on the main screen inserts its second function, asin.
        app.tap("sin", holdSeconds = 2)
        assertEquals("p(asin){}", app.code)
    }
}
