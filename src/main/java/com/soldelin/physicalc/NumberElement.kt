/*
 * Holds an editable run of numeric text on the pad and keeps a Complex value in step with it. Each
 * edit (insertChar, deleteChar, setText, splitAt) changes text, sets length to match, then calls
 * syncValue, which parses the text into the real part and hides the element when parsing fails or
 * the value is invalid. addLeftNode places cursor nodes between characters with the same half-unit
 * inset that draw uses, and getWidth adds one unit to the measured text.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import java.math.BigDecimal

    open class NumberElement: PadElement {
        private var text: String
        protected val code: String = "N"
        private val elementType: PadType = PadType.NUMBERELEMENT
        private val symbol: String = "n"
        private val spacing: Float = 2F
        private var value: Complex = Complex(BigDecimal.ZERO, BigDecimal.ZERO)
        /**
         * Mirrors text.length after each edit; draw and insertChar slice text by it.
         */
        private var length: Int
        /**
         * Goes through Double.toString, so 5.0 becomes the text "5.0".
         */
        constructor(number: Double, parent: PadContext?) :
                this(number.toString(), parent)

        /**
         * getScale returns the fixed 2F, so every number gets the same font size.
         */
        constructor(mTextOnScreen: String, parent: PadContext?): super(parent) {
            text = mTextOnScreen
            length = text.length
            setBoundsCentred(getParent()?.getBounds()?.centerY() ?: 0F)
            setFontSize(getScale())
            onCursorMoved(length)
            syncValue()
        }
        /**
         * Only the real part is replaced. Text such as "1.2.3" or "" throws, which lands in the
         * catch and hides the element.
         */
        private fun syncValue() {
            try {
                //if any chars are not a digit or decimal point
                //if more than one decimal point
                getValue().real = text.toBigDecimal()
                setVisible(!getValue().isInvalid())
            } catch (e: Exception) {
                setVisible(false)
            }
        }
        open fun getValue(): Complex {
            return value
        }
        val textOnScreen: String get() {
            return text!!
        }
        /**
         * With separatorEnd the span between the two indices is returned; otherwise the text is
         * cut at separatorStart, e.g. "123.4" at 2 gives "12" for left and "3.4" for right.
         */
        fun splitText(left: Boolean, separatorStart: Int, separatorEnd: Int = -1): String {
            if (separatorEnd != -1) {
                return text.substring(separatorStart, separatorEnd)
            }
            val head = text.substring(0, separatorStart)
            val tail = text.substring(separatorStart)
            if (left) {
                return head
            }
            return tail
        }

        /**
         * Adds the left-edge node with index -3, then one node for each gap between characters, at
         * x = left + half unit + width of the first i characters. For "12.5" the gap nodes have
         * indices 1, 2 and 3; no right-edge node is added here.
         */
        override fun addLeftNode() {
            getPad()?.getNodeList()?.add(
                CursorNode(getBounds().left, getBounds().centerY(),
                    -3,
                    arrayListOf(this)
                )
            )
            for (i in 1 until length) {
                getPad()?.getNodeList()?.add(
                    CursorNode(getBounds().left + getUnit()/2 +
                            getPaint().measureText(text.substring(0, i)).toInt(),
                        getBounds().centerY(), i,
                        arrayListOf<PadElement>(this)
                    )
                )
            }
        }
        fun onCursorMoved(cursorPos: Int) {
            return
        }

        /**
         * index runs from 0 to length; inserting '3' at 1 in "12" gives "132".
         */
        fun insertChar(c: Char, index: Int) {
            text = StringBuilder().append(text.substring(0, index)).append(c)
                .append(text.substring(index, length)).toString()
            length++
            syncValue()
        }

        override fun draw(canvas: Canvas) {
            canvas.drawText(text.substring(0, length), getBounds().left + getUnit().toFloat()/2, getBounds().bottom + (getStyle()?.offset ?: 0F), getPaint())
        }
        fun setText(newTextOnScreen: String) {
            text = newTextOnScreen
            length = text.length
            syncValue()
        }
        /**
         * Keeps the head and returns the tail to the caller: "123" at 1 keeps "1" and returns
         * "23".
         */
        fun splitAt(separatorStart: Int): String {
            val tail = text.substring(separatorStart)
            text = text.substring(0, separatorStart)
            length = text.length
            syncValue()
            return tail
        }
        /**
         * index is the position just after the character to remove, so it must be 1..length; "123"
         * with index 2 removes '2' to give "13". The removed character is recorded as its own
         * NumberElement before the text changes.
         */
        fun deleteChar(index: Int) {
            getPad()?.recordDeleted(NumberElement(text.substring(index-1, index), getParent()))
            text = StringBuilder().append(text.substring(0, index-1))
                .append(text.substring(index, length)).toString()
            length--
            syncValue()
        }
        override fun getLabel(): String {
            return text
        }
        override fun getText(): String {
            return code
        }
        override fun getPadType(): PadType {
            return elementType
        }
        override fun getScale(): Float {
            return spacing
        }
        override fun getWidth(): Float {
            return getPaint().measureText(text) + getUnit()
        }
        open fun getSymbol(): String {
            return symbol
        }
        override fun setSpacing(offset: Float) {
            return
        }
        override fun getKey(): String {
            return getSymbol() + "(" + text + ")"
        }
        /**
         * Colour is set only when the element is attached to a pad or a sum view.
         */
        override fun updateFont() {
            if (getPad() != null || getSumView() != null) {
                getPaint().setColor(((getPad()?.context ?:
                            getSumView()!!.context) as MainActivity).textColor
                )
            }
        }
        /**
         * The new ValueNode gets this element's Complex, an empty second argument, the code "N"
         * and the same visibility.
         */
        open fun copy(): ValueNode {
            val n = ValueNode(this.getValue(), "", getText())
            n.setVisible(isVisible())
            return n
        }
        fun getLength(): Int {
            return length
        }
    }
