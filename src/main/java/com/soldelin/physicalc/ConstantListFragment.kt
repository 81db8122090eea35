/*
 * Shows the built-in physical constants, followed by the host activity's own constants, as a grid
 * of nodes five to a row, then a "+" node in the next free cell. onViewCreated links the grid to
 * its scroll view, applies colours and fills the grid. refresh rebuilds the grid and asks for a
 * new layout. Every method casts the activity or context to MainActivity, so the fragment only
 * works inside that activity and while attached to it.
 */
package com.soldelin.physicalc

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import kotlin.math.PI
import kotlin.math.pow

class ConstantListFragment : Fragment(R.layout.constant_listview_fragment) {

    private lateinit var buttonGrid: ButtonGrid
    /**
     * Holds the built-ins followed by the activity's constants; it is rebuilt on each
     * populateGrid, and an entry's index matches its position in the grid.
     */
    lateinit var dataSet: Array<Constant>

    /**
     * Built-in ids run from -30 to -1. populateGrid passes constant.id >= 0 to each
     * ConstantDisplay, so that flag is false for every entry here.
     */
    companion object {
        /*Built-in constants, listed before the user's own ones.*/
        private val CONSTANTS: Array<Constant> = arrayOf(
            Constant(-30, "Speed of light", "c", "ms<sup><small>-1</small></sup>", 299792458.0, "", "", -30),
            Constant(-29, "Permeability of free space", "μ<sub><small>0</small></sub>", "kgms<sup><small>-2</small></sup>A<sup><small>-2</small></sup>", 4 * PI * 10.0.pow(-7.0), "", "", -29),
            Constant(-28, "Permittivity of free space", "ε<sub><small>0</small></sub>", "m<sup><small>-3</small></sup>kg<sup><small>-1</small></sup>s<sup><small>4</small></sup>A<sup><small>2</small></sup>", 8.85418782 * 10.0.pow(-12.0), "", "", -28),
            Constant(-27, "Impedance of free space", "Z<sub><small>0</small></sub>", "\u2126", 376.7303135, "", "", -27),

            Constant(-26, "Planck's constant", "h", "Js", 6.62607004 * 10.0.pow(-34.0), "", "", -26),
            Constant(-25, "Reduced Planck's constant", "ħ", "Js", 1.0545718 * 10.0.pow(-34.0), "", "", -25),
            Constant(-24, "Electron rest mass", "m<sub><small>e</small></sub>", "kg", 9.10938356 * 10.0.pow(-31.0), "", "", -24),
            Constant(-23, "Proton rest mass", "m<sub><small>p</small></sub>", "kg", 1.672621898 * 10.0.pow(-27.0), "", "", -23),
            Constant(-22, "Bohr magneton", "μ<sub><small>B</small></sub>", "JT<sup><small>-1</small></sup>", 9.274009995 * 10.0.pow(-24.0), "", "", -22),
            Constant(-21, "Nuclear magneton", "μ<sub><small>N</small></sub>", "JT<sup><small>-1</small></sup>", 5.050783699 * 10.0.pow(-27.0), "", "", -21),
            Constant(-20, "Electron rest mass energy", "m<sub><small>e</small></sub>c<sup><small>2</small></sup>", "MeV", 0.5109989461, "", "", -20),
            Constant(-19, "Proton rest mass energy", "m<sub><small>p</small></sub>c<sup><small>2</small></sup>", "MeV", 938.272313, "", "", -19),
            Constant(-18, "Rydberg Energy", "R<sub><small>∞</small></sub>", "eV", 13.60569301, "", "", -18),
            Constant(-17, "Fine structure constant", "α", "None", 0.007297352573756914, "", "", -17),
            Constant(-16, "Bohr radius", "a<sub><small>0</small></sub>", "m", 5.29177211 * 10.0.pow(-11.0), "", "", -16),
            Constant(-15, "Atomic mass unit", "u", "kg", 1.66053904 * 10.0.pow(-27.0), "", "", -15),
            Constant(-14, "Avogadro's number", "N<sub><small>A</small></sub>", "None", 6.02214076 * 10.0.pow(23.0), "", "", -14),
            Constant(-13, "Boltzmann constant", "k<sub><small>b</small></sub>", "JK<sup><small>-1</small></sup>", 1.38064852 * 10.0.pow(-23.0), "", "", -13),
            Constant(-12, "Ideal gas constant", "R", "JK<sup><small>-1</small></sup>mol<sup><small>-1</small></sup>", 8.3144598, "", "", -12),
            Constant(-11, "Standard temperature", "T<sub><small>t</small></sub>", "K", 273.15, "", "", -11),
            Constant(-10, "Stefan-Boltzmann Constant", "σ", "Wm<sup><small>\u22122</small></sup>K<sup><small>\u22124</small></sup>", 5.67036713 * 10.0.pow(-8.0), "", "", -10),
            Constant(-9, "Mass of Earth", "M<sub><small>E</small></sub>", "kg", 5.972 * 10.0.pow(24.0), "", "", -9),
            Constant(-8, "Radius of Earth", "R<sub><small>E</small></sub>", "m", 6.371 * 10.0.pow(6.0), "", "", -8),
            Constant(-7, "Acceleration due to gravity", "g", "ms<sup><small>-2</small></sup>", 9.80665, "", "", -7),
            Constant(-6, "Gravitation constant", "G", "m<sup><small>3</small></sup>kg<sup><small>-1</small></sup>s<sup><small>-2</small></sup>", 6.67408 * 10.0.pow(-11.0), "", "", -6),
            Constant(-5, "Solar mass", "M<sub><small>⊙</small></sub>", "kg", 1.9885 * 10.0.pow(30.0), "", "", -5),
            Constant(-4, "Solar radius", "R<sub><small>⊙</small></sub>", "m", 6.957 * 10.0.pow(8.0), "", "", -4),
            Constant(-3, "Solar luminosity", "L<sub><small>⊙</small></sub>", "W", 3.851 * 10.0.pow(26.0), "", "", -3),
            Constant(-2, "Solar temperature", "T<sub><small>⊙</small></sub>", "K", 5778.0, "", "", -2),

            Constant(-1, "Elementary charge unit", "e", "C", 1.60217662 * 10.0.pow(-19.0), "", "", -1)
        )

        // Returns the companion's array itself rather than a copy, so any change a caller makes to
        // its elements shows up in later grids.
        fun getConstants() = CONSTANTS
        // Sets an empty Bundle because onCreate calls requireArguments, which throws if arguments
        // is null; creating the fragment through its plain constructor would fail there.
        fun newInstance() = ConstantListFragment().apply { arguments = Bundle() }
    }

