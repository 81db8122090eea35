/*
 * Drives SettingsActivity the way a person reaches it, through Menu and the Settings row, and
 * checks that each setting changes the calculator. SettingsScreen starts the activity from the
 * intent the tap requested, reads and taps preferences, and on close delivers the result to
 * MainActivity in lifecycle order. The tests cover rounding, scientific notation, shake, volume
 * navigation, key feedback and clearing history.
 */
package com.soldelin.physicalc

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.preference.Preference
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/**
 * The settings screen as a person reaches it from the calculator: Menu, then the Settings row.
 * [close] presses Back and hands the result to the calculator as Android does.
 */
internal class SettingsScreen(val app: App) {
    /**
     * Property initialisers and init blocks run in written order, so request is set before the
     * init block uses its intent.
     */
    private val request = app.run {
        tap("Menu")
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        // The Settings row is found by comparing each key's type with the menu_item_settings
        // string.
        val (grid, row) = keysIn(menu).first { it.second.type == activity.getString(R.string.menu_item_settings) }
        touch(grid, row.centerX, row.centerY)
        shadowOf(activity).nextStartedActivityForResult
    }
    val controller: ActivityController<SettingsActivity>

    init {
        // The calculator is paused before SettingsActivity is set up and stopped after it,
        // mirroring one activity covering another.
        app.controller.pause()
        controller = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup()
        app.controller.stop()
        app.idle()
    }

    val activity: SettingsActivity get() = controller.get()
    fun <T : Preference> pref(key: String): T =
        (activity.supportFragmentManager.fragments.first { it is SettingsFragment } as SettingsFragment).findPreference<T>(key)!!

    /** Taps the preference (a checkbox toggles, a plain one runs its action). */
    fun tap(key: String) { pref<Preference>(key).performClick(); app.idle() }

    /** Opens a list preference and taps the row labelled [entry]. */
    fun choose(key: String, entry: String) {
        tap(key)
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // first() fails if no row's text equals the entry.
        val row = (0 until list.count).first { list.adapter.getItem(it).toString() == entry }
        list.performItemClick(list.getChildAt(row), row, row.toLong())
        app.idle()
    }

    fun summary(key: String) = pref<Preference>(key).summary.toString()

    fun close() {
        // Back finishes SettingsActivity. Its result code and intent are then delivered to the
        // calculator between restart and resume, and the settings activity is destroyed last.
        activity.onBackPressedDispatcher.onBackPressed()
        controller.pause()
        app.controller.restart()
        shadowOf(app.activity).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        app.controller.resume()
        controller.stop().destroy()
        app.idle()
    }

