/*
 * Covers editing: delete, clear, undo and redo, and whether the input and its undo states outlive
 * a restart or a settings round trip. restart tears the activity down through pause, stop and
 * destroy and builds a new App. Whatever the new one shows must therefore have been saved and
 * restored. The last test writes the saved input preference directly and checks that it loads back
 * unchanged.
 */
package com.soldelin.physicalc

import android.content.Intent
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditTest {
    /** Leaves the app as Android does when the user switches away, and starts it again. */
    private fun restart(app: App): App {
        app.controller.pause().stop().destroy()
        return App()
    }

    @Test
    fun deleteClearUndoRedoAndRestart() {
        val app = App()
        app.keys("one", "two", "plus", "three", "del")
        assertEquals("n(12)o(+)", app.code)
        app.keys("clear")
        assertEquals("", app.code)
        // clear is an undoable step, so the first undo brings back the input from before clear.
        app.keys("undo")
        assertEquals("n(12)o(+)", app.code)
        app.keys("undo")
        assertEquals("n(12)o(+)n(3)", app.code)
        // Redo goes forward one step, to the state after del.
        app.keys("redo")
        assertEquals("n(12)o(+)", app.code)
        // The new activity shows the state reached by redo.
        assertEquals("n(12)o(+)", restart(app).code)
    }

    @Test
    fun deleteTakesWhatIsBeforeTheCursor() {
        val app = App()
        app.keys("one", "two", "three")
        // One move puts the cursor between 2 and 3, so del removes the 2.
        app.window.moveCursor(false)
        app.keys("del")
        assertEquals("n(13)", app.code)
        // Another move reaches the start, where del has nothing before it.
        app.window.moveCursor(false)
        app.keys("del")
        assertEquals("n(13)", app.code)
        // At the start of an empty pad the structure holding it goes
        app.keys("clear")
        app.tap("divide", 2)
        app.keys("del")
        assertEquals("", app.code)
        app.keys("seven", "sqrt", "del")
        assertEquals("n(7)", app.code)
        // Deleting the operator between two numbers leaves one number
        app.keys("plus", "four")
        // The cursor now sits after the +, so del removes it and the 7 and 4 merge into 74.
        app.window.moveCursor(false)
        app.keys("del")
        assertEquals("n(74)", app.code)
    }

    @Test
    fun undoRestoresInputAndCursorAlsoAfterASettingsRoundTrip() {
        val app = App()
        app.keys("one", "two", "plus", "three")
        app.window.moveCursor(false)
        // The 4 typed before 3 is undone, then 5 goes in, giving 53.
        app.keys("four", "undo", "five")
        assertEquals("n(12)o(+)n(53)", app.code)
        // Typing 5 after the undo leaves nothing to redo.
        app.keys("redo")
        assertEquals("n(12)o(+)n(53)", app.code)

        // A theme change in the settings recreates the screen with its input and undo states
        val before = app.activity
        before.startActivityForResult(Intent(before, SettingsActivity::class.java), 100)
        // Returns result 101 for request 100; the check below shows the screen was recreated.
        shadowOf(before).receiveResult(shadowOf(before).nextStartedActivityForResult.intent, 101, null)
        app.idle(1)
        assertNotSame(before, app.activity)
        assertEquals("n(12)o(+)n(53)", app.code)
        app.keys("undo")
        assertEquals("n(12)o(+)n(3)", app.code)
        // The undo states carried over: two more undos step back through 12+ to 12.
        app.keys("undo", "undo")
        assertEquals("n(12)", app.code)
        app.keys("redo")
        assertEquals("n(12)o(+)", app.code)
    }

    @Test
    fun everyStructureSurvivesLeavingTheApp() {
        // The code is written to the saved input preference before the activity starts, so it
        // becomes the start input.
        val code = "F{f{s{n(2)}}f{I{i{n(3)}i{o(−)n(2)}}}}b{M{o(−)n(3)}o(+)∗{&{Kn(2)}}}p(sin){m(π)}o(×)" +
            "c(299792458,c)n(2.5)o(ᴇ)n(5)m(ans)o(÷)m(A)"
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        prefs.edit().putString(RuntimeEnvironment.getApplication().getString(R.string.persistent_input_code), code).apply()
        val app = App()
        assertEquals(code, app.code)
        app.keys("one")
        // After typing one and restarting, the seeded code was both loaded and saved again with
        // the new digit.
        assertEquals(code + "n(1)", restart(app).code)
    }
}
