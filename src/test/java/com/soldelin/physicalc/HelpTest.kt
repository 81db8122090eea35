/*
 * Opens Help from the calculator's menu and checks the help screen. The toolbar is titled Help,
 * and the web view loads the bundled basic help page. That page names each main topic, and the
 * toolbar shows an up button whose parent is MainActivity. The help activity is built from the
 * intent the menu tap started.
 */
package com.soldelin.physicalc

import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @Test
    fun helpOpensThePageWithItsToolbarAndAnUpArrowToTheCalculator() {
        val app = App()
        app.tap("Menu")
        tapMenuRow(app, "Help")
        val help = Robolectric.buildActivity(HelpActivity::class.java, shadowOf(app.activity).nextStartedActivity).setup().get()
        val toolbar = help.findViewById<Toolbar>(R.id.help_toolbar)
        assertEquals("the toolbar is the action bar, titled", "Help", toolbar.title.toString())
        val url = shadowOf(help.findViewById<WebView>(R.id.help_webview)).lastLoadedUrl
        assertEquals("file:///android_asset/Help/help_basic.html", url)
        // The page text is read from the assets at the same path the URL names.
        val page = help.assets.open(url.removePrefix("file:///android_asset/")).bufferedReader().readText()
        for (topic in listOf("keys", "Calculating", "Memories", "History", "Constants", "Settings")) assertTrue(topic, topic in page)
        // The up arrow is shown and leads to the calculator (the manifest's parent).
        assertTrue((0 until toolbar.childCount).any { toolbar.getChildAt(it) is ImageButton && toolbar.getChildAt(it).isShown })
        assertEquals(MainActivity::class.java.name, help.supportParentActivityIntent!!.component!!.className)
    }
}
