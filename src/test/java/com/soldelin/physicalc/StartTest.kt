/*
 * Checks that a fresh main screen follows the default layout string: one pager page per '|' part,
 * opening on the second page, and every key named in the third comma field of that page's ';'
 * entries is present in some grid, along with a constants page.
 */
package com.soldelin.physicalc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainScreenOpensWithTheDefaultLayout() {
        val app = App()
        val pages = app.activity.getString(R.string.default_button_layout_contents).split('|')
        assertEquals(pages.size, app.pager.adapter!!.count)
        assertEquals(1, app.pager.currentItem)
        assertTrue(app.window.isShown)
        val names = app.grids().flatMap { (grid, _) -> grid.nodeList.map { it.name } }
        for (key in pages[1].split(';').map { it.split(',')[2] }) assertTrue(key, key in names)
        assertTrue("constants page", app.grids().any { (grid, _) -> grid.nodeList.any { it is ConstantDisplay } })
    }
}
