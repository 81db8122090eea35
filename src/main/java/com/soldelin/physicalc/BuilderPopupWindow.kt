/*
 * Runs a step-by-step popup editor that builds a Constant from three text fields and a numeric
 * value typed as a mantissa with an optional ×10 exponent. Key presses arrive through handleKey
 * for the text keyboard and through handleButton for the number keypad, and both rewrite the
 * HTML-marked string held by the edit-text holder. advanceTo moves between steps 0 to 3, refreshes
 * the progress ticks and swaps the popup keyboard, and at step 4 calls commitConstant once
 * isAllValid passes. Checking the value field also stores base and exponent, which commitConstant
 * later reads, so a passing check must come before committing. closeWindow dismisses an open
 * keyboard first and only dismisses the window itself when no keyboard is open.
 */
package com.soldelin.physicalc

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.core.text.HtmlCompat
import kotlin.math.pow

/**
 * The constructor binds the builder subviews, so mHostedView must already contain
 * builder_textview, builder_edittext, builder_progress and builder_back_next_grid. constantIndex
 * is passed to the activity when adding, and when it is above -1 it marks an existing constant
 * that can be deleted.
 */
class BuilderPopupWindow(
    mHostedView: View,
    width: Int,
    height: Int,
    focusable: Boolean,
    constant: Constant,
    private val constantIndex: Int
) :
    PopupWindow(mHostedView, width, height, focusable) {
    private val mBuilderInstruct: BuilderTextView by mHostedView.bindSubview(R.id.builder_textview)
    private val mBuilderEditTextHolder: BuilderEditTextHolder by mHostedView.bindSubview(R.id.builder_edittext)
    private val mTicks: ProgressTicks by mHostedView.bindSubview(R.id.builder_progress)
    /**
     * The cast assumes the hosted view's context is a MainActivity; the helper buttons below rely
     * on the same cast.
     */
    val activity = mHostedView.context as MainActivity
    private val buttonGrid: ButtonGrid = mHostedView.findViewById(R.id.builder_back_next_grid)
    private val lowerHelper = BackspaceButton(
        buttonGrid,
        mHostedView.context, 1f / 4f, 1f / 2f,
        (mHostedView.context as MainActivity).textColor,
        (mHostedView.context as MainActivity).gridColor
    )
    private val upperHelper = NextButton(
        buttonGrid,
        mHostedView.context, 3f / 4f, 1f / 2f,
        (mHostedView.context as MainActivity).textColor,
        (mHostedView.context as MainActivity).gridColor
    )

    /**
     * Current field being edited, from 0 to 3. It changes only through advanceTo, and handleKey
     * caps input at 4 characters on step 1 instead of 30.
     */
    var step = 0
        private set

    /**
     * Set by setBaseAndExponent, either from the constant in init or on each passing check of
     * field 3. commitConstant reads both, so they must be set before it runs.
     */
    lateinit var base: String
    lateinit var exponent: String

    private var constant: Constant

    private var animator: ValueAnimator? = null


    init {
        this.constant = constant
        animationStyle = R.style.BuilderInOut
        // Only a constant that differs from the emptyConstant sentinel preloads base and exponent;
        // a new one leaves them unset until field 3 validates.
        if (this.constant != emptyConstant) {
            setBaseAndExponent(this.constant.base, this.constant.exponent)
        }
        mBuilderEditTextHolder.bind(this, this.constant)
        activity.builderShowing = true
        mBuilderInstruct.setWindow(this)
        buttonGrid.heightMultiplier = 3.25f
        buttonGrid.addNode(lowerHelper)
        buttonGrid.addNode(upperHelper)
        buttonGrid.setDrawnNodeColours(
            activity.secondaryColor,
            activity.accentColor,
            activity.tertiaryColor
        )
        val background = mHostedView.findViewById<LinearLayout>(R.id.builder_background)
        mHostedView.findViewById<View>(R.id.builder_bottom_buffer).setBackgroundColor(activity.menuBgColor)
        background.setBackgroundColor(activity.menuBgColor)
        mBuilderInstruct.setTextColor(activity.textColor)
        mTicks.setColors(
            activity.menuBgColor,
            activity.menuBgColor,
            activity.tickColor,
            activity.activeTickColor
        )
        isFocusable = false
        isOutsideTouchable = false
        isTouchable = true
        setBackgroundDrawable(BitmapDrawable())
        // Runs every field check once so the progress ticks match the initial content; the Boolean
        // result is ignored.
        isAllValid()
    }


    fun handleKey(node: ShiftableKey) {
        val key = node.keyName
        val keyboard = node.keyboard
        when (key) {
            "SPACE" -> {
                // The cap is compared against the raw stored string, markup included, unlike the
                // rendered length used for other keys below. A space is never added to an empty
                // field.
                if (
                    mBuilderEditTextHolder.getStringCode().length <
                    (if (step == 1) {
                        4
                    } else 30)
                ) {
                    if (
                        mBuilderEditTextHolder.getStringCode().isNotEmpty()
                    ) {
                        mBuilderEditTextHolder.setStringCode(mBuilderEditTextHolder.getStringCode() + "\u00A0")
                    }
                }
            }

            "DEL" -> {
                val code = mBuilderEditTextHolder.getStringCode()
                if (code.isNotEmpty()) {
                    // a sub- or superscript character is wrapped in 27 characters of markup
                    val delLength = if (code[code.length - 1].toString() == ">") {
                        27
                    } else 1
                    mBuilderEditTextHolder.setStringCode(code.substring(0, code.length - delLength))
                }
            }

            "SHIFT" -> {
                keyboard.updateShift("cycle")
            }

            "done_kbd" -> {
                // At step 3 this asks for step 4, which commits only when all fields are valid.
                advanceTo(step + 1)
            }

            "sub_kbd" -> {
                // Sub and sup pending states flip independently; when both are on, the superscript
                // branch below takes precedence.
                keyboard.setSubPending(!keyboard.getSubPending())
                keyboard.resetToggle(true)
            }

            "sup_kbd" -> {
                keyboard.setSupPending(!keyboard.getSupPending())
                keyboard.resetToggle(false)
            }

            "sym_kbd" -> {
                keyboard.symbolMode = !keyboard.symbolMode
                keyboard.mHostedView.invalidate()
            }

            else -> {
                // Length is measured after rendering the HTML, so a wrapped sub- or superscript
                // character counts once. Input stops at exactly 4 on step 1, otherwise at 30.
                val enteredTextLength =
                    HtmlCompat
                        .fromHtml(mBuilderEditTextHolder.getStringCode(), 0).length
                if (
                    enteredTextLength ==
                    (if (step == 1) {
                        4
                    } else 30)
                ) {
                    return
                }

                // Only the first character of the key's label is inserted.
                val value = node.primaryLabel.htmlString[0]

                val code = mBuilderEditTextHolder.getStringCode()

                // For example, with code "H" and superscript pending, pressing 2 yields
                // "H<sup><small>2</small></sup>", which DEL later removes as one 27-character
                // unit.
                mBuilderEditTextHolder.setStringCode(when
                        (
                        keyboard.getSupPending()
                    ) {
                        true -> {
                            "$code<sup><small>$value</small></sup>"
                        }

                        else -> {
                            if (
                                keyboard.getSubPending()
                            ) {
                                "$code<sub><small>$value</small></sub>"
                            } else {
                                "$code$value"
                            }
                        }
                    })
                // Shift lasts for one character and is consumed after the insertion.
                if (keyboard.getIsShiftOn()) {
                    keyboard.updateShift("consume")
                }
            }
        }
    }


    /**
     * Edits the value field from keypad buttons, where an ordinary button's name is inserted as
     * text. Validity is sampled before the edit and again after it, so upperHelper changes only
     * when the overall result flips, not on every press.
     */
    fun handleButton(buttonNode: ButtonNode) {
        var x10Text = buttonNode
            .context.resources
            .getString(R.string.keyboard_x10key)
        // The keyboard_x10key string is used with every 'y' removed.
        x10Text = x10Text.filter { it != 'y' }
        val code = mBuilderEditTextHolder.getStringCode()
        val isValid = isAllValid()
        val key = buttonNode.name
        // null when the key has already updated the text or leaves it unchanged
        val c = when (key) {
            "DONE" -> {
                closeWindow()
                null
            }

            "×10" -> {
                // Only one ×10 part is allowed in the value.
                if ('×' !in code) {
                    mBuilderEditTextHolder.setStringCode(code + x10Text)
                }
                null
            }

            "DEL" -> {
                // Without ×10, each DEL removes one trailing mantissa character.
                if ('×' !in code) {
                    if (code.isNotEmpty()) {
                        mBuilderEditTextHolder.setStringCode(
                            code.substring(
                                0, code.length - 1
                            ))
                    }
                    null
                } else {
                    // With ×10 present, a missing unchanged x10Text means an exponent character
                    // has been typed. The character 13 before the last 'p', just ahead of
                    // "</small></sup>", is then cut out. Otherwise x10Text is removed when it is
                    // the suffix.
                    if (x10Text !in code) {
                        code.substring(
                            0, code.lastIndexOf('p') - 13
                        ) +
                                code.substring(
                                    code.lastIndexOf('p') - 12
                                )
                    } else {
                        code.removeSuffix(x10Text)
                    }
                }
            }

            else -> {
                // Once ×10 exists, digits go into the exponent. For example, with
                // "6.02×10<sup><small>2</small></sup>", key 3 is inserted 12 before the last 'p',
                // giving exponent 23.
                if ('×' !in code) {
                    code + key
                } else {
                    code.substring(
                        0,
                        code.lastIndexOf('p') - 12
                    ) + key + code.substring(
                        code.lastIndexOf('p') - 12
                    )
                }
            }
        }

        if (c != null) {
            mBuilderEditTextHolder.setStringCode(c)
        }

        // The second isAllValid also records base and exponent from the new text as a side effect.
        if (!isValid && isAllValid()) {
            upperHelper.setActive(false)
            upperHelper.anim(on = false, redraw = true)
        } else if (isValid && !isAllValid()) {
            upperHelper.setActive(true)
            upperHelper.anim(on = true, redraw = true)
        }
    }


    /**
     * Called from init and from the field 3 check; no parsing happens here.
     */
    fun setBaseAndExponent(Base: String, exponent: String) {
        this.base = Base
        this.exponent = exponent
    }


    /**
     * Builds a Constant from the three text fields and the computed value, hands it to the
     * activity at constantIndex, then closes.
     */
    private fun commitConstant() {
        val s =
            ArrayList<String>()

        for (ind in 0..2) {
            val assistantOutput: String =
                mBuilderEditTextHolder
                    .getEnteredText(ind)
            s.add(assistantOutput)
        }

        // Base and exponent come from the most recent passing check of field 3. A blank exponent
        // means a factor of 1, and base "6.02" with exponent "23" gives 6.02 × 10^23.
        val value = base.formatMinus().toDouble() *
                if (exponent == "")
                    1.0
                else
                    (10.0).pow(exponent.formatMinus().toDouble())

        constant = Constant(
            -1,
            s[0], s[1], s[2], value, base, exponent, -1
        )

        activity.addConstant(constant, constantIndex)

        // If a keyboard is open, this first closeWindow only dismisses it, so the unconditional
        // call after it is what dismisses the window.
        if (mBuilderEditTextHolder.mKeyboard != null) {
            closeWindow()
        }
        closeWindow()
    }



    /**
     * Stops at the first invalid field, so the ticks of later fields are not refreshed in that
     * pass.
     */
    fun isAllValid(): Boolean {
        for (ind in 0..3) {
            if (!isFieldValid(ind)) {
                return false
            }
        }
        return true
    }


    /**
     * Fields 0 to 2 pass when non-empty. Field 3 passes when its mantissa, and its exponent if ×10
     * is present, parse as doubles after formatMinus. Any other index fails. The result also sets
     * that index's progress tick.
     */
    fun isFieldValid(index: Int): Boolean {
        val entered: String
        val result: Boolean = when (index) {
            0, 1, 2 -> {
                val enteredLength =
                    mBuilderEditTextHolder.getEnteredText(index).length
                enteredLength > 0
            }

            3 -> {
                entered = mBuilderEditTextHolder.getEnteredText(index)
                // Everything before × is the mantissa; without ×, the whole entry is.
                val base =
                    if ('×' in entered) {
                        entered.substring(
                            0, entered.indexOf('×')
                        )
                    } else {
                        entered
                    }
                // the exponent sits between "×10<sup><small>" and "</small></sup>"
                val exponent =
                    if ('×' in entered) {
                        entered.substring(
                            entered.indexOf('×') + 15,
                            entered.lastIndexOf('p') - 12
                        )
                    } else {
                        ""
                    }
                try {
                    base.formatMinus().toDouble()
                    if ('×' in entered) {
                        exponent.formatMinus().toDouble()
                    }
                    // Reached only when parsing succeeds, so a failing entry leaves the previously
                    // stored base and exponent in place.
                    setBaseAndExponent(base, exponent)
                    true
                } catch (e: NumberFormatException) {
                    false
                }
            }

            else -> {
                false
            }
        }

        mTicks.setActive(index, result)
        return result
    }


    /**
     * Only a constant whose index is above -1 is removed from the activity. The window closes
     * either way, and a second closeWindow runs when the first one only dismissed a keyboard.
     */
    fun deleteConstant() {
        if (constantIndex > -1) {
            showToast("Constant deleted.", contentView.context)
            activity.deleteConstant(constantIndex)
        }
        closeWindow()
        if (isShowing) {
            closeWindow()
        }
    }



    /**
     * Indices 0 to 3 refresh the tick of the step being left and animate the ticks. -1 closes the
     * window, and 4 commits when everything is valid. A 4 with invalid fields leaves step
     * unchanged and only restarts the instruction text and scroll.
     */
    fun advanceTo(index: Int) {
        // Computed before step is overwritten, which is what lets the tick animation and the step
        // 2 branch tell direction.
        val goingBackwards =
            index < step

        if (index in 0..3) {
            // The old step's tick must be refreshed before step is reassigned.
            mTicks.setActive(step, isFieldValid(step))
            step = index
            mTicks.animate(goingBackwards)
        }

        when (index) {
            -1 -> {
                closeWindow()
                return
            }
            0 -> {
                lowerHelper.anim(on = false)
                lowerHelper.setFadeType("BBDEL")
            }
            1 -> {
                if (!goingBackwards) {
                    lowerHelper.anim(true)
                    lowerHelper.setFadeType("")
                }
            }
            // Coming back from step 3 with a keyboard open, the number keypad is replaced by a
            // newly inflated reg_keyboard popup at the bottom of the main frame.
            2 -> {
                if (goingBackwards) {
                    if (upperHelper.enabled) {
                        upperHelper.setActive(false)
                        upperHelper.animateColour(false)
                    } else {
                        upperHelper.anim(true)
                    }
                    if (mBuilderEditTextHolder.mKeyboard != null) {
                        mBuilderEditTextHolder.mKeyboard!!.dismiss()
                        val inflater = mBuilderEditTextHolder.builderWindow!!.activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val layout = inflater.inflate(R.layout.reg_keyboard, null)
                        val keySpacing = mBuilderEditTextHolder.builderWindow!!.activity.mScreenWidth
                        val realWidth = activity.dpToPx(250f)
                        mBuilderEditTextHolder.mKeyboard =
                            RegKeyboardPopup(layout, keySpacing, realWidth, true)
                        mBuilderEditTextHolder.mKeyboard!!.showAtLocation(
                            mBuilderEditTextHolder.builderWindow!!.activity.mainFrame,
                            Gravity.BOTTOM, 0, 0
                        )
                    }
                }
            }
            3 -> {
                // Entering step 3 swaps any open keyboard for the number keypad; no keyboard is
                // created when none is open.
                if (mBuilderEditTextHolder.mKeyboard != null) {
                    mBuilderEditTextHolder.mKeyboard!!.dismiss()
                    val inflater = mBuilderEditTextHolder.builderWindow!!.activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val layout = inflater.inflate(R.layout.num_keyboard, null)
                    val keySpacing = mBuilderEditTextHolder.builderWindow!!.activity.mScreenWidth
                    val realWidth = activity.dpToPx(250f)
                    mBuilderEditTextHolder.mKeyboard = NumberKeypadPopup(
                        layout,
                        keySpacing,
                        realWidth,
                        true
                    )
                    mBuilderEditTextHolder.mKeyboard!!.showAtLocation(
                        mBuilderEditTextHolder.builderWindow!!.activity.mainFrame,
                        Gravity.BOTTOM, 0, 0
                    )
                }
                // upperHelper is reset from the overall validity each time step 3 is entered.
                if (isAllValid()) {
                    upperHelper.setActive(false)
                    upperHelper.anim(on = false)
                } else {
                    upperHelper.setActive(true)
                    upperHelper.animateColour(true)
                }
            }
            4 -> {
                if (isAllValid()) {
                    // commitConstant closes the window, so the instruction and scroll restarts
                    // below are skipped.
                    commitConstant()
                    return
                }
            }
        }

        mBuilderInstruct.start()
        mBuilderEditTextHolder.startScroll()
    }


    /**
     * Closing works in two levels. An open keyboard is dismissed first and the window slides back
     * to its resting offset. Only when no keyboard is open is the window dismissed and
     * builderShowing cleared.
     */
    fun closeWindow() {
        if (mBuilderEditTextHolder.mKeyboard != null) {
            mBuilderEditTextHolder.mKeyboard!!.dismiss()
            mBuilderEditTextHolder.mKeyboard = null
            animateIn()
        } else {
            activity.builderShowing = false
            dismiss()
        }
    }



    /**
     * Slides the window's y offset from -125 dp to 0 over 250 ms by calling update on every frame;
     * the new animator replaces the stored one.
     */
    fun animateIn() {
        animator =
            ValueAnimator.ofInt(activity.dpToPx(-125f), 0)
        animator!!.addUpdateListener {
            update(
                0, it.animatedValue as Int, width,
                height
            )
        }
        animator!!.duration = 250
        animator!!.start()
    }


    /**
     * Reverse of animateIn, moving the y offset from 0 to -125 dp over the same 250 ms.
     */
    fun animateOut() {
        animator =
            ValueAnimator.ofInt(0, activity.dpToPx(-125f))
        animator!!.addUpdateListener {
            update(
                0, it.animatedValue as Int, width,
                height
            )
        }
        animator!!.duration = 250
        animator!!.start()
    }


    companion object {

        /**
         * Sentinel compared against in init; a window given it starts with no preloaded base and
         * exponent.
         */
        val emptyConstant = Constant(
            -1,
            "nullConstant", "nullConstant",
            "nullConstant", 0.0,
            "nullConstant", "nullConstant", -1
        )


    }
}
