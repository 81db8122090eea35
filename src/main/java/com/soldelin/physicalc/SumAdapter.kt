/*
 * Feeds an array of saved codes to a list as SumView rows, with the last code in the array shown
 * at the top. updateCodes swaps in a new array and notifies the list. getView inflates or reuses a
 * row, paints it in MainActivity's background colour and passes it its code through the row's view
 * holder.
 */
package com.soldelin.physicalc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

/**
 * The resource id -1 is never used, because getView inflates its own layout.
 */
internal class SumAdapter(context: Context, mSavedCodes: Array<String>) : ArrayAdapter<String>(context, -1) {

    private var codes = mSavedCodes

    private fun setCodes(codes: Array<String>){
        this.codes = codes
    }

    fun updateCodes(newCodes: Array<String>){
        setCodes(newCodes)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = codes.size

    override fun getItem(position: Int): String = codes[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val newView: View
        val vh: SumViewHolder
        if(convertView == null){
            val inflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
            newView = inflater.inflate(R.layout.sum_view_layout, parent, false)
            val sumView = newView.findViewById<SumView>(R.id.sumview)
            sumView.setBackgroundColor((context as MainActivity).backgroundColor)
            vh = SumViewHolder(newView)
            newView.tag = vh
        } else {
            newView = convertView
            vh = convertView.tag as SumViewHolder
            // Recycled rows get the background applied again so they follow the current theme
            // colour; this branch also treats the row's root view as a SumView.
            val sumView = newView.findViewById<SumView>(R.id.sumview)
            sumView.setBackgroundColor((context as MainActivity).backgroundColor)
            (newView as SumView).mRoundedBoundsPaint.color = (context as MainActivity).backgroundColor
        }
        // Reverses the rows: with three codes, position 0 shows index 2 and position 2 shows index
        // 0, while getItem itself keeps array order.
        vh.sumView.mSaveCode = getItem(count - 1 - position)
        return newView
    }
}
