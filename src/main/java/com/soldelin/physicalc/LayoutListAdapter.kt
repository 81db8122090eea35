/*
 * Supplies the rows of a custom layout list, drawing each row as a small button grid rather than
 * plain text. getView reuses or inflates the row and empties the grid's nodes. It then adds either
 * one centered add button for the sentinel entry, or a name label plus edit and delete buttons
 * that carry that row's CustomLayout.
 */
package com.soldelin.physicalc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * The context must be a SettingsActivity, since getView casts it to read the text color and icon
 * tint.
 */
class LayoutListAdapter(context: Context,
                        layoutInfos: List<CustomLayout>,
                        list: ListView
) : ArrayAdapter<CustomLayout>(context, R.layout.custom_layout_list_item, layoutInfos) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.custom_layout_list_item,
                parent,
                false
            )
        }
        val grid = view!!.findViewById<CustomLayoutListItem>(R.id.custom_layout_list_grid)
        grid.primaryDrawnNodeColour = (context as SettingsActivity).getTextColor()
        // Recycled rows still hold the previous item's nodes, so both lists are cleared before new
        // ones are added.
        grid.nodeList.clear()
        grid.drawnNodeList.clear()
        val layoutInfo = getItem(position)!!
        // An item with exactly this name is the list's add entry, not a saved layout.
        if (layoutInfo.name == "Add new custom layout") {
            val addGuy = LayoutButton(grid,
                "new",
                "custom_layout_add",
                context,
                0.5f,
                0.5f,
                (context as SettingsActivity).getIconTint(),
                true,
                6f,
                layoutInfo)
            addGuy.setCenterX(.5f)
            addGuy.setCenterY(.5f)
            grid.addNode(addGuy)
        } else {
            // Name label at x 0.3, followed by edit at 0.67 and delete at 0.85, all at y 0.5.
            grid.addNode(ButtonNode(grid,
                "",
                layoutInfo.name,
                context,
                0.3f,
                0.5f,
                null,
                null,
                null,
                (context as SettingsActivity).getIconTint(),
                0,
                0f,
                0f,
                false,
                null,
                false,
                false,
                null, 261568, null
            ))
            grid.addNode(LayoutButton(grid,
                "edt",
                "custom_layout_edit",
                context,
                0.67f,
                0.5f,
                (context as SettingsActivity).getIconTint(),
                true, 2f,
                layoutInfo))
            grid.addNode(LayoutButton(grid,
                "del",
                "custom_layout_delete",
                context,
                0.85f,
                0.5f,
                (context as SettingsActivity).getIconTint(),
                true, 2f,
                layoutInfo))
        }
        // A freshly inflated row has width 0 until it is laid out, so only rows that already have
        // a size, such as recycled ones, are rescaled here.
        if (grid.width != 0) {
            grid.rescaleAll(grid.width.toFloat(), grid.height.toFloat())
        }
        return view
    }
}
