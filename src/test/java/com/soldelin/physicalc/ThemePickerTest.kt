package com.soldelin.physicalc

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemePickerTest {
    @Test
    fun explore() {
        val app = App()
        app.tap("Menu")
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val list = popup.contentView.findViewById<ListView>(R.id.menu_list)
        app.idle()
        val row = (0 until list.childCount).map { list.getChildAt(it).findViewById<ButtonGrid>(R.id.menu_item_tv) }.first { g -> g.nodeList.any { it.name == "Settings" } }
        val n = row.nodeList.first { it.name == "Settings" }
        app.touch(row, n.centerX, n.centerY)
        val toSettings = shadowOf(app.activity).nextStartedActivityForResult
        println("settings intent " + toSettings.intent + " " + toSettings.requestCode)
        val settingsC = Robolectric.buildActivity(SettingsActivity::class.java, toSettings.intent).setup()
        app.idle()
        val settings = settingsC.get()
        val rv = settings.findViewById<RecyclerView>(R.id.recycler_view)
        println("rv " + rv + " children " + rv?.childCount)
        fun texts(v: View, out: MutableList<Pair<View, String>>) {
            if (v is TextView) out.add(v to v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        }
        val all = ArrayList<Pair<View, String>>()
        texts(settings.window.decorView, all)
        println(all.map { it.second })
        val themeRow = (0 until rv.childCount).map { rv.getChildAt(it) }.first { r -> val o = ArrayList<Pair<View, String>>(); texts(r, o); o.any { it.second == "Theme" } }
        themeRow.performClick()
        app.idle()
        val toPicker = shadowOf(settings).nextStartedActivityForResult
        println("picker intent " + toPicker.intent + " " + toPicker.requestCode)
        val pickerC = Robolectric.buildActivity(ThemePickerActivity::class.java, toPicker.intent).setup()
        app.idle()
        val picker = pickerC.get()
        val grid = picker.grid
        println("grid " + grid.width + "x" + grid.height)
        println(grid.nodeList.map { it.type + "/" + it.name + "@" + it.centerX + "," + it.centerY + " v=" + it.isVisible })
        fun tap(type: String) { val nd = grid.nodeList.first { it.type == type }; app.touch(grid, nd.centerX, nd.centerY) }
        fun preview() = grid.shapeList[3].paint.color.toString(16) + " " + grid.nodeList[9].color.toString(16)
        println("preview " + preview())
        tap("RTheme")
        println("after RTheme: " + grid.nodeList[1].name + " preview " + preview() + " select " + grid.nodeList[7].name + " " + grid.nodeList[7].isVisible)
        tap("RPack")
        println("after RPack: " + grid.nodeList[0].name + "/" + grid.nodeList[1].name + " preview " + preview() + " select " + grid.nodeList[7].name + " " + grid.nodeList[7].isVisible)
        tap("select")
        println("after buy: " + picker.ownedPacks + " select " + grid.nodeList[7].name)
        tap("LPack")
        println("after LPack: " + grid.nodeList[0].name + "/" + grid.nodeList[1].name + " select " + grid.nodeList[7].name + " " + grid.nodeList[7].isVisible)
        tap("RTheme")
        tap("select")
        println("after select: " + grid.nodeList[1].name + " select " + grid.nodeList[7].name + " " + grid.nodeList[7].isVisible)
        tap("back")
        println("finishing " + picker.isFinishing + " rc " + shadowOf(picker).resultCode + " " + shadowOf(picker).resultIntent?.extras?.keySet()?.map { it + "=" + shadowOf(picker).resultIntent.extras!!.get(it) })
        shadowOf(settings).receiveResult(toPicker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        app.idle()
        val s2 = settingsC.get()
        println("settings same " + (s2 === settings) + " pref " + androidx.preference.PreferenceManager.getDefaultSharedPreferences(settings).getString("theme_name", "?") + " text " + s2.textColor.toString(16) + " status " + s2.window.statusBarColor.toString(16))
        s2.onBackPressed()
        app.idle()
        println("settings finishing " + s2.isFinishing + " rc " + shadowOf(s2).resultCode)
        shadowOf(app.activity).receiveResult(toSettings.intent, shadowOf(s2).resultCode, shadowOf(s2).resultIntent)
        app.idle()
        val m = app.activity
        println("main bg " + m.backgroundColor.toString(16) + " text " + m.textColor.toString(16))
        val light = ContextCompat.getColor(m, R.color.light_background)
        println("light bg " + light.toString(16))
        app.keys("one")
        println("code " + app.code)
        val root = app.window.mContainers[app.window.mActiveContainerIndex]
        println("elem colour " + root.elements.map { (it as? NumberElement)?.paint?.color?.toString(16) })
        println("keys " + app.grids().flatMap { (g, _) -> g.nodeList.take(3).map { it.name + ":" + it.color.toString(16) } })
        BillingClient.setOwnedForTest()
    }
}
