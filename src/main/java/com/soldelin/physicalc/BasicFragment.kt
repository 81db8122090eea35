/*
 * Hosts a calculator button grid inside a MainActivity. The layout string given to newInstance is
 * read in onCreate, loaded into the ButtonGrid in onViewCreated, and then colored from the
 * activity's theme colors. The update methods act on the live grid: they swap trig and hyperbolic
 * labels or restart the fade on the hyp and sto buttons, and the latter re-post the grid's redraw
 * runnable.
 */
package com.soldelin.physicalc

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

class BasicFragment : Fragment(R.layout.basic_fragment){
    /**
     * Filled in onCreate from the arguments, and onCreate always runs before onViewCreated, so the
     * grid receives the stored layout.
     */
    private var buttonLayout = ""
    /**
     * Set in onViewCreated; calling the update or style methods before the view exists throws for
     * an uninitialized lateinit property.
     */
    private lateinit var buttonGrid: ButtonGrid

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // the host must be a MainActivity
        context as MainActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buttonGrid = view.findViewById<ButtonGrid>(R.id.basic_button_grid)
        buttonGrid.loadLayout(buttonLayout)
        applyButtonStyles()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! makes a fragment created without the buttonLayout argument fail here; newInstance
        // is what supplies it.
        buttonLayout = requireArguments().getString("buttonLayout")!!
    }

    /**
     * Reverses updateTrigButtons by dropping the last character of any primary or fade name
     * containing sinh, cosh or tanh, e.g. sinh becomes sin.
     */
    fun updateHyperbolicButtons() {
        buttonGrid.nodeList.forEach {
            //update primary names
            if (it.name.contains("sinh") ||
                it.name.contains("cosh") ||
                it.name.contains("tanh")) {
                it.setNames(it.name.substring(0, it.name.length - 1), it.fadeName)
            }
            //update fade names
            if (it.fadeName.contains("sinh") ||
                it.fadeName.contains("cosh") ||
                it.fadeName.contains("tanh")) {
                it.setNames(it.name, it.fadeName.substring(0, it.fadeName.length - 1))
            }
            if (it.fadeName == "hyp" || it.name == "hyp") {
                val drawnNode = buttonGrid.getDrawnNode(it)
                // return@forEach skips only this node, not the rest of the list.
                if (drawnNode is BlankButtonNode) return@forEach
                drawnNode.setFadeMode(-1)
                (drawnNode as FadingCircleNode).setSettling(false)
            }
        }
        // Removing before posting leaves a single pending redraw instead of duplicates.
        buttonGrid.mHandler.removeCallbacks(buttonGrid.updateDrawnNodes)
        buttonGrid.mHandler.post(buttonGrid.updateDrawnNodes)
    }

    fun updateStoButtons() {
        buttonGrid.nodeList.forEach {
            if (it.fadeName == "sto" || it.name == "sto") {
                val drawnNode = buttonGrid.getDrawnNode(it)
                if (drawnNode !is BlankButtonNode) {
                    drawnNode.setFadeMode(-1)
                    (drawnNode as FadingCircleNode).setSettling(false)
                }
            }
            // Runs once per node, but the remove-then-post pair still leaves only one redraw
            // queued.
            buttonGrid.mHandler.removeCallbacks(buttonGrid.updateDrawnNodes)
            buttonGrid.mHandler.post(buttonGrid.updateDrawnNodes)
        }
    }

    /**
     * Appends h to every primary or fade name containing sin, cos or tan, e.g. cos becomes cosh;
     * it queues no redraw itself.
     */
    fun updateTrigButtons() {
        buttonGrid.nodeList.forEach {
            //update primary names if necessary
            if (it.name.contains("sin") || it.name.contains("cos") || it.name.contains("tan")
            ) {
                it.setNames(it.name + "h", it.fadeName)
            }
            //update fade names
            if (it.fadeName.contains("sin") || it.fadeName.contains("cos") || it.fadeName.contains("tan")) {
                it.setNames(it.name, it.fadeName + "h")
            }
        }
    }

    fun applyButtonStyles() {
        //set button colors
        buttonGrid.nodeList.forEach {
            // The four arithmetic operators, clear and sci_e take the light color, every other
            // button the text color; all fade colors are the primary color.
            val color = if (arrayOf("plus",
                    "minus",
                    "times",
                    "divide",
                    "clear",
                    "sci_e").contains(it.name)) {
                (context as MainActivity).lightColor
            } else {
                (context as MainActivity).textColor
            }
            it.setColor(color)
            it.setFadeColor((context as MainActivity).primaryColor)
        }
        buttonGrid.primaryDrawnNodeColour = (context as MainActivity).secondaryColor
        buttonGrid.secondaryDrawnNodeColour = (context as MainActivity).accentColor
        buttonGrid.tertiaryDrawnNodeColour = (context as MainActivity).tertiaryColor
    }

    companion object {
        /**
         * Stores the layout under the same key onCreate reads, so both key strings must match.
         */
        fun newInstance(buttonLayout: String): BasicFragment {
            val fragment = BasicFragment()
            val args = Bundle()
            args.putString("buttonLayout", buttonLayout)
            fragment.arguments = args
            return fragment
        }
    }
}
