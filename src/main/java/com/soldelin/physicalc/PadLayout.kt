package com.soldelin.physicalc

// this class is responsible for arranging the elements in a pad...
class PadLayout constructor(parentElement: PadElement?) :PadElement(parentElement) {
    private val containerType=PadType.WINDOWCONTAINER
    private var matrixScaleFactor =100f
     override fun getSpacing(): Float {
        return matrixScaleFactor
    }

    override fun setSpacing(f: Float) {
        matrixScaleFactor =f
    }

    override fun getPadType(): PadType {
        return containerType
    }
    private val defaultIndex: Int =-1
override fun getDepth():Int{
    return defaultIndex
}
    override fun getScale():Float{
        return lineWidth
    }
   private val lineWidth: Float =2f

    override fun layout() {
        bounds.set(unit /2, 0f,getWidth(),height)
        topBottom.set(99999f, -99999f) // sentinel values, narrowed down while the elements are laid out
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
        elements.clear() // element list must be rebuilt
        layout()
    }

    var offset =0f // vertical drawing offset applied by the elements of this container

    fun setupSaveCode(saveCode:String){
        // rebuilds the elements from a save code, reading it one symbol at a time
        var code = saveCode
        var current: PadElement? = this
        while (code.isNotEmpty()) {
            val symbol = code[0]
            code = code.substring(1)
            when (symbol) {
                '&' -> code = code.substring(1)
                'F' -> {
                    val fraction = FractionContainer(current)
                    current?.addElement(fraction)
                    current = fraction.getElement(0) as PadElement
                    code = code.substring(1)
                }
                'I' -> {
                    val index = IndexContainer(current)
                    current!!.addElement(index)
                    current = index.getElement(0) as PadElement
                    code = code.substring(1)
                }
                'K' -> current?.addElement(OperatorElement(current))
                'M' -> {
                    val modulus = ModulusPad(current)
                    current?.addElement(modulus)
                    code = code.substring(1)
                    current = modulus
                }
                'f' -> {
                    if (current !is FractionPad) {
                        current = current?.getElement(1) as PadElement
                    }
                    code = code.substring(1)
                }
                'i' -> {
                    if (current !is IndexPad) {
                        current = current!!.getElement(1) as PadElement
                    }
                    code = code.substring(1)
                }
                's' -> {
                    val root = SquareRootKey(current)
                    current!!.addElement(root)
                    code = code.substring(1)
                    current = root
                }
                '}' -> current = current?.parent
                '\u2217' -> {
                    val conjugate = ConjugateElement(current)
                    current?.addElement(conjugate)
                    current = conjugate.getElement(0) as PadElement
                    code = code.substring(1)
                }
                'b' -> {
                    val bracket = BracketPad(current)
                    current?.addElement(bracket)
                    code = code.substring(1)
                    current = bracket
                }
                'c' -> {
                    if (current != null) {
                        val value = code.substring(1, code.indexOf(',')).toDouble()
                        val name = code.substring(code.indexOf(',') + 1, code.indexOf(')'))
                        current.addElement(ConstantElement(value, current, name))
                    }
                    code = code.substring(code.indexOf(')') + 1)
                }
                'm' -> {
                    if (current != null) {
                        val text = code.substring(code.indexOf('(') + 1, code.indexOf(')'))
                        current.addElement(SymbolElement(text, current))
                    }
                    code = code.substring(code.indexOf(')') + 1)
                }
                'n' -> {
                    if (current != null) {
                        val text = code.substring(code.indexOf('(') + 1, code.indexOf(')'))
                        current.addElement(NumberElement(text, current))
                    }
                    code = code.substring(code.indexOf(')') + 1)
                }
                'o' -> {
                    if (current != null) {
                        val text = code.substring(code.indexOf('(') + 1, code.indexOf(')'))
                        current.addElement(VariableElement(text, current))
                    }
                    code = code.substring(code.indexOf(')') + 1)
                }
                'p' -> {
                    val name = code.substring(code.indexOf('(') + 1, code.indexOf(')')) + "("
                    val function = FunctionButton(name, current)
                    current?.addElement(function)
                    code = code.substring(code.indexOf('{') + 1)
                    current = function
                }
            }
        }
        layout()
    }
}
