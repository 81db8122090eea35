/*
 * Tests the shake action through Robolectric's sensor shadow. A fake accelerometer is added to the
 * shadowed SensorManager, and move() sends it one reading, scaled from g to m/s², then lets the
 * app idle. The action and the sensitivity are written to default preferences before App() starts,
 * or between pause and resume, where the tests expect them to be read. Each test then checks the
 * input code: it is cleared, it is unchanged, or it holds n(...) groups that assertRandomNumbers
 * parses. Readings close together count as one shake, so the 1600 ms sleeps let the next strong
 * reading act again.
 */
package com.soldelin.physicalc

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class ShakeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    /**
     * Field initialisers run before each test body, so the sensor is already in the shadow's list
     * when any App() is built.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }

    private fun choose(key: String, value: String) = PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit()

    /** The input holds [count] numbers and each is a random number: 4 significant figures, from 0.0001 to 1. */
    private fun assertRandomNumbers(count: Int, code: String) {
        // For "n(1)o(+)n(2)" this yields 1 and 2; a group that is not a number yields null, which
        // the check below fails.
        val numbers = Regex("n\\(([^)]*)\\)").findAll(code).map { it.groupValues[1].toBigDecimalOrNull() }.toList()
        assertEquals(code, count, numbers.size)
        // Precision counts figures after trailing zeros are stripped: 0.5000 has 1 and passes,
        // while 0.12345 has 5 and fails.
        for (n in numbers) assertTrue(code, n != null && n >= BigDecimal("0.0001") && n <= BigDecimal.ONE && n.stripTrailingZeros().precision() <= 4)
    }

    /** The phone moves with an acceleration of (x, y, z) in g, as the accelerometer reports it. */
    private fun move(app: App, x: Float, y: Float = 0f, z: Float = 0f) {
        // SensorManager reports m/s², so 3 g becomes about 29.42.
        val values = floatArrayOf(x, y, z).map { it * SensorManager.GRAVITY_EARTH }.toFloatArray()
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).setTimestamp(System.nanoTime()).build())
        app.idle()
    }

    @Test
    fun withClearScreenAShakeClearsTheInputAndAGentleMoveDoesNot() {
        choose("shake_list_choice", "Clear screen")
        val app = App()
        app.keys("one", "plus", "two")
        // 1.2 g is under the default 2.5 g threshold, so the input stays; the 3 g reading after it
        // clears the input.
        move(app, 0f, 1.2f)
        assertEquals("n(1)o(+)n(2)", app.code)
        move(app, 0f, 3f)
        assertEquals("", app.code)
    }

    @Test
    fun withRandomNumberOneShakeInsertsOneNumberAndTheNextShakeAnother() {
        choose("shake_list_choice", "Random number")
        val app = App()
        // One shake is a burst of strong readings: it inserts a single number.
        repeat(5) { move(app, 3f, 1f); move(app, -3f, 1f) }
        assertRandomNumbers(1, app.code)
        Thread.sleep(1600)
        app.keys("plus")
        move(app, 3f)
        assertTrue(app.code, "o(+)" in app.code)
        assertRandomNumbers(2, app.code)
    }

    @Test
    fun theThresholdIsTheSensitivitySettingInGOfTheWholeAcceleration() {
        // Medium (2.5 g) by default: 2 g on two axes at once is 2.83 g, a shake.
        choose("shake_list_choice", "Clear screen")
        val app = App()
        app.keys("one")
        move(app, 2f, 0f, 2f)
        assertEquals("", app.code)
        // Low (3.0 g) set in Settings: read on return; 2.83 g is now too gentle, 3.2 g is not.
        app.controller.pause()
        choose("shake_sense_choice", "3.0F")
        app.controller.resume()
        app.keys("one")
        Thread.sleep(1600)
        move(app, 2f, 0f, 2f)
        assertEquals("n(1)", app.code)
        // Only the size of the acceleration counts, not its sign: 3.2 g exceeds the 3.0 g now set.
        move(app, 0f, 0f, -3.2f)
        assertEquals("", app.code)
    }

    @Test
    fun theDetectorListensOnlyWhileTheCalculatorIsInFrontAndActsAsSetOnReturn() {
        choose("shake_list_choice", "Clear screen")
        val app = App()
        // single() fails unless exactly one listener, the app's detector, is registered.
        val detector = sensors.listeners.single()
        assertTrue(sensors.hasListener(detector, accelerometer))
        app.controller.pause()
        assertFalse(sensors.hasListener(detector))
        choose("shake_list_choice", "Random number")
        app.controller.resume()
        assertTrue(sensors.hasListener(detector, accelerometer))
        move(app, 3f)
        assertRandomNumbers(1, app.code)
    }
}
