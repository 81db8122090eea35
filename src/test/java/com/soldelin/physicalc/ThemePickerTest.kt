/*
 * Walks the real chain of screens by hand: main screen Menu, then Settings, then the Theme picker,
 * each built from the intent the previous activity started. Results are fed back with
 * receiveResult, because separately built Robolectric activities do not deliver them to each
 * other. A chosen theme lands in the theme_name default preference; the settings screen is rebuilt
 * after a selection, and the main screen restarts with its input kept.
 * BillingClient.setOwnedForTest decides which packs count as bought.
 */
package com.soldelin.physicalc

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ThemePickerTest {
    /**
     * The owned set is static in BillingClient, so clearing it after each test keeps one test's
     * purchases out of the next.
     */
    @After
    fun nothingOwned() = BillingClient.setOwnedForTest()

    private fun color(id: Int) = ContextCompat.getColor(RuntimeEnvironment.getApplication(), id)

    /**
     * Works depth-first: a TextView gives its text, a ViewGroup gives the texts of all its
     * children in order, and any other view gives nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()

    /** Menu → Settings on the main screen, which then stops behind the settings screen. */
    private fun openSettings(app: App): Pair<ActivityController<SettingsActivity>, Intent> {
        app.tap("Menu")
        // The menu opens as a popup window, so its list is found through the shadowed application
        // rather than through the activity.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.menu_list)
        // Idling lets the list lay out its rows; childCount counts only the rows already created.
        app.idle()
        // Each row holds a ButtonGrid; first() throws if no row has a Settings node.
        val row = (0 until list.childCount).map { list.getChildAt(it).findViewById<ButtonGrid>(R.id.menu_item_tv) }
            .first { grid -> grid.nodeList.any { it.name == "Settings" } }
        val node = row.nodeList.first { it.name == "Settings" }
        app.touch(row, node.centerX, node.centerY)
        // The tap only records the start request; the settings activity is built here from that
        // intent, and setup() takes it through create, start and resume.
        val started = shadowOf(app.activity).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup()
        // The main screen is paused and stopped, as it would be behind settings; backToMain later
        // restarts the same controller.
        app.controller.pause().stop()
        app.idle()
        // The controller is returned rather than the activity, since a rebuilt settings screen can
        // be reached only through it.
        return settings to started.intent
    }

    /** Settings → Theme: scrolls to the Theme row and touches it; the picker starts for result 10001. */
    private fun openPicker(app: App, settings: SettingsActivity): Pair<ThemePickerActivity, Intent> {
        (settings.supportFragmentManager.fragments.first { it is SettingsFragment } as SettingsFragment).scrollToPreference("theme_name")
        // Only bound rows are children of the RecyclerView, so the list is scrolled and idled
        // before the Theme row is looked up.
        app.idle()
        val list = settings.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until list.childCount).map { list.getChildAt(it) }.first { "Theme" in texts(it) }.performClick()
        val started = shadowOf(settings).nextStartedActivityForResult
        assertEquals(10001, started.requestCode)
        // Built directly from the recorded intent, as with settings; pickerResult later forwards
        // the picker's result.
        val picker = Robolectric.buildActivity(ThemePickerActivity::class.java, started.intent).setup().get()
        app.idle()
        return picker to started.intent
    }

    private fun tap(app: App, picker: ThemePickerActivity, type: String) {
        // The first node of the given type is touched at its centre; the tests use RTheme, RPack,
        // LPack, select and back.
        val node = picker.grid.nodeList.first { it.type == type }
        app.touch(picker.grid, node.centerX, node.centerY)
    }

    /** The picker's result goes back to the settings screen (which may recreate itself); returns the settings screen shown. */
    private fun pickerResult(app: App, settings: ActivityController<SettingsActivity>, picker: ThemePickerActivity, intent: Intent): SettingsActivity {
        // Tapping back is expected to finish the picker, leaving its result code and intent on the
        // shadow.
        assertTrue(picker.isFinishing)
        shadowOf(settings.get()).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        app.idle()
        // Read from the controller again: after a selection it holds a new settings instance, and
        // after plain browsing it holds the same one.
        return settings.get()
    }

    /**
     * Back on the settings screen (Android's onBackPressed ends in finish() for a screen above the main one;
     * Robolectric's shadow would skip the override): its result goes to the main screen, which restarts.
     */
    private fun backToMain(app: App, settings: SettingsActivity, intent: Intent) {
        settings.finish()
        app.idle()
        assertTrue(settings.isFinishing)
        // The order is restart, then result, then resume, as in Android, where onActivityResult
        // comes before onResume.
        app.controller.restart()
        shadowOf(app.activity).receiveResult(intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        app.controller.resume()
        app.idle()
    }

    private fun assertCalculatorIn(app: App, theme: String) {
        val res = app.activity.resources
        // Colour resources follow the pattern theme_name, so "light" reads light_background,
        // light_primary_text and so on.
        fun c(name: String) = color(res.getIdentifier("${theme}_$name", "color", app.activity.packageName))
        val background = app.activity.findViewById<FrameLayout>(R.id.main_activity_container).background as ColorDrawable
        assertEquals("background", c("background"), background.color)
        val keys = app.grids().flatMap { it.first.nodeList }
        assertEquals("digit key", c("primary_text"), keys.first { it.name == "seven" }.color)
        assertEquals("operator key", c("secondary_text"), keys.first { it.name == "plus" }.color)
        // A key press puts a number in the input, so that its paint colour can be checked.
        app.keys("one")
        val root = app.window.mContainers[app.window.mActiveContainerIndex]
        assertEquals("input text", c("primary_text"), (root.elements.last { it is NumberElement } as NumberElement).paint.color)
    }

    @Test
    fun choosingATheme_themesSettingsAndCalculator_andIsKeptAfterRestart() {
        val app = App()
        val (settings, toSettings) = openSettings(app)
        val (picker, toPicker) = openPicker(app, settings.get())
        val grid = picker.grid
        // A lambda, so each call reads the preview's current colour after a tap; the fourth shape
        // is the preview background.
        val previewBackground = { grid.shapeList[3].paint.color }
        assertEquals("Dark", grid.nodeList[1].name)
        assertEquals(color(R.color.dark_background), previewBackground())
        tap(app, picker, "RTheme")
        assertEquals(color(R.color.light_background), previewBackground())
        tap(app, picker, "RPack")
        assertEquals("Nature", grid.nodeList[0].name)
        assertEquals(picker.getString(R.string.buy_pack_text), grid.nodeList[7].name)
        // Nothing in this pack is owned, so Select neither selects the theme nor adds the pack.
        tap(app, picker, "select")
        assertEquals(picker.getString(R.string.buy_pack_text), grid.nodeList[7].name)
        assertFalse(picker.ownedPacks.contains("nature_theme_pack"))
        // Back to the first pack, whose next theme is Light; this theme can be selected.
        tap(app, picker, "LPack")
        tap(app, picker, "RTheme")
        tap(app, picker, "select")
        assertEquals("Selected", grid.nodeList[7].name)
        tap(app, picker, "back")
        val themed = pickerResult(app, settings, picker, toPicker)
        assertEquals("Light", PreferenceManager.getDefaultSharedPreferences(themed).getString("theme_name", ""))
        // The rebuilt settings screen already uses the light window background and status bar.
        assertEquals(color(R.color.light_background), (themed.window.decorView.background as ColorDrawable).color)
        assertEquals(color(R.color.light_status_bar), themed.window.statusBarColor)
        backToMain(app, themed, toSettings)
        assertCalculatorIn(app, "light")
        // A fresh App() reads the stored name, so the theme survives a new start.
        assertCalculatorIn(App(), "light")
    }

    @Test
    fun onlyOwnedPacksCanBeSelected() {
        // The stand-in is told the second pack is bought: its themes show Select and can be chosen.
        BillingClient.setOwnedForTest("nature_theme_pack")
        val app = App()
        val (settings, _) = openSettings(app)
        val (picker, toPicker) = openPicker(app, settings.get())
        tap(app, picker, "RPack")
        // With the pack owned, its first theme offers Select instead of the buy label.
        assertEquals("Select", picker.grid.nodeList[7].name)
        tap(app, picker, "select")
        assertEquals("Selected", picker.grid.nodeList[7].name)
        tap(app, picker, "back")
        val themed = pickerResult(app, settings, picker, toPicker)
        assertEquals("Ocean", PreferenceManager.getDefaultSharedPreferences(themed).getString("theme_name", ""))
        // Without the pack, its saved theme is not offered: the picker falls back to Basic / Dark.
        BillingClient.setOwnedForTest()
        val (again, toAgain) = openPicker(app, themed)
        assertEquals(listOf("Basic", "Dark"), again.grid.nodeList.take(2).map { it.name })
        // The preview shows Dark again, matching the fallback names.
        assertEquals(color(R.color.dark_background), again.grid.shapeList[3].paint.color)
        tap(app, again, "RPack")
        assertEquals(again.getString(R.string.buy_pack_text), again.grid.nodeList[7].name)
        tap(app, again, "back")
        val fallenBack = pickerResult(app, settings, again, toAgain)
        // Backing out without a selection stores the fallback Dark as the theme.
        assertEquals("Dark", PreferenceManager.getDefaultSharedPreferences(fallenBack).getString("theme_name", ""))
    }

    @Test
    fun onlyASelectedThemeIsReturnedAndStored() {
        val app = App()
        // Typing a digit first lets the end of the test check that the input survives the theme
        // change.
        app.keys("two")
        val (settings, toSettings) = openSettings(app)
        // Browsing without Select, then Back: the saved theme comes back unchanged.
        val (browsed, toBrowsed) = openPicker(app, settings.get())
        tap(app, browsed, "RTheme")
        tap(app, browsed, "back")
        val same = pickerResult(app, settings, browsed, toBrowsed)
        // 20001 is the result code for closing without a selection; the intent carries the saved
        // theme under the key named by theme_picker_saved_theme.
        assertEquals(20001, shadowOf(browsed).resultCode)
        assertEquals("Dark", shadowOf(browsed).resultIntent.getStringExtra(browsed.getString(R.string.theme_picker_saved_theme)))
        assertTrue(same === settings.get())
        // The fallback "Dark" also lets this pass when nothing has been stored yet.
        assertEquals("Dark", PreferenceManager.getDefaultSharedPreferences(same).getString("theme_name", "Dark"))
        // Selected: stored, the settings screen is rebuilt and tells the main screen, which keeps its input.
        val (picker, toPicker) = openPicker(app, same)
        tap(app, picker, "RTheme")
        tap(app, picker, "select")
        tap(app, picker, "back")
        val themed = pickerResult(app, settings, picker, toPicker)
        assertFalse(themed === same)
        val main = app.activity
        backToMain(app, themed, toSettings)
        // A selection makes settings return 101 to the main screen, which is rebuilt yet keeps
        // n(2).
        assertEquals(101, shadowOf(themed).resultCode)
        assertFalse(main === app.activity)
        assertEquals("n(2)", app.code)
    }

    @Test
    fun eachColourOfTheThemeGoesToItsPlaceInTheCalculator() {
        // Written before App() is built, so the first start already uses Forest.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("theme_name", "Forest").commit()
        val app = App()
        val page = app.node("seven").first
        assertEquals(color(R.color.forest_button_press_primary), page.primaryDrawnNodeColour)
        assertEquals(color(R.color.forest_accent), page.secondaryDrawnNodeColour)
        assertEquals(color(R.color.forest_tertiary_text), page.tertiaryDrawnNodeColour)
        assertEquals(color(R.color.forest_status_bar), app.activity.window.statusBarColor)
        // Pressing plus then equals gives an error, shown as a toast whose parts take the theme
        // colours.
        app.keys("plus", "equals")
        val toast = ShadowToast.getLatestToast().view!!
        assertEquals(color(R.color.forest_background), (toast.findViewById<View>(R.id.toast_root_error).background as ColorDrawable).color)
        assertEquals(color(R.color.forest_secondary_text), (toast.findViewById<View>(R.id.toast_stub_error).background as ColorDrawable).color)
        assertEquals(color(R.color.forest_primary_text), toast.findViewById<TextView>(R.id.toast_tv_error).currentTextColor)
    }
}
