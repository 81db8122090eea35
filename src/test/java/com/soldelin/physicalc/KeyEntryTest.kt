/*
 * Robolectric tests that drive the calculator through its own keys, touches on the input window
 * and the volume keys, and check the save code in app.code after each step. The code nests
 * structures as letter{...} and leaves as letter(text), so the asserts show where each key landed.
 * tapWindowAt turns a cursor position from window.nodeList into a touch point, and
 * assertAllInWindow checks that every cursor position stays inside the window's height.
 */
package com.soldelin.physicalc

import android.view.KeyEvent
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyEntryTest {
    /** Touches the input window where cursor position [index] is drawn (the window centres the expression's height). */
    private fun tapWindowAt(app: App, index: Int) {
        val node = app.window.nodeList[index]
        val tb = app.window.mContainers[0].topBottom
        // The container's topBottom is taken as a vertical range only when x is below y, and its
        // midpoint is then used. For example, x 10 and y 50 give a centre of 30, so a node at y 30
        // is touched at exactly half the window height. Otherwise the window's own middle is used.
        val centre = if (tb.x < tb.y) (tb.x + tb.y) / 2 else app.window.height / 2f
        // Moves the node's y so that the expression's centre lands on the window's middle, which
        // matches the centring described above.
        app.touch(app.window, node.x, app.window.height / 2f + node.y - centre)
    }

    private fun assertAllInWindow(app: App) {
        // The message gives the y of the first cursor position that falls outside 0 to the window
        // height.
        for (node in app.window.nodeList) assertTrue("cursor position at ${node.y}", node.y in 0f..app.window.height.toFloat())
    }

    /**
     * Returns the Boolean from dispatchKeyEvent, so a test can assert that a key went unhandled.
     */
    private fun volume(app: App, keyCode: Int) = app.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    @Test
    fun keysBuildTheExpressionAtTheCursor() {
        val app = App()
        app.keys("one", "two", "plus", "three")
        assertEquals("n(12)o(+)n(3)", app.code)
        // Position 1 lies after the first digit, so "five" goes between 1 and 2 and the number
        // becomes 152.
        tapWindowAt(app, 1)
        app.keys("five")
        assertEquals("n(152)o(+)n(3)", app.code)
        app.keys("clear")
        // The second argument is the hold time. A held divide after clear builds a fraction with
        // an empty first part, and the cursor waits there for 12.
        app.tap("divide", 2)
        app.keys("one", "two")
        assertEquals("F{f{n(12)}f{}}", app.code)
        app.keys("clear", "sqrt", "bracket", "mod", "sin", "i", "pi")
        assertEquals("s{b{M{p(sin){Km(π)}}}}", app.code)
    }

    @Test
    fun numbersJoinSplitAndAreTakenAsFirstPart() {
        val app = App()
        app.keys("one", "two", "three")
        tapWindowAt(app, 1)
        // Plus at position 1 splits 123 into 1 and 23. The cursor stays after the operator, so
        // "four" then joins the front of 23 to make 423.
        app.keys("plus")
        assertEquals("n(1)o(+)n(23)", app.code)
        app.keys("four")
        assertEquals("n(1)o(+)n(423)", app.code)
        app.keys("clear", "seven")
        // A held times after 7 takes that number as the first part of I{...}, and the next digit
        // goes into the second part.
        app.tap("times", 2)
        app.keys("two")
        assertEquals("I{i{n(7)}i{n(2)}}", app.code)
        app.keys("clear", "seven", "plus")
        app.tap("divide", 2)
        assertEquals("n(7)o(+)F{f{}f{}}", app.code)
        // Typed into the fraction's first part, powminusone makes a power whose second part is
        // n(-1), and "two" fills its first part.
        app.keys("powminusone", "two")
        assertEquals("n(7)o(+)F{f{I{i{n(2)}i{n(-1)}}}f{}}", app.code)
        // After an answer a digit starts afresh and an operator carries on with it
        app.keys("clear", "two", "equals", "three")
        assertEquals("n(3)", app.code)
        app.keys("equals", "minus")
        assertEquals("n(3)o(−)", app.code)
    }

    @Test
    fun heldKeysInsertTheirSecondFunction() {
        val app = App()
        // Picks the e glyph the same way the activity does, so the expected codes match either
        // setting.
        val e = if (app.activity.hasSpecialGlyph) "\u212F" else "e"
        // Each pair is a held key and the code expected after typing "three" and then holding that
        // key. The second functions either take the 3, as with divide, i and sqrt, or follow it.
        val held = listOf("divide" to "F{f{n(3)}f{}}", "i" to "∗{&{n(3)}}", "sin" to "n(3)p(asin){}", "sqrt" to "I{i{n(3)}i{n(2)}}",
            "log" to "n(3)I{i{n(10)}i{}}", "ln" to "n(3)I{i{m($e)}i{}}", "pi" to "n(3)m($e)", "seven" to "n(37)")
        for ((key, code) in held) {
            app.keys("clear", "three")
            app.tap(key, 2)
            // The key name is the assert message, so a failure names the held key.
            assertEquals(key, code, app.code)
        }
        app.keys("clear", "one", "two")
        // A plain "clear" empties the whole expression, but holding it removes only the digit
        // before the cursor, turning 12 into 1.
        app.tap("clear", 2)
        assertEquals("n(1)", app.code)
    }

    @Test
    fun structuresInsideStructuresAreLaidOutInTheWindow() {
        val app = App()
        app.tap("divide", 2)
        app.keys("sin", "one")
        // Moves to the first cursor position whose status is -100. Here that is the fraction's
        // second part, where the bracket and 2 then go.
        tapWindowAt(app, app.window.nodeList.indexOfFirst { it.status == -100 })
        app.keys("bracket", "two")
        assertEquals("F{f{p(sin){n(1)}}f{b{n(2)}}}", app.code)
        assertAllInWindow(app)
        // The last position is after the whole fraction, so the held times takes all of it as its
        // first part.
        tapWindowAt(app, app.window.nodeList.size - 1)
        app.tap("times", 2)
        app.keys("three")
        assertEquals("I{i{F{f{p(sin){n(1)}}f{b{n(2)}}}}i{n(3)}}", app.code)
        assertAllInWindow(app)
    }

    @Test
    fun cursorFollowsTouchesAndVolumeKeysAsSet() {
        val app = App()
        app.tap("divide", 2)
        app.keys("one", "two")
        tapWindowAt(app, app.window.nodeList.indexOfFirst { it.status == -100 })
        app.keys("three")
        assertEquals("F{f{n(12)}f{n(3)}}", app.code)
        tapWindowAt(app, 0)
        app.keys("four")
        assertEquals("n(4)F{f{n(12)}f{n(3)}}", app.code)

        app.keys("clear", "one", "two", "three")
        // Volume down moves the cursor one position left. With 123 it ends up between 2 and 3, so
        // "four" gives 1243.
        volume(app, KeyEvent.KEYCODE_VOLUME_DOWN)
        app.keys("four")
        assertEquals("n(1243)", app.code)
        volume(app, KeyEvent.KEYCODE_VOLUME_DOWN)
        // Down and then up cancel each other, leaving the cursor after 4, so "five" gives 12453.
        volume(app, KeyEvent.KEYCODE_VOLUME_UP)
        app.keys("five")
        assertEquals("n(12453)", app.code)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app.activity)
        // With the direction reversed, volume up moves left instead. From after 5 the cursor goes
        // between 4 and 5, so "six" gives 124653.
        prefs.edit().putBoolean("volume_navigation_direction", true).apply()
        volume(app, KeyEvent.KEYCODE_VOLUME_UP)
        app.keys("six")
        assertEquals("n(124653)", app.code)
        prefs.edit().putBoolean("volume_navigation", false).apply()
        // With navigation off the key is not handled, and the cursor stays after 6, where "seven"
        // lands.
        assertFalse(volume(app, KeyEvent.KEYCODE_VOLUME_UP))
        app.keys("seven")
        assertEquals("n(1246753)", app.code)
    }
}
