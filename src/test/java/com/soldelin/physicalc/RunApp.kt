/*
 * Runs the calculator under Robolectric as a JUnit test that main starts directly. It touches the
 * keys named in the "keys" system property and prints the active input container's copy code, the
 * save code, and the labels of keys that are either off the pager or on the page now shown.
 */
package com.soldelin.physicalc

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * Starts the app for a person, with Robolectric as its host: MainActivity as Android launches it,
 * then the keys named in -Dkeys (comma separated) touched in turn; prints the input window and the
 * keys of the page shown. Run with: mvn test-compile exec:exec@run-app -Dkeys=one,plus,two,equals
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val app = App()
        // With the property missing or empty, no key is touched and only the starting screen is
        // printed.
        val keys = System.getProperty("keys", "").split(',').filter { it.isNotBlank() }
        app.keys(*keys.toTypedArray())
        val window = app.window.mContainers[app.window.mActiveContainerIndex]
        println("Input window: " + window.printCopyCode(window, ""))
        println("Save code:    " + app.code)
        val page = app.pager.currentItem
        for ((grid, onPage) in app.grids()) {
            // Grids marked -1 are always printed, while pager grids are printed only for the
            // current page.
            if (onPage != -1 && onPage != page) continue
            // Keys with no label text are shown by their type instead.
            val labels = grid.nodeList.filter { it.isVisible }.map { it.primaryLabel.htmlString.ifEmpty { it.type } }
            println((if (onPage == -1) "Keys: " else "Page ${page + 1} of ${app.pager.adapter!!.count}: ") + labels.joinToString("  "))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.message) }
            // The exit code is 0 only when the run passed; any failure messages are printed first.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
