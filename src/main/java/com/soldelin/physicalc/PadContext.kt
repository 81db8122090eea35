/*
 * Builds and manages a tree of calculator pad elements in which each context holds an ordered
 * child list that it lays out left to right, draws, serialises and evaluates. Layout places this
 * context after its earlier siblings and then lays out every child recursively, so parents must
 * have bounds before children. The evaluate method turns the children into a single ValueNode in
 * fixed stages: syntax checks, recursive evaluation of subcontexts, negation, ÷×ᴇ, implicit
 * multiplication and finally +−. Typed or pasted text is parsed by pasteCode, which tracks a
 * moving insertion parent as brackets, fractions, powers and functions open and close, then hands
 * the collected top-level elements to the pad in one insertElements call.
 */
package com.soldelin.physicalc

import android.graphics.Canvas
import androidx.core.text.HtmlCompat
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

open class PadContext(initParent: PadContext?): PadElement(initParent) {
    /**
     * Width is the padding plus the sum of all child widths, e.g. padding 4 with children of width
     * 10 and 20 gives 34.
     */
    override fun getWidth(): Float
        {
            var xOffset: Float = padding
            for (i: Int in elements.indices) {
                xOffset += this.getElement(i).width
            }
            return xOffset
        }
    /**
     * The padding set here is added once to the width by getWidth, and half of it is used by each
     * child's layout as a left inset.
     */
    override fun setSpacing(scSpacing: Float) {padding = scSpacing}
    open var padding = 0f
    /**
     * True only when there is more than one child and the child at index (depth+1)/2 is not a
     * placeholder; depth 0 checks index 0, while depth 1 or 2 checks index 1 (integer division).
     */
    open fun needsBrackets(): Boolean {
        return (!(elements[(depth+1).div(2)] is EmptyPad)) && elements.size > 1
    }
    /**
     * Appends each child's key, and for a child context wraps that child's own serialised children
     * in braces, recursing to any depth.
     */
    fun printSaveCode(element: PadContext, code: String = ""): String {
        var str = code
        for(child in element.elements) {
            str += child.getKey()
            if(child is PadContext) {
                str += "{"
                // The recursive call receives the text built so far and returns it extended, so
                // the result replaces str rather than being appended to it.
                str = child.printSaveCode(child, str)+"}"
            }
        }
        return str
    }
    /**
     * A fromIndex or toIndex of -1 means the first or last child, and the slice includes both
     * ends, e.g. 2 and 4 copy children 2, 3 and 4. A positive split cuts the text of the first or
     * last element in the range, and both cuts apply when the range holds a single element. Those
     * split elements are cast to NumberElement.
     */
    fun printCopyCode(element: PadContext, code: String, fromIndex: Int = -1, fromIndexSplit: Int = -1, toIndex: Int = -1, toIndexSplit: Int = -1): String {
        var str = code
        val adjFIndex = if(fromIndex == -1) 0 else fromIndex
        val adjTIndex = if(toIndex == -1) element.elements.size - 1 else toIndex
        val range = element.elements.slice(IntRange(adjFIndex, adjTIndex))
        range.forEachIndexed { index, padElement ->
            val addedStr = if(index == 0 && index == range.size - 1 && toIndexSplit > 0 && fromIndexSplit > 0) {
                (padElement as NumberElement).splitText(false, fromIndexSplit, toIndexSplit)
            } else if(index == 0 && fromIndexSplit > 0) {
                (padElement as NumberElement).splitText(false, fromIndexSplit)
            } else if(index == range.size - 1 && toIndexSplit > 0) {
                (padElement as NumberElement).splitText(true, toIndexSplit)
            } else {
                padElement.label
            }
            str += addedStr
            // A nested context is copied whole with no split, in parentheses when needsBrackets is
            // true, followed by ∗ for a conjugate or the closing | for an absolute value.
            if(padElement is PadContext) {
                val brackets = padElement.needsBrackets()
                str += if (brackets) "(" else ""
                str = padElement.printCopyCode(padElement, str)
                str += if (brackets) ")" else ""
                if (padElement is ConjugateElement) {
                    str += "∗"
                } else if (padElement is AbsoluteValue) {
                    str += "|"
                }
            }
        }
        return str
    }

    /**
     * Insertion points in addPasteElement keep the last depth/2 children at the end of the list,
     * and needsBrackets reads index (depth+1)/2.
     */
    open val depth: Int = 0

