/*
 * Exercises the constants page and the constant builder popup. A tap on a constant inserts it, a
 * short hold shows its name and units, and a three-second hold opens the builder to edit or delete
 * it. Builder keys sit either in the keyboard popup or in the builder window's back/next grid, so
 * press searches both. The four fields (name, symbol, units, value) are read back with
 * getEnteredText. The builder's visibility and step, together with the activity's constants list,
 * show whether a commit happened. The last test drives ConstantsDatabase directly to check that
 * ids follow list position.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConstantsTest {
    /**
     * Depth-first like App.grids but with no page tags, since popup content is not inside the
     * pager.
     */
    private fun gridsIn(root: View, out: MutableList<ButtonGrid> = ArrayList()): List<ButtonGrid> {
        if (root is ButtonGrid) out.add(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) gridsIn(root.getChildAt(i), out)
        return out
    }

    private fun App.builder() = activity.builderEditTextHolder!!.builderWindow!!
    private fun App.fields() = (0..3).map { activity.builderEditTextHolder!!.getEnteredText(it) }

    /** Taps the builder's text box, which opens the keyboard for the current field. */
    private fun App.openKeyboard() = activity.builderEditTextHolder!!.let { touch(it, it.width / 2f, it.height / 2f) }

    /** Touches keys of the open keyboard popup or of the builder's back/next grid, by key name. */
    private fun App.press(vararg names: String, hold: Long = 0) = names.forEach { name ->
        val holder = activity.builderEditTextHolder!!
        // The keyboard comes first, so a name present in both popups resolves to the keyboard key;
        // the keyboard is null until it is opened.
        val grids = listOfNotNull(holder.mKeyboard?.contentView, holder.builderWindow!!.contentView).flatMap { gridsIn(it) }
        // A ShiftableKey is matched by keyName, any other key by name or type.
        val (grid, node) = grids.firstNotNullOfOrNull { grid ->
            grid.nodeList.firstOrNull { (it as? ShiftableKey)?.keyName == name || it.name == name || it.type == name }?.let { grid to it }
        } ?: throw AssertionError("no key $name in the builder")
        touch(grid, node.centerX, node.centerY, hold)
    }

    @Test
    fun constantsPageInsertsAndBuilderAddsEditsAndDeletes() {
        val app = App()
        app.keys("Speed of light", "equals")
        assertEquals(299792458.0, app.activity.ansValue.real.toDouble(), 0.0)
        // A two-second hold only shows the name-and-units toast.
        app.tap("Speed of light", 2)
        assertEquals("Speed of light [ms-1]", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text_const).text.toString())

        app.tap("AddConstant")
        assertTrue(app.builder().isShowing)
        app.openKeyboard()
        // SHIFT before a letter types a capital, and done_kbd ends a field, so this enters the
        // name Test, the symbol T and the units m.
        app.press("SHIFT", "t_kbd", "e_kbd", "s_kbd", "t_kbd", "done_kbd", "SHIFT", "t_kbd", "done_kbd", "m_kbd", "done_kbd")
        // This enters 1.5 × 10^3, so Test × 2 below is 3000; BN on the last field commits and
        // closes the builder.
        app.press("1", ".", "5", "×10", "3", "BN")
        assertFalse(app.builder().isShowing)
        assertEquals("T", (app.node("Test").second as ConstantDisplay).dataSet.symbol)
        app.keys("clear", "Test", "times", "two", "equals")
        assertEquals("n(3000)", app.code)
        // Held until its name shows, then lifted: nothing goes in and the builder stays shut
        app.keys("clear")
        // One second shows the toast but falls short of the three-second hold that opens the
        // builder.
        app.tap("Test", 1)
        assertEquals("Test [m]", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text_const).text.toString())
        assertEquals("", app.code)
        assertFalse(app.builder().isShowing)

        app.controller.pause().stop().destroy()
        val again = App()
        // After a restart the builder is filled from storage, and the value keeps its exponent as
        // markup.
        again.tap("Test", 3)
        assertTrue(again.builder().isShowing)
        assertEquals(listOf("Test", "T", "m", "1.5×10<sup><small>3</small></sup>"), again.fields())
        // Three nexts reach the value field; five deletes empty it before 2 is typed, so the new
        // value is 2.
        again.press("BN", "BN", "BN")
        again.openKeyboard()
        again.press("DEL", "DEL", "DEL", "DEL", "DEL", "2", "BN")
        assertEquals(2.0, (again.node("Test").second as ConstantDisplay).dataSet.value, 0.0)

        again.tap("Test", 3)
        // Holding BB for three seconds deletes the constant: the builder closes, the list is
        // empty, and no grid keeps a Test key.
        again.press("BB", hold = 3)
        assertFalse(again.builder().isShowing)
        assertTrue(again.activity.constants.isEmpty())
        assertTrue(again.grids().none { (grid, _) -> grid.nodeList.any { it.name == "Test" } })
    }

    @Test
    fun builderChecksEachFieldAndCommitsOnlyWhenAllAreValid() {
        val app = App()
        app.tap("AddConstant")
        app.openKeyboard()
        // No name. The symbol takes four characters at most, a subscript counting as one, and
        // delete takes off a whole subscript character.
        app.press("done_kbd", "m_kbd", "sub_kbd", "e_kbd", "x_kbd", "y_kbd", "z_kbd", "DEL")
        app.press("done_kbd", "sub_kbd", "k_kbd", "g_kbd", "done_kbd")
        // ×10 goes in once; digits after it form the exponent, and delete takes off its last one.
        app.press("1", "×10", "×10", "−", "3", "DEL", "2")
        // The symbol is m with e and x as subscripts: y filled the fourth place, z was refused,
        // and DEL removed y. The value reads 1 × 10^−2 because the second ×10 was ignored.
        assertEquals(listOf("", "m<sub><small>e</small></sub><sub><small>x</small></sub>", "kg", "1×10<sup><small>−2</small></sup>"), app.fields())
        // BN on the value field tries to commit, but the empty name stops it and the builder stays
        // on step 3.
        app.press("BN")
        assertTrue("an empty name keeps next from committing", app.builder().isShowing)
        assertEquals(3, app.builder().step)
        assertTrue(app.activity.constants.isEmpty())

        // Three backs reach the name field, n is typed, and four nexts walk to the end and commit.
        app.press("BB", "BB", "BB", "n_kbd", "BN", "BN", "BN", "BN")
        assertFalse(app.builder().isShowing)
        val saved = app.activity.constants.single()
        assertEquals(listOf("n", "m<sub><small>e</small></sub><sub><small>x</small></sub>", "kg"), listOf(saved.name, saved.symbol, saved.units))
        // 1 × 10^−2 is stored as 0.01.
        assertEquals(0.01, saved.value, 1e-17)
    }

    @Test
    fun builderHintSettlesCentredOnEachStep() {
        val app = App()
        app.tap("AddConstant")
        val hintView = app.builder().contentView.findViewById<BuilderTextView>(R.id.builder_textview)
        for (step in 1..3) {
            app.press("BN")
            // Two seconds let the hint settle before it is drawn.
            app.idle(2)
            val drawn = HashMap<String, Float>()
            // This canvas only records each drawn text's x, so the hint's position can be read
            // without rendering.
            hintView.draw(object : Canvas() {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn[text] = x }
            })
            // After settling, exactly one text lies within the view's width.
            val (hint, x) = drawn.entries.single { it.value >= 0 && it.value < hintView.width }
            // Centred means x equals (width − text width) / 2; for example, width 300 and text 100
            // give x 100, within one pixel.
            assertEquals(hint, (hintView.width - hintView.paint.measureText(hint)) / 2, x, 1f)
        }
    }

    @Test
    fun builderTicksStopAtTheLastStepWhenItIsAskedForTwiceInOneSweep() {
        val app = App()
        app.tap("AddConstant")
        app.press("BN", "BN")
        val ticks = app.builder().contentView.findViewById<ProgressTicks>(R.id.builder_progress)
        // Two animate calls in one sweep must leave the ticks at step 3, not past it.
        ticks.animate(false)
        ticks.animate(false)
        app.idle(1)
        assertEquals(3, ticks.currentPos)
    }

    @Test
    fun databaseFindsConstantsByListPosition() {
        val db = ConstantsDatabase(RuntimeEnvironment.getApplication())
        for ((i, name) in listOf("a", "b", "c").withIndex()) db.insertConstant(name, name, "m", i + 1.0, "${i + 1}", "")
        // Ids are 0, 1, 2 for three inserts: list positions.
        assertEquals(listOf(0, 1, 2), db.allConstants.map { it.id })
        db.updateConstant(1, "b", "b", "m", 7.0, "7", "")
        // Once position 0 is deleted, c moves to position 1, so the second update changes c and
        // the ids stay 0 and 1.
        db.deleteConstant(0)
        db.updateConstant(1, "c", "c", "m", 9.0, "9", "")
        assertEquals(listOf("b" to 7.0, "c" to 9.0), db.allConstants.map { it.name to it.value })
        assertEquals(listOf(0, 1), db.allConstants.map { it.id })
    }
}
