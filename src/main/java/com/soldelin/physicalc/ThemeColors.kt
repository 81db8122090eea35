package com.soldelin.physicalc

/**
 * The colours of one theme, read from its `<theme>_…` colour resources by getColoursForTheme
 * (DisplayUtils.kt), in that order: background, primary text, fade text, secondary text, tertiary
 * text, accent, error, pager highlight, pager active, pager inactive, popup background, button
 * press, disabled, edit bar background, edit bar text, status bar, empty pad.
 */
data class ThemeColors(
    val backgroundColor: Int,
    val textColor: Int,
    val primaryColor: Int,
    val lightColor: Int,
    val tertiaryColor: Int,
    val accentColor: Int,
    val gridColor: Int,
    val tickColor: Int,
    val activeTickColor: Int,
    val menuColor: Int,
    val menuBgColor: Int,
    val secondaryColor: Int,
    val highlightColor: Int,
    val editbarColor: Int,
    val ccpColor: Int,
    val statusBarColor: Int,
    val shadeColor: Int
)
