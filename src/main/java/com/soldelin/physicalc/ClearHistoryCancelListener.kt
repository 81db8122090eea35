/*
 * Negative-button handler that cancels whichever dialog it is attached to.
 */
package com.soldelin.physicalc

import android.content.DialogInterface

internal object ClearHistoryCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { dialog.cancel() }
}
