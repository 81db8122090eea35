package com.soldelin.physicalc

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import java.math.BigDecimal

// Class to handle the pad button for square root.
internal class SquareRootKey(
        parent: PadContext?) : PadContext(parent) {
    override fun getPadType(): PadType
        {
            return layoutType
        }

    override fun getScale(): Float
        = weight

    /* The pad text. The 'back end' code for it, eg, '+', '-' ..., is the symbol. */
    override fun getLabel(): String
        = "√"

    /**
     * Extra room for the root sign's tick, for example height 150 adds 10.
     */
    override fun getWidth(): Float
        = super.getWidth() + height / 15

    private val layoutType: PadType = PadType.SQRTPAD
    private val span = 1
    private val weight = 2F
    private var symbol = "s"
    private val path = Path()


// ======================================================================================================
//  evaluate
//
// Override the parent class method. Call parent to find argument of square root.
// ======================================================================================================

    override fun evaluate(): ValueNode {
        // An error from the argument is passed through unchanged. Otherwise the root is computed
        // as arg^0.5; BigDecimal(0.5) is exact because 0.5 is a binary fraction.
        var result = super.evaluate()
        if (result.errorCode.isEmpty()) {
            val arg1 = result.expression
            val root = BigDecimal(0.5)
            val expression: Complex =
                arg1.pow(Complex(root, BigDecimal.ZERO, 1))
            result = ValueNode(expression, "", "")
        }
        return result
    }

    override fun updateFont() {
        if (pad!=null || sumView!=null) {
            val context = pad?.context ?: sumView!!.context
            paint.color = (context as MainActivity).textColor
        }
    }

    override val code: String
        get() = symbol
    override val depth: Int
        get() = span


    /* Draw the root sign: the tick, the shaft and the vinculum over the contents. */
    override fun draw(canvas: Canvas) {
        // The children are drawn first and the sign is stroked over them.
        super.draw(canvas)

        // -vinc- = height of the vinculum, i.e., the over-bar of the root sign.
        // -left- = height of the lowest point of the root sign.
        val vinc: Float = topBottom.x - bounds.height() / 10
        val left: Float = topBottom.y + bounds.height() / 10
        // The style's offset shifts the whole sign down.
        val dotted: Float =
            if (style != null) style!!.offset else 0F

        path.reset()
        // The tick starts a quarter height above the lowest point, drops across the spacer at
        // index 0, rises to the bar, then runs to the right edge of the last element.
        path.moveTo(bounds.left + height / 20, left - bounds.height() / 4 + dotted)
        path.lineTo(getElement(0).bounds.centerX(), left + dotted)
        path.lineTo(getElement(0).bounds.right - getElement(0).bounds.width() / 10, vinc + dotted)
        path.lineTo(getElement(elements.size - 1).bounds.right, vinc + dotted)
        canvas.drawPath(path, paint)
    }

    init {
        val parentElement: PadContext? = parent
        // parent must be non-null despite its type, otherwise this throws.
        height = parentElement!!.height
        setFontSize(scale)
        // Index 0 is a spacer under the tick and index 1 is the empty slot for the argument.
        insertElement(TextElement(" ", this), 0)
        insertElement(EmptyPad(this), 1)
        paint.style = Paint.Style.STROKE
        // Stroke scales with height, for example height 110 gives 2.
        paint.strokeWidth = height / 55
    }
}
