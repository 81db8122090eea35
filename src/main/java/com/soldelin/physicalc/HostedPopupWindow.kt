/*
 * Popup window tied to a MainActivity view, using the KeyboardInOut animation; construction throws
 * unless builderEditTextHolder and its builderWindow are non-null.
 */
package com.soldelin.physicalc

import android.view.View
import android.widget.PopupWindow

open class HostedPopupWindow(
    val mHostedView: View, width: Int,
    height: Int, canTouch: Boolean
) : PopupWindow(mHostedView, width, height, canTouch)
{
    private var mainActivity = mHostedView.context as MainActivity

    init
    {
        animationStyle = R.style.KeyboardInOut

        mainActivity.builderEditTextHolder?.builderWindow!!
    }
}
