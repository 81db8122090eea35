/*
 * Acts as the top-level container of one window. It holds element trees, rebuilds them from a text
 * save code, and lays them out only while it is the pad's active container, passing the vertical
 * extent it gathers back to the pad as window limits. setupSaveCode walks the code with a cursor
 * pad that moves into new structures and climbs back out on '}', then calls layout once the tree
 * is complete. Its spacing is a freely settable scale factor, and its depth is always -1.
 */
package com.soldelin.physicalc

// this class is responsible for arranging the elements in a pad...
class PadLayout constructor(parentElement: PadContext?) :PadContext(parentElement) {
    private val containerType=PadType.WINDOWCONTAINER
    private var matrixScaleFactor =100f
     fun getSpacing(): Float {
        return matrixScaleFactor
    }

    override fun setSpacing(f: Float) {
        matrixScaleFactor =f
    }

    override fun getPadType(): PadType {
        return containerType
    }
    private val defaultIndex: Int =-1
override val depth: Int get(){
    return defaultIndex
}
    override fun getScale():Float{
        return lineWidth
    }
   private val lineWidth: Float =2f

    override fun layout() {
        bounds.set(unit /2, 0f,getWidth(),height)
        topBottom.set(99999f, -99999f) // sentinel values, narrowed down while the elements are laid out
        // With no pad attached, or while another container is active, the bounds and sentinels are
        // reset but no child is laid out and no limits are sent.
        pad?.let { pad ->
            val containers = pad.mContainers // array of pads within a multipad window
            val containerIndex = pad.mActiveContainerIndex
            if (this == containers[containerIndex]) {
                // only the active container lays out its elements
                val r = elements.size
                for (i in 0 until r) {
                    val element = getElement(i)
                    element.layout()
                }
                pad.setWindowLimits(topBottom) // update the window limits
            }
        }
    }

    fun markCursors() {
        // Once the list is cleared, layout visits no element, so the active pad receives the
        // unchanged sentinel pair as its window limits.
        elements.clear() // element list must be rebuilt
        layout()
    }

    var offset =0f // vertical drawing offset applied by the elements of this container

    fun setupSaveCode(saveCode:String){
        // rebuilds the elements from a save code, reading it one symbol at a time
        var code = saveCode
        var current: PadContext? = this
        // Each pass removes one symbol, and unknown symbols are skipped. Most structural symbols
        // also drop the one character after them, so they must not end the code, or substring
        // throws.
        while (code.isNotEmpty()) {
            val symbol = code[0]
            code = code.substring(1)
            when (symbol) {
                '&' -> code = code.substring(1)
                'F' -> {
                    val fraction = FractionElement(current!!)
                    current?.appendElement(fraction)
                    // The cursor moves into the fraction's first child, so the symbols that follow
                    // fill that child until 'f' or '}' moves the cursor on.
                    current = fraction.getElement(0) as PadContext
                    code = code.substring(1)
                }
                'I' -> {
                    val index = IndicesContainer(current)
                    current!!.appendElement(index)
                    current = index.getElement(0) as PadContext
                    code = code.substring(1)
                }
                'K' -> current?.appendElement(ImaginaryUnitElement(current))
                'M' -> {
                    val modulus = AbsoluteValue(current)
                    current?.appendElement(modulus)
                    code = code.substring(1)
                    current = modulus
                }
                'f' -> {
                    if (current !is FractionPad) {
                        // Unless the cursor already is a FractionPad, it jumps to element 1 of the
                        // current pad; 'i' does the same with IndicesPad.
                        current = current?.getElement(1) as PadContext
                    }
                    code = code.substring(1)
                }
                'i' -> {
                    if (current !is IndicesPad) {
                        current = current!!.getElement(1) as PadContext
                    }
                    code = code.substring(1)
                }
                's' -> {
                    val root = SquareRootKey(current)
                    current!!.appendElement(root)
                    code = code.substring(1)
                    current = root
                }
                '}' -> current = current?.parent
                '\u2217' -> {
                    val conjugate = ConjugateElement(current)
                    current?.appendElement(conjugate)
                    current = conjugate.getElement(0) as PadContext
                    code = code.substring(1)
                }
                'b' -> {
                    val bracket = BracketPad(current)
                    current?.appendElement(bracket)
                    code = code.substring(1)
                    current = bracket
                }
                'c' -> {
                    if (current != null) {
                        // Example: if the rest of the code reads "(2.5,x)..." the value is 2.5,
                        // taken between the first character and the comma, and the name is "x",
                        // read up to ')'. Parsing resumes after ')', and the text is consumed even
                        // when the cursor is null.
                        val value = code.substring(1, code.indexOf(',')).toDouble()
                        val name = code.substring(code.indexOf(',') + 1, code.indexOf(')'))
                        current.appendElement(HtmlElement(value, current, name))
                    }
                    code = code.substring(code.indexOf(')') + 1)
                }
                'm' -> {
                    if (current != null) {
                        val text = code.substring(code.indexOf('(') + 1, code.indexOf(')'))
                        current.appendElement(ConstantElement(text, current))
                    }
                    code = code.substring(code.indexOf(')') + 1)
                }
                'n' -> {
                    if (current != null) {
                        val text = code.substring(code.indexOf('(') + 1, code.indexOf(')'))
                        current.appendElement(NumberElement(text, current))
                    }
                    code = code.substring(code.indexOf(')') + 1)
                }
                'o' -> {
                    if (current != null) {
                        val text = code.substring(code.indexOf('(') + 1, code.indexOf(')'))
                        current.appendElement(OperatorElement(text, current))
                    }
                    code = code.substring(code.indexOf(')') + 1)
                }
                'p' -> {
                    // Example: "(sin){..." gives the name "sin(" and parsing resumes after the
                    // '{', so the function's arguments are read with the FunctionButton as cursor.
                    val name = code.substring(code.indexOf('(') + 1, code.indexOf(')')) + "("
                    val function = FunctionButton(name, current!!)
                    current?.appendElement(function)
                    code = code.substring(code.indexOf('{') + 1)
                    current = function
                }
            }
        }
        // Layout runs once, after the whole code is consumed, not once per element.
        layout()
    }
}