    /**
     * Clears the old nodes first so that repeated calls from refresh don't stack duplicates. Entry
     * n goes in column n % 5 and row n / 5, at x = 0.1 + column * 0.2 and y = 0.091 + row * 0.182.
     * For n = 7 that gives column 2 and row 1, so x = 0.5 and y = 0.273.
     */
    private fun populateGrid() {
        buttonGrid.nodeList.clear()
        dataSet = CONSTANTS + (activity as MainActivity).constants
        for ((count, constant) in dataSet.withIndex()) {
            buttonGrid.addNode(
                ConstantDisplay(buttonGrid,
                                activity as MainActivity,
                                (0.1f + (count % 5) * 0.2f),
                                (0.091f + (count / 5) * 0.182f),
                                constant.id >= 0,
                                constant,
                                constant.name,
                                (context as MainActivity).textColor))
        }
        // The "+" node takes slot dataSet.size, the cell straight after the last constant, and the
        // same point is passed again as the PointF. With the 30 built-ins and no user constants,
        // slot 30 is column 0, row 6, so x = 0.1 and y = 1.183.
        buttonGrid.addNode(ButtonNode(buttonGrid, "AddConstant", "+", activity as MainActivity,
            (0.1f + (dataSet.size % 5) * 0.2f),
            (0.091f + (dataSet.size / 5) * 0.182f), "", "", ShapeDrawable(), (context as MainActivity).lightColor, Color.GRAY, 1f, 1f, true, null, true, true,
            PointF(0.1f + (dataSet.size % 5) * 0.2f, 0.091f + (dataSet.size / 5) * 0.182f)))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buttonGrid = view.findViewById(R.id.constant_buttongrid)
        val scrollView = view.findViewById<ScrollView>(R.id.constant_scrollview)
        // The scroll view and height multiplier are set on the grid before any node is added.
        buttonGrid.apply {
            this.scrollView = scrollView
            heightMultiplier = 0.8f
        }
        // This runs before populateGrid, so it only recolours nodes the grid already holds; the
        // nodes built next get textColor through their constructor.
        applyColours()
        populateGrid()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireArguments().getInt("someInt", 1)
        requireArguments().getString("someTitle")
    }

    /**
     * After the rebuild, hasRescaled is reset and a layout is requested, so the new node list goes
     * through another layout pass.
     */
    fun refresh() {
        populateGrid()
        buttonGrid.apply {
            hasRescaled = false
            requestLayout()
        }
    }

    /**
     * Gives every node the activity's textColor, and for ConstantDisplay nodes also gives
     * secondaryPaint that colour. It then sets the grid's three drawn-node colours from the
     * activity's secondary, accent and tertiary colours.
     */
    fun applyColours() {
        for (node in buttonGrid.nodeList) {
            node.color = (this.context as MainActivity).textColor
            if (node is ConstantDisplay)
                node.secondaryPaint.color = node.color
        }
        buttonGrid.apply {
            primaryDrawnNodeColour = (this@ConstantListFragment.context as MainActivity).secondaryColor
            secondaryDrawnNodeColour = (this@ConstantListFragment.context as MainActivity).accentColor
            tertiaryDrawnNodeColour = (this@ConstantListFragment.context as MainActivity).tertiaryColor
        }
    }
}