    companion object {
        /** Keys ([ButtonGrid], node) of every grid under [root]. */
        fun keysIn(root: View): List<Pair<ButtonGrid, ButtonNode>> = when (root) {
            is ButtonGrid -> root.nodeList.map { root to it }
            is ViewGroup -> (0 until root.childCount).flatMap { keysIn(root.getChildAt(it)) }
            else -> emptyList()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun sigFigsSetInSettingsRoundTheNextAnswer() {
        val app = App()
        val settings = SettingsScreen(app)
        settings.choose("sig_figs", "3")
        assertEquals("3", settings.summary("sig_figs"))
        settings.close()
        app.keys("one", "divide", "three", "equals")
        // 1 ÷ 3 rounded to three significant figures gives 0.333.
        assertEquals("n(0.333)", app.code)
    }

    @Test
    fun scientificNotationLimitStyleAndThreesShapeTheAnswer() {
        val app = App()
        app.keys("two", "times", "five", "five", "five", "five", "five", "equals")
        // 2 × 55555 = 111110, written out in full under the default limit.
        assertEquals("n(111110)", app.code)
        val settings = SettingsScreen(app)
        settings.choose("sci_power_limit", "3")
        assertEquals("3", settings.summary("sci_power_limit"))
        settings.close()
        app.keys("two", "times", "five", "five", "five", "five", "five", "equals")
        // With a power limit of 3, the same answer becomes 1.1111 times 10 to the 5.
        assertEquals("n(1.1111)I{i{n(10)}i{n(5)}}", app.code)
        SettingsScreen(app).apply { tap("sci_notation_type"); tap("pref_threes"); close() }
        app.keys("two", "times", "five", "five", "five", "five", "five", "equals")
        // Switching to the powers-of-three style rewrites it as 111.11 with an exponent of 3.
        assertEquals("n(111.11)o(\u1D07)n(3)", app.code)
    }

    @Test
    fun shakeChoiceAndSensitivity() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        // A shake of 2 g: below the default (medium, 2.5 g), above "Very high" (1.5 g).
        fun shake() = shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
            .setValues(floatArrayOf(2f * SensorManager.GRAVITY_EARTH, 0f, 0f)).setTimestamp(1).build())
        val app = App()
        app.keys("one", "two")
        shake()
        // The shake is below the default sensitivity, so the expression stays as it is.
        assertEquals("n(12)", app.code)
        val settings = SettingsScreen(app)
        assertEquals("Medium", settings.summary("shake_sense_choice"))
        settings.choose("shake_list_choice", "Clear screen")
        settings.choose("shake_sense_choice", "Very high")
        assertEquals("Clear screen", settings.summary("shake_list_choice"))
        assertEquals("Very high", settings.summary("shake_sense_choice"))
        settings.close()
        shake()
        // Once Clear screen and Very high are set, the same shake empties the expression.
        assertEquals("", app.code)
    }

    @Test
    fun volumeKeysMoveTheCursorUnlessTurnedOffAndReverse() {
        val app = App()
        app.keys("one", "two", "three")
        fun press(key: Int) = app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        // After three digits the active node index is at the end of the number.
        val end = app.window.mActiveNodeIndex
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(end - 1, app.window.mActiveNodeIndex)
        SettingsScreen(app).apply { tap("volume_navigation_direction"); close() }
        press(KeyEvent.KEYCODE_VOLUME_DOWN)
        // Reversed, volume down moves right, back to the end.
        assertEquals(end, app.window.mActiveNodeIndex)
        val settings = SettingsScreen(app)
        settings.tap("volume_navigation")
        // Turning navigation off also disables the direction preference.
        assertFalse(settings.pref<Preference>("volume_navigation_direction").isEnabled)
        settings.close()
        press(KeyEvent.KEYCODE_VOLUME_UP)
        // Volume up now leaves the cursor where it was.
        assertEquals(end, app.window.mActiveNodeIndex)
    }

    @Test
    fun keyFeedbackCanBeTurnedOff() {
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        val app = App()
        app.tap("one")
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(app.node("one").first).lastHapticFeedbackPerformed())
        SettingsScreen(app).apply { tap("feedback_enabled"); close() }
        // A new App is started so that the calculator starts with the saved setting.
        val restarted = App()
        restarted.tap("two")
        // -1 means no haptic feedback was recorded on the "two" key.
        assertEquals(-1, shadowOf(restarted.node("two").first).lastHapticFeedbackPerformed())
    }

    @Test
    fun clearHistoryAsksFirst() {
        val app = App()
        app.keys("one", "plus", "two", "equals")
        // Reads the saved sums straight from the history dialog's list adapter.
        fun saved() = (app.activity.histView.mDialog.findViewById<ListView>(R.id.sumlist).adapter).let { a -> (0 until a.count).map { a.getItem(it) } }
        assertEquals(listOf("n(1)o(+)n(2)"), saved())
        val settings = SettingsScreen(app)
        settings.tap("clear_history")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.activity.getString(R.string.clear_history_confirmation), shadowOf(dialog).message.toString())
        // The negative button declines, so the history entry is kept.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        app.idle()
        settings.close()
        assertEquals(listOf("n(1)o(+)n(2)"), saved())
    }
}