    /**
     * Serialised by printSaveCode as the key written before the opening brace.
     */
    open val code: String = ""
    override fun getKey(): String {
        return code
    }
    /**
     * Calls updateFont on every descendant, at any depth; this class's own updateFont does
     * nothing.
     */
    fun resetAll(element: PadContext) {
        for(child in element.elements) {
            child.updateFont()
            if(child is PadContext) {
                child.resetAll(child)
            }
        }
    }
    override fun getLabel(): String
        {
            return ""
        }
    override fun getText(): String {
        return symbol
    }
    /**
     * Shifts this context and every descendant vertically by the same amount; text elements also
     * move their built path, because it is not recomputed here.
     */
    fun offsetBy(yOffset: Float) {
        bounds.offset(0f, yOffset)
        topBottom.offset(yOffset, yOffset)
        elements.forEach {
            if(it is PadContext) {
                it.offsetBy(yOffset)
            } else {
                it.bounds.offset(0f, yOffset)
                it.topBottom.offset(yOffset, yOffset)
                if(it is TextElement) {
                    it.shiftPath(yOffset)
                }
            }

        }
    }
    override fun getPadType(): PadType {
        return type
    }
    override fun updateFont(){}
    /**
     * The context itself draws nothing; children are drawn in list order.
     */
    override fun draw(canvas: Canvas) {
        for(i: Int in elements.indices) {
            elements[i].draw(canvas)
        }
    }
    /**
     * Every placeholder is removed before inserting, and the index is reduced by the number
     * removed. For example, inserting x at index 2 into [Empty, a, b] removes one placeholder and
     * inserts at 1, giving [a, x, b].
     */
    open fun insertElement(toAdd: PadElement, index: Int) {
        var emptyPadsRemoved = 0
        val it = elements.iterator()
        while(it.hasNext()) {
            val element = it.next()
            if(element is EmptyPad) {
                it.remove()
                emptyPadsRemoved++
            }
        }
        elements.add(index - emptyPadsRemoved, toAdd)
    }
    /**
     * A child of initParent is still only in the pending paste list, so it is dropped from that
     * list. Any other element is removed from its real parent without recording an edit.
     */
    fun detachElement(toDel: PadElement, newElements: ArrayList<PadElement>, initParent: PadContext) {
        if(toDel.parent == initParent) {
            newElements.remove(toDel)
        } else {
            toDel.parent!!.removeElement(toDel, false)
        }
    }
    /**
     * Unless recordEdit is false, the deletion is reported to the pad first; in that case the
     * element must be non-null.
     */
    open fun removeElement(element: PadElement?, recordEdit: Boolean = true) {
        if(recordEdit) pad?.recordDeleted(element!!)
        this.elements.remove(element)
    }
    /**
     * Adds a pasted element either to the pending top-level list (when the current parent is
     * initParent) or into currentParent before its trailing depth/2 children. When multiplying, a
     * fraction, power or conjugate first absorbs the preceding element into its first slot. For
     * example, with 2 pending, the fraction from "/" takes 2 as its numerator and 2 leaves the
     * list. A preceding BracketPad gives up only its content, and the bracket itself is discarded.
     */
    fun addPasteElement(toAdd: PadElement, newElements: ArrayList<PadElement>, initParent: PadContext, currentParent: PadContext, addToClosingBracket: Boolean, isMultiplying: Boolean = true) : Boolean {
        if(currentParent == initParent) {
            if((toAdd is FractionElement || toAdd is IndicesContainer || toAdd is ConjugateElement) && isMultiplying && newElements.size >= 1) {
                val lastEl = newElements[newElements.size - 1]
                val firstInFraction = toAdd.getElement(0) as PadContext
                if(lastEl is BracketPad) {
                    if(lastEl.getElement(1) !is EmptyPad) {
                        // The slice from 1 to size-depth is the content between the bracket's
                        // opening element and its closing elements; it is moved in only when index
                        // 1 is not a placeholder.
                        lastEl.elements.slice(IntRange(1, lastEl.elements.size - lastEl.depth)).forEachIndexed { index,  padElement ->  firstInFraction.insertElement(padElement, max(1, index)); padElement.attachTo(firstInFraction)}
                    }
                } else {
                    firstInFraction.insertElement(lastEl, 1)
                    lastEl.attachTo(firstInFraction)
                }
                newElements.remove(lastEl)
            }
            newElements.add(toAdd)
        } else {
            if((toAdd is FractionElement || toAdd is IndicesContainer || toAdd is ConjugateElement) && isMultiplying && currentParent.elements.size >= 1) {
                // Takes the last content element, the one just before the trailing depth/2
                // children.
                val lastEl = currentParent.getElement(currentParent.elements.size - 1 - currentParent.depth/2)
                val firstInFraction = toAdd.getElement(0) as PadContext
                if(lastEl is BracketPad) {
                    if(lastEl.getElement(1) !is EmptyPad) {
                        lastEl.elements.slice(IntRange(1, lastEl.elements.size - lastEl.depth)).forEachIndexed { index,  padElement ->  firstInFraction.insertElement(padElement, max(1, index)); padElement.attachTo(firstInFraction)}
                    }
                } else {
                    firstInFraction.insertElement(lastEl, 1)
                    lastEl.attachTo(firstInFraction)
                }
                currentParent.removeElement(lastEl, false)
            }
            currentParent.insertElement(toAdd, currentParent.elements.size - currentParent.depth/2)
        }
        // True tells pasteCode to climb out of the current container: this happens only for a leaf
        // added while addToClosingBracket is set.
        return addToClosingBracket && !(toAdd is PadContext)
    }
    override fun layout() {
        // The extremes start inverted, so the first real child extent cascaded in replaces both
        // values.
        topBottom.set(99999f, -99999f)
        // Layout requires this context to be attached to a parent that already has bounds;
        // IndicesPad keeps its own vertical position.
        val index: Int = parent!!.elements.indexOf(this)
        if(this !is IndicesPad) {
            setBoundsCentred(parent!!.bounds.centerY())
        }
        // Left edge is the parent's left plus half the parent's padding plus the widths of earlier
        // siblings, e.g. 100 + 8/2 + 10 + 20 = 134.
        bounds.left = parent!!.bounds.left
        bounds.left += parent!!.padding/2
        for(i: Int in 0 until index) {
            bounds.left += parent!!.elements[i].width
        }
        addLeftNode()
        // Children are laid out before the right edge is set, and text paths are built only after
        // every child has bounds.
        for(i: Int in elements.indices) {
            this.getElement(i).layout()
        }
        bounds.right = bounds.left + this.width
        cascadeTopBottom(topBottom) // the extent of the children widens the parent's, as a leaf's does in PadElement.layout

        for(i: Int in elements.indices) {
            if(this.getElement(i) is TextElement) {
                (this.getElement(i) as TextElement).buildPath()
            }
        }
        reqReDraw(true)
        addRightNode()
    }

