/*
 * Builds and evaluates a one-argument function such as "sin(" inside the expression pad tree. The
 * three inserts run in an order that leaves the children as the name text, then the empty argument
 * pad, then ")", because the pad inserted last at index 1 pushes ")" to index 2. evaluate lets
 * PadContext evaluate the contents, returns any error unchanged, then applies the function picked
 * by mType to the complex result.
 */
package com.soldelin.physicalc

import java.math.BigDecimal

internal class FunctionButton(private var mType: String, parent: PadContext): PadContext(parent)
{
    private val priority = 2
    override fun getPadType() = PadType.PREOPPAD
    private val prefix = "p"

    init
    {
        setFontSize(scale)
        insertElement(TextElement(mType, this),0)
        insertElement(TextElement(")", this),1)
        insertElement(EmptyPad(this),1)
    }

    override fun getLabel():String
    {
        // Drops the last character of mType, e.g. "cos(" gives "cos".
        return(mType.substring(0, mType.length - 1))
    }

    override fun getKey():String
    {
        // For "cos(" this builds the key "p(cos)".
        return(prefix + '(' + mType.substring(0, mType.length - 1) + ')')
    }

    override val depth: Int
        get() = priority

    override fun evaluate(): ValueNode
    {
        val nodeValue = super.evaluate()
        if (!(nodeValue.errorCode.isEmpty()))
            return(nodeValue)
        val subExpr = nodeValue.expression
        // The pad's context must be a MainActivity or this cast throws ClassCastException.
        val mainActivity = (pad!!.context as MainActivity)
        val degRad = mainActivity.degRad
        // Only the six circular trig functions and their inverses receive the degree/radian
        // setting; the hyperbolic, logarithm and complex-part cases ignore it.
        val result = when (mType)
        {
            "cos(" -> subExpr.cos(degRad)
            "sin(" -> subExpr.sin(degRad)
            "tan(" -> subExpr.tan(degRad)
            "acos(" -> subExpr.acos(degRad)
            "asin(" -> subExpr.asin(degRad)
            "atan(" -> subExpr.atan(degRad)
            "cosh(" -> subExpr.cosh()
            "sinh(" -> subExpr.sinh()
            "tanh(" -> subExpr.tanh()
            "acosh(" -> subExpr.acosh()
            "asinh(" -> subExpr.asinh()
            "atanh(" -> subExpr.atanh()
            "ln(" -> subExpr.log()
            "log(" -> subExpr.logBase(10.0)
            "Re(" -> subExpr.realPart()
            "Im(" -> subExpr.imaginaryPart()
            "arg(" -> subExpr.argument()
            else -> Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true)
        }
       // An invalid result keeps its value but carries the error code "maths", which callers see
       // as a non-empty errorCode.
       val errorCode = if (result.isValid) "" else "maths"
        return ValueNode(result, errorCode, "")
    }


}
