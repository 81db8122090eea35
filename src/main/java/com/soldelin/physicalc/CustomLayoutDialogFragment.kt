/*
 * Preference dialog that lists the stored custom layouts. It reads them from CustomLayoutDatabase
 * into a LayoutListAdapter when the dialog view is bound, and adds one extra entry for creating a
 * new layout. Closing the dialog only shows a toast saying which button ended it.
 */
package com.soldelin.physicalc

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.Toast
import androidx.preference.PreferenceDialogFragmentCompat

class CustomLayoutDialogFragment: PreferenceDialogFragmentCompat(){
    /**
     * Both lateinit fields are set in onBindDialogView, so reloadLayouts can run only after that
     * call.
     */
    lateinit var adapter: LayoutListAdapter
    lateinit var layoutDatabaseHelper: CustomLayoutDatabase
    private var layouts: MutableList<CustomLayout> = mutableListOf()

    override fun onBindDialogView(view: View) {
        System.out.println("onBindDialogView custom layout dialog")
        super.onBindDialogView(view)
        val listView = view!!.findViewById<ListView>(R.id.custom_layout_list)
        adapter = LayoutListAdapter(view.context, layouts, listView)
        layoutDatabaseHelper = CustomLayoutDatabase(view.context)
        // Runs after the adapter and the database helper are assigned, because reloadLayouts uses
        // both.
        reloadLayouts()
        listView.adapter = adapter
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        Toast.makeText(context, if(positiveResult) "positive result" else "negative result", Toast.LENGTH_SHORT).show()
    }

    fun reloadLayouts(){
        val customLayoutPref = getPreference() as CustomLayoutPreference
        layouts = layoutDatabaseHelper.getAllLayouts().toMutableList()
        // Appended after the stored rows, so this placeholder with id -1 always shows as the last
        // list item.
        layouts.add(CustomLayout(-1, "Add new custom layout", 0, ""))
        // Clearing before addAll keeps earlier entries from piling up when the list is reloaded
        // again.
        adapter.clear()
        adapter.addAll(layouts)
        adapter.notifyDataSetChanged()
    }

    companion object {
        fun newInstance(
            key: String
        ): CustomLayoutDialogFragment {
            val fragment = CustomLayoutDialogFragment()
            val args = Bundle(1)
            // PreferenceDialogFragmentCompat reads this key back to find the preference that
            // getPreference returns.
            args.putString(ARG_KEY, key)
            fragment.arguments = args
            return fragment
        }
    }
}