    /**
     * Brackets, functions and absolute values replace the placeholder at index 1 and insert before
     * their last (closing) child. For example, ["(", Empty, ")"] with x becomes ["(", x, ")"]. A
     * square root replaces index 1 but appends at the end, and other contexts drop a leading
     * placeholder at index 0.
     */
    fun appendElement(toAdd: PadElement) {

        if(this is BracketPad || this is FunctionButton || this is AbsoluteValue) {
            if(getElement(1) is EmptyPad) {
                removeElementAt(1)
            }
            elements.add(elements.size - 1, toAdd)

        } else if(this is SquareRootKey) {
            if(getElement(1) is EmptyPad) {
                removeElementAt(1)
            }
            elements.add(elements.size, toAdd)
        } else if(elements.size>0) {
            if(getElement(0) is EmptyPad) {
                removeElementAt(0)
            }
            elements.add(elements.size, toAdd)
        } else {
            elements.add(elements.size, toAdd)
        }
    }
    private fun removeElementAt(i: Int) {
        elements.removeAt(i)
    }
    /**
     * Searches only children and grandchildren and returns the first placeholder found, skipping
     * exclude at the grandchild level. It returns this when no placeholder is found.
     */
    fun findEmptyPads(exclude: PadElement = this): PadElement {
        for(element in elements) {
            if(element is EmptyPad) return element
            for(subElement in element.elements) {
                if(subElement.getPadType() === PadType.EMPTYPAD && subElement != exclude) return subElement
            }
        }
        return this
    }
    /**
     * Flags every direct-child placeholder as an error, not just the first, and reports whether
     * any was found.
     */
    private fun markCursors(): Boolean {
        var cursorsPresent = false
        for(i: Int in elements.indices) {
            if(elements[i] is EmptyPad) {
                elements[i].addErrorElement(true)
                cursorsPresent = true
            }
        }
        return cursorsPresent
    }
    /**
     * Returns false on a placeholder, a subcontext or value with an error, or a number straight
     * after an HtmlElement. Otherwise it returns whether both operator passes succeed on a working
     * copy. Subcontexts are evaluated again here, so their error marks can be set as a side
     * effect.
     */
    private fun isIncomplete(): Boolean {
        val elementsCopy = ArrayList<PadElement>(emptyList())

        for(el in elements) {
            if(el !is TextElement) {
                elementsCopy.add(el)
            }
        }
        for(i: Int in elementsCopy.indices) {
            if(elementsCopy[i] is EmptyPad) {
                return false
            }
            if(elementsCopy[i] is PadContext) {
                elementsCopy[i] = (elementsCopy[i] as PadContext).evaluate()
                if((elementsCopy[i] as ValueNode).errorCode.isNotEmpty()) {
                    return false
                }
            } else {
                if(i != elementsCopy.size - 1) {
                    if(elementsCopy[i] is HtmlElement) {
                        if(elementsCopy[i+1].getPadType() == PadType.NUMBERELEMENT) {
                            return false
                        }
                    } else if(elementsCopy[i] is PadContext) {
                        if(elementsCopy[i+1].getPadType() == PadType.NUMBERELEMENT) {
                            return false
                        }
                    }
                }
                if(elementsCopy[i] is ValueNode) {
                    if((elementsCopy[i] as ValueNode).errorCode.isNotEmpty()) {
                        return false
                    }
                }
            }
        }
        // The ÷× pass runs before the +− pass, and ᴇ is not resolved here.
        return resolveOperators(elementsCopy, "÷×").isEmpty() && resolveOperators(elementsCopy, "+−").isEmpty()
    }
    /**
     * Returns a ValueNode whose errorCode is empty on success, or "empty", "syntax", "maths" or
     * the code of a failing subcontext. Each stage rewrites a working list, so the on-screen
     * children are only marked, never reordered.
     */
    open fun evaluate(): ValueNode {
        // An empty context yields zero with the code "empty", and that code is passed upward by
        // callers of evaluate.
        if(elements.size == 0) return ValueNode(Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1), "empty", "")

