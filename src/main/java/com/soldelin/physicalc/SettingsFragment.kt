/*
 * Builds the settings screen from an XML resource and keeps each preference's summary text in step
 * with its stored value. onCreatePreferences fills the layout list from two built-in layouts plus
 * those in CustomLayoutDatabase, sets the first summaries and wires a confirmation dialog for
 * clearing history. While the fragment is resumed it listens for shared-preference changes and
 * refreshes the matching summary; a layout change also raises a flag under the needs_regrid_flow
 * key. Custom layout preferences open their own dialog fragment, and the theme entry hands off to
 * the host SettingsActivity's theme picker.
 */
package com.soldelin.physicalc

import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

class SettingsFragment : PreferenceFragmentCompat(),
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Unregistering here pairs with the registration in onResume, so change callbacks reach this
     * fragment only while it is resumed.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences!!
                .unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences!!
                .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())

        // The resource must be loaded first, because the lazy preference fields below look their
        // keys up in it and would throw on the null check otherwise.
        setPreferencesFromResource(R.xml.pref_general, rootKey)
        populateLayoutOptions()
        // The direction option starts with the same enabled state as volume navigation itself.
        volumeDirPref.isEnabled = volumeNavPref.isEnabled
        shakeListChoicePref.summary = prefs.getString("shake_list_choice","")
        // Sensitivity is stored as text such as "2.5F", which shows as "Medium"; any other stored
        // value leaves the summary as it is.
        when(prefs.getString("shake_sense_choice","")) {
            "3.0F" -> shakeListSensePref.summary = "Low"
            "2.5F" -> shakeListSensePref.summary = "Medium"
            "2.0F" -> shakeListSensePref.summary = "High"
            "1.5F" -> shakeListSensePref.summary = "Very high"
        }
        sigFigPref.summary = prefs.getString("sig_figs","")
        sciPowerLimitPref.summary = prefs.getString("sci_power_limit","")
        themePref.summary = prefs.getString("theme_name","Dark")
        // The layout id is stored as text: "-2" (also the fallback) is Default, "-1" is Compact,
        // and any other id is looked up by name in the database; toInt throws if the text is not
        // an integer.
        val layoutID = prefs.getString("layout", "-2")!!.toInt()
        layoutPref.summary = when (layoutID) {
            -2 -> "Default"
            -1 -> "Compact"
            else -> {
                CustomLayoutDatabase(requireContext()).getLayout(layoutID).name
            }
        }

        // The listener returns true, so the click counts as handled.
        clearHistPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Ask for confirmation before clearing the saved history.
            val builder = AlertDialog.Builder(context)
                    .setMessage(resources.getString(R.string.clear_history_confirmation))
                    .setCancelable(true)
                    .setPositiveButton("Yes") { _, _ -> clearSavedSumCodes() }
                    .setNegativeButton("No", ClearHistoryCancelListener)
            val dialog = builder.create()
            dialog.show()

            // Return true to indicate that the click event has been consumed.
            true
        }
    }

    /**
     * Custom layout preferences get their own dialog, built from the preference key, with this
     * fragment set as its target; every other type falls back to the base class.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is CustomLayoutPreference) {
            val dialogFragment = CustomLayoutDialogFragment.newInstance(preference.getKey())
            dialogFragment.setTargetFragment(this, 0)
            val fm = parentFragmentManager
            dialogFragment.show(fm, "androidx.preference.PreferenceFragmentCompat")
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    /**
     * A tap on the theme entry is consumed here and opens the picker through the host activity,
     * which must be a SettingsActivity or the cast throws.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference?.key) {
            "theme_name" -> {
                (context as SettingsActivity).openThemePicker()
                return true
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    /**
     * Each lookup is lazy, so it resolves only after setPreferencesFromResource has loaded the
     * screen; reading one earlier fails the null check.
     */
    private val clearHistPref by lazy { findPreference<Preference>("clear_history")!! }
    private val sigFigPref by lazy {findPreference<Preference>("sig_figs")!!}
    private val volumeNavPref by lazy {findPreference<Preference>("volume_navigation")!!}
    private val volumeDirPref by lazy {findPreference<Preference>("volume_navigation_direction")!!}
    private val themePref by lazy {findPreference<Preference>("theme_name")!!}
    private val layoutPref by lazy {findPreference<ListPreference>("layout")!!}
    private val shakeListChoicePref by lazy {findPreference<Preference>("shake_list_choice")!!}
    private val shakeListSensePref by lazy {findPreference<Preference>("shake_sense_choice")!!}
    private val sciPowerLimitPref by lazy {findPreference<ListPreference>("sci_power_limit")!!}

    /**
     * Only the keys listed below update anything; changes to all other keys are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {

            "layout" -> {
                // Uses the same id-to-name mapping as onCreatePreferences, so the summary matches
                // the newly chosen layout.
                layoutPref.summary = when (val id = sharedPreferences.getString(key, "-2")!!.toInt()) {
                    -2 -> "Default"
                    -1 -> "Compact"
                    else -> CustomLayoutDatabase(requireContext()).getLayout(id).name
                }
                // Changing the layout also stores true under the needs_regrid_flow key.
                PreferenceManager.getDefaultSharedPreferences(requireContext())
                        .edit()
                        .putBoolean(getString(R.string.needs_regrid_flow), true)
                        .apply()
            }

            "sig_figs" -> sigFigPref.summary = sharedPreferences.getString(key, "")

            "shake_list_choice" -> shakeListChoicePref.summary = sharedPreferences.getString(key, "")

            "shake_sense_choice" -> {
                // Same mapping as at startup, written in reverse order; an unrecognised value
                // leaves the old summary in place.
                when(sharedPreferences.getString(key, "")) {
                    "1.5F" -> shakeListSensePref.summary =  "Very high"
                    "2.0F" -> shakeListSensePref.summary =  "High"
                    "2.5F" -> shakeListSensePref.summary =  "Medium"
                    "3.0F" -> shakeListSensePref.summary =  "Low"
                }
            }

            "sci_power_limit" -> sciPowerLimitPref.summary = sharedPreferences.getString(key, "")


        }
    }

    /**
     * History is cleared by storing an empty string under the saved_sum_codes key; apply writes
     * asynchronously.
     */
    private fun clearSavedSumCodes() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val editor = prefs.edit()
        editor.putString(getString(R.string.saved_sum_codes), "" )
        editor.apply()
    }

    /**
     * Entries list the built-in Default (id -2) and Compact (id -1) first, then the database
     * layouts in the order returned. For example, one custom layout with id 5 named "Mine" gives
     * the values "-2", "-1", "5".
     */
    fun populateLayoutOptions() {
        val layouts = CustomLayoutDatabase(requireContext()).allLayouts
        val defaultName: String = resources.getString(R.string.default_button_layout_name)
        val defaultContents: String = resources.getString(R.string.default_button_layout_contents)
        val compactName = resources.getString(R.string.compact_button_layout_name)
        val compactContents = resources.getString(R.string.compact_button_layout_contents)
        val systemOptions = arrayOf(
                CustomLayout(-2, defaultName, 1, defaultContents),
                CustomLayout(-1, compactName, 0, compactContents))
        var merged = systemOptions.toMutableList()
        for (item in layouts) merged.add(item)

        // Labels and values are index-aligned, so entry i shows the name of the layout whose id is
        // value i.
        val labels = Array<CharSequence>(merged.size) { i -> merged[i].name }
        val values = Array<CharSequence>(merged.size) { i -> merged[i].id.toString() }

        layoutPref.entries = labels
        layoutPref.entryValues = values
        // If the stored id no longer matches any entry, for example a custom layout that was
        // removed, the selection resets to Default ("-2").
        if (layoutPref.value !in values)
            layoutPref.value = values[0].toString()
        layoutPref.setDefaultValue(labels[0])
    }
}
