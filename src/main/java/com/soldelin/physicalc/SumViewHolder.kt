/*
 * Holds the SumView found under the id sumview inside a given view.
 */
package com.soldelin.physicalc

import android.view.View

class SumViewHolder(holderView: View) {
    val sumView: SumView = holderView.findViewById(R.id.sumview) as SumView

}