        val elementsCopy = ArrayList<PadElement>(emptyList())
        //mark empty pads as errors and return a syntax error
        val cursorsPresent= this.markCursors()
        if (cursorsPresent) {
            return ValueNode(Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1), "syntax", "")
        }
        // TextElements are skipped and NumberElements are copied; every entry keeps its on-screen
        // element through setDrawnElement, so later error marks reach the display.
        for(i: Int in this.elements.indices) {
            if(this.getElement(i) !is TextElement) {
                if(this.getElement(i) !is EmptyPad ) {
                    val toAdd: PadElement = if(this.getElement(i) is NumberElement) {
                        (this.getElement(i) as NumberElement).copy()
                    } else {
                        this.getElement(i)
                    }
                    elementsCopy.add(toAdd)
                    elementsCopy[elementsCopy.size - 1].setDrawnElement(this.getElement(i))
                }
            }
        }
        //return syntax error if a number ("N") directly follows another value or a subcontext
        for(i: Int in 0 until elementsCopy.size - 1) {
            // Only a number following a non-number value or a subcontext is rejected; a number
            // followed by a subcontext is allowed and is multiplied later.
            if(((elementsCopy[i] is ValueNode && (elementsCopy[i] as ValueNode).origin != "N" || elementsCopy[i] is PadContext))  && (elementsCopy[i+1] is ValueNode && (elementsCopy[i+1] as ValueNode).origin == "N")) {
                elementsCopy[i].drawnElement.addErrorElement(true)
                elementsCopy[i+1].drawnElement.addErrorElement(true)
                return ValueNode(Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1), "syntax", "")
            }
        }
        //evaluate and replace subcontexts with valuenodes
        for(i: Int in elementsCopy.indices) {
            // Each subcontext is evaluated recursively and replaced in place, keeping the list
            // length and indices unchanged. The first failure returns at once, marking the
            // subcontext with true when isIncomplete returns true and with false otherwise.
            if(elementsCopy[i] is PadContext) {
                val toDelete = (elementsCopy[i])
                val result = (elementsCopy[i] as PadContext).evaluate()
                if(result.errorCode.length > 0) {
                    return if((elementsCopy[i] as PadContext).isIncomplete()) {
                        //highlight subcontext in error colour
                        elementsCopy[i].drawnElement.addErrorElement(true)
                        result
                    } else {
                        elementsCopy[i].drawnElement.addErrorElement(false)
                        result
                    }

                } else {
                    result.setDrawnElement(elementsCopy[i])
                    elementsCopy.add(i, result)
                    elementsCopy.remove(toDelete)
                }
            }
        }
        //apply negation operators to the following value
        var i = 0
        // One left-to-right pass: a negated OperatorElement followed by an error-free value
        // becomes that value times -1. The decrement cancels the increment so scanning resumes at
        // the new value.
        while(i < elementsCopy.size - 1) {
            // For example, [negated −, 3] becomes [-3]. A negation followed by an erroring value
            // or by no value is left in place and is caught by the first-element check below.
            if(elementsCopy[i] is OperatorElement && elementsCopy[i+1] is ValueNode && (elementsCopy[i] as OperatorElement).isNegated()) {
                if((elementsCopy[i+1] as ValueNode).errorCode.isEmpty()) {
                    val negation = elementsCopy[i]
                    val value = elementsCopy[i+1]
                    val toAdd = (elementsCopy[i+1] as ValueNode).expression.multiply(Complex(BigDecimal(-1), BigDecimal.ZERO))
                    elementsCopy.add(i, ValueNode(toAdd, "", ""))
                    elementsCopy.remove(negation)
                    elementsCopy.remove(value)
                    elementsCopy[i].setDrawnElement(negation.drawnElement)
                    i -= 1
                }
            }
            i += 1
        }
        //return syntax error for the first element that is not visible
        for(element in elementsCopy) {
            if(!element.isVisible()) {
                element.drawnElement.addErrorElement(true)
                return ValueNode(Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1), "syntax", "")
            }
        }
        //resolve divisions, multiplications and exponents
        val expString = resolveOperators(elementsCopy, "÷×ᴇ")
        if(expString.isNotEmpty()) {
            //return error
            return ValueNode(Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1), expString, "")
        }

        //multiply adjacent values
        var i2 = 0
        // Runs after explicit ÷× but before +−. For example, 1÷2(3) becomes [0.5, 3] and then 1.5.
        // The product keeps the right operand's on-screen element.
        while(i2 < elementsCopy.size - 1) {
            if(elementsCopy[i2] is ValueNode && elementsCopy[i2+1] is ValueNode) {
                val left = elementsCopy[i2]
                val right = elementsCopy[i2+1]
                val product = (elementsCopy[i2] as ValueNode).expression.multiply((elementsCopy[i2+1] as ValueNode).expression)
                elementsCopy.add(i2, ValueNode(product, "", ""))
                elementsCopy[i2].setDrawnElement(right.drawnElement)
                elementsCopy.remove(left)
                elementsCopy.remove(right)
                i2 -= 1
            }
            i2 += 1
        }
        //resolve additions/subtractions
        val sumString = resolveOperators(elementsCopy, "+−")
        if(sumString.isNotEmpty()) {
            //return error
            return ValueNode(Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1), sumString, "")
        }
        //return syntax error for a negation with no value after it
        if(elementsCopy[0] !is ValueNode) {
            elementsCopy[0].drawnElement.addErrorElement(true)
            return ValueNode(Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1), "syntax", "")
        }
        //switch to radians if the result has an imaginary part
        val context = this.pad!!.context as MainActivity
        if(context.degRad) {
            if((elementsCopy[0] as ValueNode).expression.imaginary != BigDecimal.ZERO) {
                context.toggleDegRad()
                showToast("Complex numbers detected - switching to radians", context, 1, false)
            }
        }
        return elementsCopy[0] as ValueNode
    }
    /**
     * Replaces each non-negated operator listed in operators, together with its left and right
     * values, by a single result ValueNode, mutating list in place. It returns "" when every
     * operator resolves, "syntax" when a neighbour is missing, not a value or invisible, and
     * "maths" when a result is invalid.
     */
    private fun resolveOperators(list: ArrayList<PadElement> ,operators: String): String {
        var i = 0
        while(i < list.size) {
            if(list[i] is OperatorElement) {
                if(operators.contains((list[i] as OperatorElement).getType()) && !(list[i] as OperatorElement).isNegated()) {
                    if(i < list.size) {
                        val subList = arrayOfNulls<PadElement?>(3)
                        var valid = true
                        for(offset: Int in 0..2) {
                            // An operator at either end reads index -1 or list.size, and a
                            // neighbour of the wrong type fails its cast; both land in the catch,
                            // which appends a syntax node and clears valid.
                            subList[offset] = try {
                                if(!list[i+offset-1].isVisible() && valid) {
                                    list.add(ValueNode(Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1),"syntax", ""))
                                    valid = false
                                }
                                if(offset == 1) {
                                    list[i+ offset -1] as OperatorElement
                                } else {
                                    list[i+ offset -1] as ValueNode
                                }
                            } catch (e: Exception) {
                                list.add(ValueNode(Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1),"syntax",""))
                                valid = false
                                null
                            }
                        }
                        for(offset: Int in 0..2) {
                            if(subList[offset] != null) {
                                // Once the group is invalid, each found neighbour other than a
                                // syntax marker is removed from the list and highlighted.
                                if(!valid || !subList[offset]!!.isVisible()) {
                                    if(subList[offset] !is ValueNode || (subList[offset] as ValueNode).errorCode != "syntax") {
                                        list.remove(subList[offset])
                                        subList[offset]!!.drawnElement.addErrorElement(true)
                                    }
                                }
                            }
                        }
                        if(!valid) {
                            return "syntax"
                        }
                        if(subList[0] is ValueNode && subList[2] is ValueNode) {
                            val type = (subList[1] as OperatorElement).getType()
                            val internalResult = when (type) {
                                "÷" -> (subList[0] as ValueNode).expression.divide((subList[2] as ValueNode).expression)
                                "+" -> (subList[0] as ValueNode).expression.addOrSubtract((subList[2] as ValueNode).expression, false)
                                "−" -> (subList[0] as ValueNode).expression.addOrSubtract((subList[2] as ValueNode).expression, true)
                                "×" -> (subList[0] as ValueNode).expression.multiply((subList[2] as ValueNode).expression)
                                "ᴇ" -> {
                                    val c = Complex(BigDecimal.TEN, BigDecimal.ZERO).pow((subList[2] as ValueNode).expression)
                                    if(c.isValid()) (subList[0] as ValueNode).expression.multiply(c) else c
                                }
                                else -> Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1, true)
                            }
                            // An invalid Complex result becomes a "maths" error that highlights
                            // all three elements and stops the pass.
                            val error = if(internalResult.isValid()) "" else "maths"
                            val valueNode = ValueNode(internalResult, error, "")
                            list.add(i, valueNode)
                            if(valueNode.errorCode.length == 0) {
                                list[i].setDrawnElement(subList[2]!!.drawnElement)
                            } else {
                                for(i in 0..2) {
                                    if(subList[i] != null) {
                                        subList[i]!!.drawnElement?.addErrorElement(true)
                                    }
                                }
                                return valueNode.errorCode
                            }
                            for(k in 0..2) {
                                list.remove(subList[k])
                            }
                            // Three entries became one at i-1, so after the increment the scan
                            // resumes at the new value, letting chains continue left to right.
                            i -= 2
                        }
                    }
                }
            }
            i += 1
        }
        return ""
    }
    /**
     * getText returns this symbol, getPadType returns type, and getScale returns minWidth.
     */
    private val symbol: String = "P"
    private val type = PadType.PADELEMENT
    private val minWidth: Float =
        2.0f
    override fun getScale(): Float
        {
            return minWidth
        }
    /**
     * Parses text one character at a time, collecting top-level elements and inserting them in one
     * call at the end. ASCII forms are mapped first: * to ×, - to −, sqrt to √, and E to ᴇ
     * between a number and a digit or sign (1E5); any other E is the memory E.
     */
    fun pasteCode(pasteCode: String, availConsts: Array<Constant>) {
        // Top-level elements wait in this list, while nested ones are inserted straight into their
        // containers as parsing goes on.
        val pastedElements = ArrayList<PadElement>(emptyList())
        var code2 = pasteCode.replace('*', '×')
        var parentToBe = this
        code2 = code2.replace('-', '−')
        code2 = code2.replace("sqrt", "√")
        code2 = code2.replace(Regex("(?<=[0-9.])E(?=[0-9.−+])"), "ᴇ")
        var itemToPaste = ""
        var multiplying = false
        // Constants are ordered by rendered symbol length, longest first, so that matchesName
        // meets the longest symbol that starts the text before any shorter one.
        val sortedConstants = availConsts.sortedWith(SymbolLengthComparator()).reversed().toTypedArray()
        // Longer names come before their endings (asinh, sinh, sin), so the prefix check in
        // matchesName finds the longest fitting name first.
        val functionNames = arrayOf("asinh","acosh","atanh","asin","acos","atan","sinh","cosh","tanh","sin","cos","tan","log","ln")
        // parentToBe is where the current token goes and parentAfter is where following tokens go;
        // itemToPaste grows one character at a time until it forms a token.
        while(code2.isNotEmpty()) {
            val nextChar = code2[0]
            itemToPaste += nextChar
            code2 = code2.substring(1)
            var elementToPaste = pad!!.mNullElement
            var parentAfter: PadContext = parentToBe
            // A number is emitted only once the next character is not numeric, so a multi-digit
            // run such as 34 becomes one NumberElement.
            if(itemToPaste.isNumeric() && (code2.isEmpty() || (code2.isNotEmpty() && !code2[0].isNumericChar()))) {
                elementToPaste = NumberElement(itemToPaste, parentToBe)
                parentAfter = parentToBe
            } else if(!arrayOf("×","÷","−", "+", "ᴇ").contains(itemToPaste)) {
                // "|" closes the current absolute value by climbing to its parent when its last
                // content is a context or a number; otherwise it opens a new AbsoluteValue.
                if(itemToPaste == "|") {
                    if(parentToBe is AbsoluteValue) {
                        val indexInEl = parentToBe.getElement(parentToBe.elements.size - 2)
                        if(indexInEl is PadContext || indexInEl is NumberElement) {
                            parentAfter = parentToBe.parent!!
                        } else if(parentToBe != this) {
                            elementToPaste = AbsoluteValue(parentToBe)
                            parentAfter = elementToPaste
                        } else {
                            parentAfter = parentToBe
                        }
                    } else {
                        elementToPaste = AbsoluteValue(parentToBe)
                        parentAfter = elementToPaste
                    }
                    itemToPaste = ""
                } else if(itemToPaste == "(") {
                    // After "/", "√", "^" or a function, the new container already acts as the
                    // bracket, so "(" creates nothing and only clears the flag, as in sin(30).
                    if(multiplying) {
                        parentAfter = parentToBe
                        multiplying = false
                    } else {
                        elementToPaste = BracketPad(parentToBe)
                        parentAfter = elementToPaste
                    }
                    itemToPaste = ""
                } else if(itemToPaste == ")") {
                    // Inside a denominator or exponent, ")" climbs two levels, past the pad and
                    // its container. A bracket that holds only a fraction or power is dissolved:
                    // the container moves to the bracket's parent and the bracket is detached.
                    if(parentToBe is FractionPad || parentToBe is IndicesPad) {
                        parentAfter = parentToBe.parent!!.parent!!
                    } else if(parentToBe is BracketPad && (parentToBe.getElement(1) is FractionElement || parentToBe.getElement(1) is IndicesContainer) && parentToBe.elements.size == 3) {
                        val toMove = parentToBe.getElement(1)
                        val parent = parentToBe.parent!!
                        toMove.attachTo(parent)
                        detachElement(parentToBe, pastedElements, this)
                        addPasteElement(toMove, pastedElements, this, parent, multiplying, false)
                        parentAfter = parent
                    } else if(parentToBe != this) {
                        parentAfter = parentToBe.parent!!
                    }
                    itemToPaste = ""
                } else if(itemToPaste == "/") {
                    // Following tokens go into the denominator. The flag makes addPasteElement
                    // pull the preceding element into the numerator, and makes a following "("
                    // open nothing new.
                    elementToPaste = FractionElement(parentToBe)
                    parentAfter = elementToPaste.getElement(1) as FractionPad
                    multiplying = true
                } else if(itemToPaste == "∗") {
                    elementToPaste = ConjugateElement(parentToBe)
                    parentAfter = parentToBe
                } else if(itemToPaste == "√") {
                    elementToPaste = SquareRootKey(parentToBe)
                    parentAfter = elementToPaste
                    multiplying = true
                } else if(itemToPaste == "^") {
                    elementToPaste = IndicesContainer(parentToBe)
                    parentAfter = elementToPaste.getElement(1) as IndicesPad
                    multiplying = true
                } else {
                    // A matched token is kept only if matchesName finds no longer function or
                    // constant name starting here; otherwise it is discarded and reading continues
                    // with more characters.
                    elementToPaste = elementForToken(itemToPaste, parentToBe, sortedConstants, functionNames)
                    if(elementToPaste != pad!!.mNullElement && matchesName(itemToPaste + code2, sortedConstants, functionNames, itemToPaste)) {
                        itemToPaste = ""
                    } else {
                        elementToPaste = pad!!.mNullElement
                    }
                    if(elementToPaste is FunctionButton) {
                        multiplying = true
                        parentAfter = elementToPaste
                    } else {
                        parentAfter = parentToBe
                    }
                }
            } else {
                elementToPaste = OperatorElement(nextChar.toString(), parentToBe)
                parentAfter = parentToBe
            }
            if(elementToPaste != pad!!.mNullElement) {
                // For example, in 2/3+1 the 3 enters the denominator and the call returns true.
                // The parent then climbs to the FractionElement and on to the top, clearing the
                // flag, so +1 lands at top level.
                if(addPasteElement(elementToPaste, pastedElements, this, parentToBe, multiplying)) {
                    parentAfter = parentToBe.parent!!
                    if(parentAfter is FractionElement || parentAfter is IndicesContainer) {
                        multiplying = false
                        parentAfter = parentAfter.parent!!
                    }
                }
                itemToPaste = ""
            }
            parentToBe = parentAfter
            // An unmatched non-numeric token of five or more characters aborts the paste before
            // anything is inserted, and so does one still unmatched at the end of the text.
            if((itemToPaste.length >= 5 || code2.isEmpty() && itemToPaste.isNotEmpty()) && !itemToPaste.isNumeric()) {
                showToast("Could not paste: error interpreting $itemToPaste.", this.pad!!.context, 1)
                return
            }
        }
        // Everything collected at top level is inserted in a single call, and only if the whole
        // text was parsed without an abort.
        pad!!.insertElements(pastedElements, false, true)
    }

    /**
     * Returns a function button labelled with the name plus "(", a letter constant, the imaginary
     * unit, or a custom constant whose rendered HTML symbol equals the token. Anything else yields
     * the pad's mNullElement.
     */
    private fun elementForToken(token: String, parentPad: PadContext, constants: Array<Constant>, functions: Array<String>): PadElement {
        if(functions.contains(token)) {
            return FunctionButton("${token.lowercase(Locale.ENGLISH)}(", parentPad)
        } else if(token == "A" || token == "B" || token == "C" || token == "D" || token == "E" || token == "F" || token == "π" || token == "ℯ") {
            return ConstantElement(token, parentPad)
        } else if(token == "i") {
            return ImaginaryUnitElement(parentPad)
        } else {
            for(j: Int in constants.indices) {
                if(token == HtmlCompat.fromHtml(constants[j].symbol, 0).toString()) {
                    return HtmlElement(constants[j].value, parentPad, constants[j].symbol)
                }
            }
        }
        return pad!!.mNullElement
    }

    /**
     * Finds the first function name, then the first constant symbol, that is a prefix of token,
     * and returns whether it equals itemToPaste. For example, "sin" followed by "h(" meets "sinh"
     * first and returns false, so reading continues. It returns true when no name starts token.
     */
    private fun matchesName(token: String, constants: Array<Constant>, functions: Array<String>, itemToPaste: String): Boolean {
        for(name: String in functions) {
            val part = token.substring(0, min(name.length, token.length))
            if(name == part) {
                return name == itemToPaste
            }
        }
        for(constant in constants) {
            val symbolText = HtmlCompat.fromHtml(constant.symbol, 0).toString()
            val part = token.substring(0, min(symbolText.length, token.length))
            if(symbolText == part) {
                return symbolText == itemToPaste
            }
        }
        return true
    }
}
