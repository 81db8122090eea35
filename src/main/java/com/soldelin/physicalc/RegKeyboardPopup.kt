/*
 * Builds an on-screen letter keyboard as a popup with two grids: a digit row and a four-row main
 * grid. Keys are placed from parallel lists that give each key's type, fractional centre, label
 * name and alternate symbol label. The shift, superscript and subscript keys are kept as fields so
 * later state changes can swap their icon or reset their fade. Keys read shift, caps lock and
 * pending sup/sub back through the getters. updateShift, resetToggle and the symbolMode setter
 * change that state, and updateShift and symbolMode also make every main-grid key redraw its
 * label.
 */
package com.soldelin.physicalc

import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import androidx.core.content.ContextCompat

class RegKeyboardPopup(contentView: View, width: Int, height: Int, focusable: Boolean) : HostedPopupWindow(contentView,width,height,focusable) {
    /**
     * updateShift clears shiftOn whenever it sets capsLock, so its cycle moves through off, shift
     * and caps rather than holding both.
     */
    private var capsLock: Boolean = false
    private var shiftOn: Boolean = false
    /**
     * These are set from outside through the setters and cleared again by resetToggle.
     */
    private var supPending: Boolean = false
    private var subPending: Boolean = false
    /**
     * Each icon is fetched with a non-null assertion, so a missing resource throws during
     * construction; init tints them before use.
     */
    private val shiftOffDrawable: Drawable = ContextCompat.getDrawable(mHostedView.context, R.drawable.shift_off)!!
    private val shiftOnDrawable: Drawable = ContextCompat.getDrawable(mHostedView.context, R.drawable.shift_on)!!
    private val capsOnDrawable: Drawable = ContextCompat.getDrawable(mHostedView.context, R.drawable.caps_on)!!
    private val spaceDrawable: Drawable = ContextCompat.getDrawable(mHostedView.context, R.drawable.space_key)!!
    private val deleteDrawable: Drawable = ContextCompat.getDrawable(mHostedView.context, R.drawable.delete_white)!!
    private val numsGrid: ButtonGrid
    private val mainGrid: ButtonGrid
    /**
     * Index i in qwerty, qwertyX, qwertyY, qwertyInfo and symbols describes the same key, so all
     * five lists must keep the same length (34) and order.
     */
    private val qwerty = arrayListOf(
        "RK", "RK", "RK", "RK", "RK", "RK", "RK", "RK", "RK", "RK",
        "RK", "RK", "RK", "RK", "RK", "RK", "RK", "RK", "RK",
        "RK", "RK", "RK", "RK", "RK", "RK", "RK", "RK",
        "RK", "sup", "sub", "RK", "RK", "RK", "RK")
    /**
     * The 10-key top row steps by 0.1 from 0.05 to 0.95. The 9-key second row steps by about 1/9,
     * so its fifth key sits at 0.5.
     */
    private val qwertyX = arrayListOf(
        0.05f, 0.15f, 0.25f, 0.35f, 0.45f, 0.55f, 0.65f, 0.75f, 0.85f, 0.95f,
        0.056f, 0.167f, 0.278f, 0.389f, 0.5f, 0.611f, 0.722f, 0.833f, 0.944f,
        0.075f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.925f,
        0.05f, 0.15f, 0.3f, 0.55f, 0.75f, 0.9f)
    /**
     * Each row is centred in one quarter of the grid height: 0.125, 0.375, 0.625 and 0.875.
     */
    private val qwertyY = arrayListOf(
        0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f,
        0.375f, 0.375f, 0.375f, 0.375f, 0.375f, 0.375f, 0.375f, 0.375f, 0.375f,
        0.625f, 0.625f, 0.625f, 0.625f, 0.625f, 0.625f, 0.625f, 0.625f, 0.625f,
        0.875f, 0.875f, 0.875f, 0.875f, 0.875f, 0.875f)
    private val qwertyInfo = arrayListOf(
        "q_kbd", "w_kbd", "e_kbd", "r_kbd", "t_kbd", "y_kbd", "u_kbd", "i_kbd", "o_kbd", "p_kbd",
        "a_kbd", "s_kbd", "d_kbd", "f_kbd", "g_kbd", "h_kbd", "j_kbd", "k_kbd", "l_kbd",
        "SHIFT", "z_kbd", "x_kbd", "c_kbd", "v_kbd", "b_kbd", "n_kbd", "m_kbd", "DEL",
        "sup_kbd", "sub_kbd", "sym_kbd", "SPACE", "apos_kbd", "done_kbd"
    )
    /**
     * Entry i is passed to main-grid key i alongside its qwertyInfo name, so SHIFT, DEL, sup, sub
     * and SPACE sit at the same indices here as there (19, 27, 28, 29, 31).
     */
    private val symbols = arrayListOf(
        "alpha_kbd", "beta_kbd", "gamma_kbd", "delta_kbd", "epsilon_kbd", "zeta_kbd", "eta_kbd", "theta_kbd", "iota_kbd",
        "kappa_kbd", "lambda_kbd", "mu_kbd", "nu_kbd", "xi_kbd", "omicron_kbd", "pi_kbd", "rho_kbd", "sigma_kbd",
        "tau_kbd", "SHIFT", "upsilon_kbd", "phi_kbd", "chi_kbd", "psi_kbd", "omega_kbd", "hbar_kbd", "sun_kbd",
        "DEL", "sup_kbd", "sub_kbd", "sym_kbd", "SPACE", "minus_kbd", "done_kbd"
    )
    private val nums = arrayListOf("RK", "RK", "RK", "RK", "RK", "RK", "RK", "RK", "RK", "RK")
    private val numsX = arrayListOf(0.05f, 0.15f, 0.25f, 0.35f, 0.45f, 0.55f, 0.65f, 0.75f, 0.85f, 0.95f)
    private val numsY = 0.5f
    /**
     * Each digit key gets this one name for both of its label arguments.
     */
    private val numsInfo = arrayListOf("one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "zero")
    /**
     * These lookups run after qwertyInfo is initialised because they are declared below it.
     */
    private val shiftIndex = qwertyInfo.indexOf("SHIFT")
    private val supIndex = qwertyInfo.indexOf("sup_kbd")
    private val subIndex = qwertyInfo.indexOf("sub_kbd")
    private val shiftButton: ShiftableKey
    private val supButton: ShiftableKey
    private val subButton: ShiftableKey

    init {
        // SRC_IN keeps each icon's shape but paints it in the activity's text colour. The context
        // is cast to MainActivity throughout, so hosting this popup in any other context throws.
        shiftOffDrawable.setColorFilter((mHostedView.context as MainActivity).textColor, PorterDuff.Mode.SRC_IN)
        shiftOnDrawable.setColorFilter((mHostedView.context as MainActivity).textColor, PorterDuff.Mode.SRC_IN)
        capsOnDrawable.setColorFilter((mHostedView.context as MainActivity).textColor, PorterDuff.Mode.SRC_IN)
        spaceDrawable.setColorFilter((mHostedView.context as MainActivity).textColor, PorterDuff.Mode.SRC_IN)
        deleteDrawable.setColorFilter((mHostedView.context as MainActivity).textColor, PorterDuff.Mode.SRC_IN)
        numsGrid = mHostedView.findViewById(R.id.reg_kbd_nums_grid)
        mainGrid = mHostedView.findViewById(R.id.reg_kbd_main_grid)
        // These three are created at 0,0 before the layout loop, which then only positions them
        // and adds these same instances. Icon keys pass -1 in the colour slot plus a drawable;
        // text keys pass the text colour and an empty ShapeDrawable.
        shiftButton = ShiftableKey(mainGrid,qwerty[shiftIndex],qwertyInfo[shiftIndex],contentView.context,0f,0f,"",this, -1, shiftOffDrawable, 1f)
        supButton = ShiftableKey(mainGrid,qwerty[supIndex],"sup_kbd",contentView.context,0f,0f,"sup_kbd",this,(mHostedView.context as MainActivity).textColor, ShapeDrawable(), 1f)
        subButton = ShiftableKey(mainGrid,qwerty[subIndex],"sub_kbd",contentView.context,0f,0f,"sub_kbd",this,(mHostedView.context as MainActivity).textColor, ShapeDrawable(), 1f)
        mainGrid.heightMultiplier = 0.9f
        mainGrid.setDrawnNodeColours((mainGrid.context as MainActivity).secondaryColor, (mainGrid.context as MainActivity).accentColor, (mainGrid.context as MainActivity).tertiaryColor)
        numsGrid.heightMultiplier = 4f
        numsGrid.setDrawnNodeColours((mainGrid.context as MainActivity).secondaryColor, (mainGrid.context as MainActivity).accentColor, (mainGrid.context as MainActivity).tertiaryColor)
        for (i in 0..<nums.size) {
            numsGrid.addNode(ShiftableKey(numsGrid, "RK",numsInfo[i],mHostedView.context, numsX[i], numsY, numsInfo[i], this, (mHostedView.context as MainActivity).textColor, ShapeDrawable(), 1f))
        }
        for (i in 0..<qwerty.size) {
            // For the three stored buttons, anchor is set together with the centre because they
            // were built without a position.
            when (qwertyInfo[i]) {
                "SHIFT" -> {
                    shiftButton.setCenterX(qwertyX[i])
                    shiftButton.setCenterY(qwertyY[i])
                    shiftButton.anchor.set(qwertyX[i], qwertyY[i])
                    mainGrid.addNode(shiftButton)
                }
                "sup_kbd" -> {
                    supButton.setCenterX(qwertyX[i])
                    supButton.setCenterY(qwertyY[i])
                    supButton.anchor.set(qwertyX[i], qwertyY[i])
                    mainGrid.addNode(supButton)
                }
                "sub_kbd" -> {
                    subButton.setCenterX(qwertyX[i])
                    subButton.setCenterY(qwertyY[i])
                    subButton.anchor.set(qwertyX[i], qwertyY[i])
                    mainGrid.addNode(subButton)
                }
                "DEL" -> mainGrid.addNode(ShiftableKey(mainGrid, qwerty[i], qwertyInfo[i], mHostedView.context, qwertyX[i], qwertyY[i], symbols[i], this, -1, deleteDrawable, 1.5f))
                "SPACE" -> mainGrid.addNode(ShiftableKey(mainGrid, qwerty[i], qwertyInfo[i], mHostedView.context, qwertyX[i], qwertyY[i], symbols[i], this, -1, spaceDrawable, 2f))
                else -> mainGrid.addNode(ShiftableKey(mainGrid, qwerty[i], qwertyInfo[i], mHostedView.context, qwertyX[i], qwertyY[i], symbols[i], this, (mHostedView.context as MainActivity).textColor, ShapeDrawable(), 1f))
            }
        }
        mainGrid.setBackgroundColor((mHostedView.context as MainActivity).menuBgColor)
        numsGrid.setBackgroundColor((mHostedView.context as MainActivity).accentColor)
        // The popup does not take focus and receives only touches that land inside it.
        isFocusable = false
        isOutsideTouchable = false
        isTouchable = true
        setBackgroundDrawable(BitmapDrawable())
    }

    /**
     * With "cycle", a press while off sets shiftOn, a press while shiftOn sets capsLock and clears
     * shiftOn, and a press while caps is on clears capsLock, giving off again. "consume" ends a
     * one-shot shift after a key press but leaves caps lock on. Any other string changes no state
     * but still refreshes the labels.
     */
    fun updateShift(mode: String) {
        when(mode) {
            "cycle" -> {
                if (!capsLock && !shiftOn) {
                    shiftOn = true
                    shiftButton.setIcon(shiftOnDrawable)
                } else if (!capsLock) {
                    capsLock = true
                    shiftOn = false
                    shiftButton.setIcon(capsOnDrawable)
                } else if (!shiftOn) {
                    capsLock = false
                    shiftButton.setIcon(shiftOffDrawable)
                }
            }
            "consume" -> {
                if (!capsLock) {
                    shiftOn = false
                    shiftButton.setIcon(shiftOffDrawable)
                }
            }
        }
        // Only main-grid keys are refreshed; the digit row keeps its labels.
        for (node in mainGrid.nodeList) {
            if (node is ShiftableKey) {
                node.updateLabel()
            }
        }
    }

    /**
     * Clears the pending flag first, so the flag is reset even when the key's drawn node is blank
     * and the method returns early.
     */
    fun resetToggle(isSup: Boolean) {
        if (isSup) {
            supPending = false
        } else {
            subPending = false
        }
        val b = mainGrid.getDrawnNode(if (isSup) supButton else subButton)
        if (b is BlankButtonNode) {
            return
        }
        // Any drawn node that is not a BlankButtonNode is treated as a FadingCircleNode; the cast
        // throws for any other type.
        b as FadingCircleNode
        b.setFadeMode(-1)
        b.setSettling(false)
        // removeCallbacks drops any queued run of updateDrawnNodes before one new run is posted,
        // so this call leaves exactly one queued redraw.
        mainGrid.mHandler.removeCallbacks(mainGrid.updateDrawnNodes)
        mainGrid.mHandler.post(mainGrid.updateDrawnNodes)
    }

    fun getIsCapsLock(): Boolean {
        return capsLock
    }

    fun getIsShiftOn(): Boolean {
        return shiftOn
    }

    fun setSupPending(sup: Boolean) {
        supPending = sup
    }

    fun setSubPending(sub: Boolean) {
        subPending = sub
    }

    fun getSupPending(): Boolean {
        return supPending
    }

    fun getSubPending(): Boolean {
        return subPending
    }

    /**
     * Setting this, even to its current value, makes every main-grid key recompute its label,
     * switching between the qwertyInfo and symbols names.
     */
    var symbolMode: Boolean = false
        set(on) {
            field = on
            for (key in mainGrid.nodeList) {
                if (key is ShiftableKey) {
                    key.updateLabel()
                }
            }
        }
}
