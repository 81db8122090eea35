/*
 * Checks what `=` produces, through the App driver. Each test clears, types keys by name, presses
 * equals, then compares one of three things: the input window's save code, the stored answer
 * value, or the latest error toast. Format tests edit the shared preferences and pause and resume
 * the activity before calculating again. Restarts go through pause, stop and destroy and then a
 * fresh App, which shows that the angle mode and memory A survive.
 */
package com.soldelin.physicalc

import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 3 and 6: `=` shows the answer in the set format or an error; DEG/RAD, hyp, sto, A–F and ans. */
@RunWith(RobolectricTestRunner::class)
class CalculateTest {
    /** Trig answers are compared by value: the last digit of Math.sin may differ between machines. */
    private fun answer(app: App) = app.activity.ansValue.real.toDouble()

    /**
     * Null when no toast has been shown since the last reset, or when the latest toast has no
     * error text view.
     */
    private fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_tv_error)?.text?.toString()

    private fun names(app: App) = app.grids().flatMap { (grid, _) -> grid.nodeList.map { it.name } }

    /** Clears, enters [keys] (a "hold:" prefix holds the key for its second function), presses `=`. */
    private fun calc(app: App, vararg keys: String): String {
        // Resetting first makes toast() report only a toast raised by this calculation.
        ShadowToast.reset()
        app.tap("clear")
        // A one-second hold gives the key's second function; for example two, hold:times, one, 0
        // is 2 to the 10, asserted as n(1024).
        for (key in keys) if (key.startsWith("hold:")) app.tap(key.substring(5), 1) else app.tap(key)
        app.tap("equals")
        return app.code
    }

    @Test
    fun equalsShowsTheAnswerAsANewExpression() {
        val app = App()
        assertEquals("n(14)", calc(app, "two", "plus", "three", "times", "four"))
        // The history is one preference string of save codes joined by ';', so membership is
        // checked on the split list.
        val history = PreferenceManager.getDefaultSharedPreferences(app.activity).getString(app.activity.getString(R.string.saved_sum_codes), "")!!
        assertTrue("the sum goes into the history", "n(2)o(+)n(3)o(×)n(4)" in history.split(';'))
        assertEquals("n(0.33333)", calc(app, "one", "divide", "three"))
        assertEquals("n(1024)", calc(app, "two", "hold:times", "one", "0"))
        val big = "n(1.2346)I{i{n(10)}i{n(11)}}"
        // 123456789 × 1000 is 1.23456789 × 10^11, shown in the power structure with five
        // significant figures as 1.2346.
        assertEquals(big, calc(app, "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "times", "one", "0", "0", "0"))
        app.tap("equals")
        assertEquals("the answer is an expression that evaluates again", big, app.code)
        // The first sine runs in the default DEG mode, so sin 30 is 0.5; after DegRad the next one
        // works in radians.
        calc(app, "sin", "three", "0")
        assertEquals(0.5, answer(app), 1e-9)
        app.tap("DegRad")
        calc(app, "sin", "pi", "divide", "two")
        assertEquals(1.0, answer(app), 1e-9)
        assertEquals("n(2)K", calc(app, "sqrt", "minus", "four"))
    }

    @Test
    fun degRadHypStoAndMemoryKeys() {
        val app = App()
        assertTrue("DEG is the default", app.activity.degRad)
        app.tap("DegRad")
        // Stores 5 in memory A; the restarted app reads it back below, where A + 1 gives 6.
        app.keys("clear", "five", "sto", "mema")
        assertEquals("Result stored to A", toast())
        app.tap("hyp")
        // hyp swaps which trig keys the grids hold, so sinh replaces sin by key name.
        assertTrue("sinh" in names(app) && "sin" !in names(app))
        app.keys("sinh", "one", "equals")
        assertEquals(Math.sinh(1.0), answer(app), 1e-4)
        app.tap("hyp")
        assertTrue("sin" in names(app) && "sinh" !in names(app))
        app.controller.pause().stop().destroy()

        val again = App()
        assertFalse("RAD is kept across a restart", again.activity.degRad)
        calc(again, "sin", "pi", "divide", "two")
        assertEquals(1.0, answer(again), 1e-9)
        assertEquals("n(6)", calc(again, "mema", "plus", "one"))
        // ans holds the answer just calculated, 6, so ans × 2 is 12.
        assertEquals("n(12)", calc(again, "ans", "times", "two"))
    }

    @Test
    fun answerFormatFollowsSigFigsSciLimitStyleAndThrees() {
        val app = App()
        assertEquals("n(12345)", calc(app, "one", "two", "three", "four", "five"))
        assertEquals("o(−)n(3)", calc(app, "two", "minus", "five"))
        assertEquals("n(0)", calc(app, "one", "minus", "one"))
        assertEquals("n(2)o(−)n(5)K", calc(app, "two", "minus", "five", "i"))
        assertEquals("n(1.2000)I{i{n(10)}i{o(−)n(7)}}", calc(app, "one", "dot", "two", "sci_e", "minus", "seven"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app.activity)
        // After these settings the answers below have three significant figures and use the ᴇ
        // form.
        prefs.edit().putString("sig_figs", "3").putString("sci_power_limit", "3").putBoolean("sci_notation_type", false).apply()
        app.controller.pause().resume()
        assertEquals("n(0.333)", calc(app, "one", "divide", "three"))
        assertEquals("n(1.23)o(ᴇ)n(4)", calc(app, "one", "two", "three", "four", "five"))
        app.tap("equals")
        assertEquals("the ᴇ form evaluates again", "n(1.23)o(ᴇ)n(4)", app.code)
        // .001234 rounds to 1.23 × 10^−3 at three figures.
        assertEquals("n(1.23)o(ᴇ)o(−)n(3)", calc(app, "dot", "0", "0", "one", "two", "three", "four"))
        prefs.edit().putBoolean("pref_threes", true).apply()
        app.controller.pause().resume()
        // With pref_threes the exponent is a multiple of three: 12345 shows as 12.3 ᴇ 3 instead of
        // 1.23 ᴇ 4.
        assertEquals("n(12.3)o(ᴇ)n(3)", calc(app, "one", "two", "three", "four", "five"))
    }

    @Test
    fun syntaxErrorsKeepTheExpressionAndFlashTheFaultyPart() {
        val app = App()
        assertEquals("n(1)o(+)", calc(app, "one", "plus"))
        assertEquals("Syntax error", toast())
        // mErrorElements holds the save codes of the flashed parts; here it is the trailing
        // operator.
        assertTrue(app.window.mErrorElements.any { it.key == "o(+)" })
        assertEquals("o(−)", calc(app, "minus"))
        assertEquals("Syntax error", toast())
        assertTrue(app.window.mErrorElements.any { it.key == "o(−)" })
        // A number with two decimal points is also a syntax error.
        calc(app, "one", "dot", "two", "dot", "three")
        assertEquals("Syntax error", toast())
    }

    @Test
    fun mathsErrorsAtTheEdgesOfTheDomain() {
        val app = App()
        assertEquals("n(1)o(÷)n(0)", calc(app, "one", "divide", "0"))
        assertEquals("Maths error", toast())
        assertTrue(app.window.mErrorElements.any { it.key == "o(÷)" })
        // Each key list hits an edge: 0 with powminusone, tan 90 in degrees, 10 to the 400th, and
        // 1ᴇ400. Each must give a maths error with some element flagged.
        for (keys in listOf(arrayOf("0", "powminusone"), arrayOf("tan", "nine", "0"), arrayOf("one", "0", "hold:times", "four", "0", "0"), arrayOf("one", "sci_e", "four", "0", "0"))) {
            calc(app, *keys)
            assertEquals(keys.joinToString(" "), "Maths error", toast())
            assertTrue(keys.joinToString(" "), app.window.mErrorElements.isNotEmpty())
        }
        // mod of 1ᴇ200 stays in range; the 1e186 tolerance covers rounding at that magnitude.
        calc(app, "mod", "one", "sci_e", "two", "0", "0")
        assertEquals(1e200, answer(app), 1e186)
        // hyp is pressed inside the calculation so that sinh is on the grid. sinh 1000 is beyond
        // double range, and hyp is tapped again afterwards to bring back the plain keys.
        calc(app, "hyp", "sinh", "one", "0", "0", "0")
        assertEquals("sinh 1000", "Maths error", toast())
        app.tap("hyp")
        assertEquals("n(4)", calc(app, "two", "plus", "two"))
        // A failed = leaves the expression as typed, wherever the cursor stands
        app.keys("clear", "one", "divide", "0")
        // Two cursor moves mean the cursor no longer stands at the end when equals fails.
        app.window.moveCursor(false)
        app.window.moveCursor(false)
        app.tap("equals")
        assertEquals("n(1)o(÷)n(0)", app.code)
    }
}
