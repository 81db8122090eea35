/*
 * Runs the calculator's single screen. It wires together the expression editor (inputWindow), the
 * pages of button fragments, the history view and several popups, and sends every button press
 * through onButtonPressed according to the node's type string. calculate evaluates the active
 * container, formats the complex result as save-code markup for the editor, adds it to history and
 * stores it as Ans. Undo and redo walk a list of save codes that is kept in step with a list of
 * cursor node indices. Preferences are read in onCreate and again in onResume. Theme colours are
 * copied into fields first and only pushed to views by refreshColors, which needs setContentView
 * to have run.
 */
package com.soldelin.physicalc

import android.animation.ValueAnimator
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.InflateException
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale

class MainActivity : FragmentActivity() {

 internal val mainFrame: FrameLayout by bind(R.id.main_activity_container)
 /**
  * Its getCount reads pageLayouts, so the pager has no pages until loadButtonLayout fills that
  * list.
  */
 private val pagerAdapter = PageAdapter(supportFragmentManager)
 private val inputWindow: WindowPad by bind(R.id.windowPad)
 private val swipePager: ViewPager by bind(R.id.swipePager)
 private val overlayTick: ProgressTicks by bind(R.id.main_position_ticks)

 // User settings
 var degRad = false
  private set
 /**
  * When set, calculate shifts scientific exponents down to a multiple of three and moves the
  * difference into the mantissa.
  */
 private var threesMode = false
 /**
  * Parsed from the string preference shake_sense_choice in readPreferences; other classes can only
  * read it.
  */
 var shakeSense = 0f
  private set
 /**
  * Matched in the shake listener against "Clear screen" and "Random number"; any other value makes
  * a shake do nothing.
  */
 var shakeAction = ""
  private set
 /**
  * Significant figures kept as text; calculate parses it with toInt, so a non-numeric value throws
  * NumberFormatException there.
  */
 private var precision = ""
 /**
  * A real result whose decimal exponent has at least this magnitude is shown in scientific form;
  * readPreferences replaces the 5 with the preference, whose default is 6.
  */
 private var sciPowerLimit = 5
 private var sciNotationType = true
 private var themeName = "Dark"
 var hasSpecialGlyph = false
  private set
 /**
  * loadButtonLayout treats -2 and -1 as the built-in default and compact layouts; any other value
  * is an id in CustomLayoutDatabase.
  */
 private var layoutId = 0
 /**
  * Assigned in onCreate before refreshColors runs, and rebuilt by every refreshColors so the menu
  * picks up new colours.
  */
 private lateinit var popupMenu: PopupWindow


 // User theme colours
 var backgroundColor = 0
  private set
 var textColor = 0
  private set
 var primaryColor = 0
  private set
 var secondaryColor = 0
  private set
 var tertiaryColor = 0
  private set
 var accentColor = 0
  private set
 var lightColor = 0
  private set
 var tickColor = 0
  private set
 var activeTickColor = 0
  private set
 var menuBgColor = 0
  private set
 var gridColor = 0
  private set
 var editbarColor = 0
  private set
 var ccpColor = 0
  private set
 private var statusBarColor = 0
 var menuColor = 0
  private set
 var highlightColor = 0
  private set
 var shadeColor = 0
  private set

 /**
  * dispatchTouchEvent closes this holder's builderWindow on any touch-down while builderShowing is
  * true.
  */
 var builderEditTextHolder: BuilderEditTextHolder? = null

 /**
  * Set only by showBuilderWindow; the builder key types in onButtonPressed and the back-key path
  * in onKeyUp call it, so a builder must have been shown before they run.
  */
 private lateinit var mBuilderPopupWindow: BuilderPopupWindow
 /**
  * Set from outside this class; while true, touch-downs and the back key close the builder instead
  * of reaching the screen.
  */
 var builderShowing = false

 /**
  * Last result as doubles, written by calculate and read by storeMemory right after a successful
  * calculate.
  */
 private var resultReal: Double = 0.0
 private var resultImag: Double = 0.0

 /**
  * The three-argument value is only a starting value; onCreate replaces it with the stored real
  * and imaginary bits.
  */
 var ansValue = Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1)
  private set
 /**
  * Memory registers A to F, each kept in preferences as a real and an imaginary bit pattern under
  * its own keys; loaded in onCreate and written by storeMemory.
  */
 var memA = Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1)
  private set
 var memB = Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1)
  private set
 var memC = Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1)
  private set
 var memD = Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1)
  private set
 var memE = Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1)
  private set
 var memF = Complex(BigDecimal.ZERO, BigDecimal.ZERO, 1)
  private set


 /**
  * Hyperbolic and store modes; the hyp and sto buttons flip them, and notifyPages clears both.
  */
 private var mShowingAlt = false
 private var mShowingWrapped = false


 //Undo / redo functionality
 private var savedStateIndex = 0
 /**
  * The undo stack starts with one empty entry so that index 0 is always valid; savedNodeIndices
  * holds the cursor node index for the entry at the same position, so both lists must keep equal
  * length.
  */
 private var savedStates: ArrayList<String> = arrayListOf("")
 private var savedNodeIndices: ArrayList<Int> = arrayListOf(0)

 private val mainBottomButtonGrid: ButtonGrid by bind(R.id.main_bottom_buttongrid)
 private val belowWindowGrid: ButtonGrid by bind(R.id.below_window_buttongrid)
 private val menuButtonGrid: ButtonGrid by bind(R.id.more_button)

 //Drawables
 private var deleteDrawable: Drawable = BitmapDrawable()
 private var moreDrawable: Drawable = BitmapDrawable()
 private var undoDrawable: Drawable = BitmapDrawable()
 private var redoDrawable: Drawable = BitmapDrawable()


 /**
  * One entry per pager page: "CONSTANTS" makes the constant list, and any other string is handed
  * to BasicFragment.
  */
 private var pageLayouts: ArrayList<String> = ArrayList()
 /**
  * Oldest first; calculate moves a repeated sum to the end instead of adding it twice.
  */
 var sumCodes: ArrayList<String> = ArrayList()
  private set
 /**
  * User constants from dbHelper, reloaded after every add, edit or delete.
  */
 var constants: Array<Constant> = arrayOf()
  private set

 val plain: Typeface by lazy { Typeface.createFromAsset(assets, "fonts/Roboto-Light.ttf") }
 internal val histView: HistView by bind(R.id.histview)
 private val dbHelper: ConstantsDatabase by lazy { ConstantsDatabase(this) }


 /**
  * The lazy value is captured on first read, so it must not be read before onCreate fills
  * screenSize with getSize, or it stays 0.
  */
 internal val mScreenWidth: Int by lazy { screenSize.x }
 private val mScreenHeight: Int  by lazy { screenSize.y }
 private val screenSize = Point()

 //Shake management
 private val mSensorManager: SensorManager by lazy {
  getSystemService(SENSOR_SERVICE) as SensorManager
 }
 private val mAccelerometer: Sensor? by lazy {
  mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
 }
 /**
  * The listener reads shakeAction at shake time, so a new setting from readPreferences applies at
  * once; the detector is registered in onResume and unregistered in onPause.
  */
 private val shakeDetector = ShakeDetector(this).apply {
  setListener(object : ShakeDetector.ShakeListener {
   override fun onShake(count: Int) {
    when (shakeAction) {
     "Clear screen" -> clearAll()
     "Random number" -> generateRandomNumber()
    }
   }
  })
 }

 /**
  * SharedPreferences has no double type, so the 64-bit pattern is stored as a long and
  * getDoubleValue turns it back with Double.fromBits; 1.0 is stored as 4607182418800017408. The
  * editor is returned, and the caller applies it.
  */
 private fun setCurrentPosition(edit: SharedPreferences.Editor, key: String, value: Double): SharedPreferences.Editor =
  edit.putLong(key, java.lang.Double.doubleToRawLongBits(value))

 /**
  * Pages still in store or hyperbolic mode are refreshed, then both flags are cleared so flags and
  * pages agree; it runs after memory stores, clears, random numbers and a regrid.
  */
 fun notifyPages(){
  for (fragment in supportFragmentManager.fragments) {
   if (fragment is BasicFragment) {
    if (mShowingWrapped)
    fragment.updateStoButtons()
    if (mShowingAlt)
    fragment.updateHyperbolicButtons()
   }
  }
  mShowingAlt = false
  mShowingWrapped = false
 }

 // The parameter is not read; the stored layout preference is always used
 fun loadButtonLayout(layoutIndex: Int = layoutId) {
  val layout = when (layoutId) {
   -2 -> CustomLayout(-2, resources.getString(R.string.default_button_layout_name), 1, resources.getString(R.string.default_button_layout_contents))
   -1 -> CustomLayout(-1, resources.getString(R.string.compact_button_layout_name), 0, resources.getString(R.string.compact_button_layout_contents))
   else -> CustomLayoutDatabase(this).getLayout(layoutId)
  }
  // Spaces are stripped and the text is split on '|', one page per piece: "A | B|CONSTANTS" gives
  // three pages, the last being the constant list.
  pageLayouts = ArrayList(layout.contents.replace(" ", "").split(*charArrayOf('|')))
  pagerAdapter.notifyDataSetChanged()
  // The ticks get the new page count and default page, and the pager jumps there without
  // animating.
  overlayTick.setStages(pageLayouts.size, layout.defaultPage, true)
  swipePager.setCurrentItem(layout.defaultPage, false)
 }

 fun showMainMenu() {
  // Dismissing first means a call while the menu is already open shows it anew.
  popupMenu.dismiss()
  popupMenu.showAtLocation(mainFrame, 0, 99999, 0)
 }

 fun toggleDegRad() {
  degRad = !degRad
  (belowWindowGrid.nodeList[2] as DegRadButton).toggle()

  val editor = getPrefs().edit()
  editor.putBoolean("deg_rad", degRad)
  editor.apply()
  // Keeps inputWindow's copy of the flag in step with the field and the stored preference.
  inputWindow.degRad = degRad
 }

 override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
  // The touch-down is consumed, so the tap that closes the builder does not also press a button
  // underneath.
  if (builderShowing && ev.action == MotionEvent.ACTION_DOWN) {
   builderEditTextHolder?.builderWindow?.closeWindow()
   return true
  }
  return super.dispatchTouchEvent(ev)
 }

 fun toggleShowAlt() {
  for (fragment in supportFragmentManager.fragments) {
   if (fragment is BasicFragment) {
    // The flag is read before it flips: in alt mode pages get updateHyperbolicButtons, otherwise
    // updateTrigButtons.
    if (mShowingAlt) fragment.updateHyperbolicButtons() else fragment.updateTrigButtons()
   }
  }
  mShowingAlt = !mShowingAlt
 }

 fun toggleWrap() {
  for (fragment in supportFragmentManager.fragments) {
   // Only leaving store mode refreshes pages here; entering it only sets the flag.
   if (fragment is BasicFragment && mShowingWrapped) fragment.updateStoButtons()
  }
  mShowingWrapped = !mShowingWrapped
 }

 fun restoreSavedState() {
  inputWindow.loadCode(savedStates[savedStateIndex], false)
  // The cursor position comes from the parallel list at the same index as the restored code.
  inputWindow.mActiveNodeIndex = savedNodeIndices[savedStateIndex]
  inputWindow.invalidate()
 }

 fun undo() {
  inputWindow.selectMode = false
  inputWindow.clearOnNextPress = false
  // At the top of the stack, a live document that differs from the top entry is recorded first, so
  // redo can return to those unsaved edits; with [a, b] stored and c on screen, the stack becomes
  // [a, b, c] and undo then shows b.
  if (savedStateIndex == savedStates.size - 1 && savedStates[savedStateIndex] != inputWindow.mContainers[inputWindow.mActiveContainerIndex]!!.printSaveCode(inputWindow.mContainers[inputWindow.mActiveContainerIndex]!!)) {
     inputWindow.saveState()
  }
  // At index 0 there is nothing older, so the editor is left as it is.
  if (savedStateIndex > 0) {
   savedStateIndex--
   inputWindow.stopAnimation()
   // Zooms to fit when zoomNotScroll is set and animateZoomToFit returns true; otherwise scrolls
   // to the cursor.
   if (!inputWindow.zoomNotScroll || !inputWindow.animateZoomToFit())
   inputWindow.scrollToCursor()
   restoreSavedState()
  }
 }

 fun redo() {
  inputWindow.selectMode = false
  if (savedStateIndex < savedStates.size - 1) {
   savedStateIndex++
   inputWindow.stopAnimation()
   if (!inputWindow.zoomNotScroll || !inputWindow.animateZoomToFit())
   inputWindow.scrollToCursor()
   restoreSavedState()
  }
 }

 fun saveState(newCode: String, nodeIndex: Int) {
  // A new state drops everything after the current index: with [a, b, c] at index 1, saving d
  // removes c and gives [a, b, d] at index 2, so that redo branch is gone.
  while (savedStateIndex < savedStates.size - 1) {
   savedStates.removeAt(savedStates.size - 1)
   savedNodeIndices.removeAt(savedNodeIndices.size - 1)
  }
  // A code equal to the current entry is not pushed, so repeated saves of an unchanged document
  // add no undo steps.
  if (savedStates[savedStateIndex] == newCode) return
  savedStates.add(newCode)
  savedNodeIndices.add(nodeIndex)
  savedStateIndex = savedStates.size - 1
 }

 fun clearAll() {
  // The state is saved before clearing, so undo brings the cleared expression back.
  inputWindow.saveState()
  inputWindow.clearAll()
  notifyPages()
 }

 fun deleteChar() {
  inputWindow.delete()
 }

 fun loadSavedSum(savedCode: String) {
  inputWindow.loadCode(savedCode)
  inputWindow.clearOnNextPress = false
 }

 fun calculate(): Boolean {
  // Returns false while the editor is sliding; storeMemory reads false as nothing to store.
  if (inputWindow.isSliding) return false
  inputWindow.mErrorElements = ArrayList()
  // No active container also means no result.
  val toParse = inputWindow.mContainers[inputWindow.mActiveContainerIndex]?.evaluate() ?: return false

  // Known error codes map to a message; "empty" fails silently, and unknown codes are shown as
  // they are. On an error the editor flashes and the item at the cursor is deleted.
  if (toParse.errorCode.isNotEmpty()) {
   val errorMessage: String = when (toParse.errorCode) {
    "syntax" -> "Syntax error"
    "NaN" -> "Maths error"
    "empty" -> return false
    "maths" -> "Maths error"
    "complex" -> "Complex error"
    else -> toParse.errorCode
   }
   showToast(errorMessage, this)
   inputWindow.errFlash()
   inputWindow.deleteItemAtCursor()
   return false
  }

  resultReal = toParse.expression.real.toDouble()
  resultImag = toParse.expression.imaginary.toDouble()

  // This is the history entry; if the container is missing, the text "Error" is stored instead.
  val sumCode: String = inputWindow.mContainers[inputWindow.mActiveContainerIndex]?.printSaveCode(inputWindow.mContainers[inputWindow.mActiveContainerIndex]!!, "") ?: "Error"
  // Removing an equal entry first moves a repeated sum to the newest end of the history.
  if (sumCodes.contains(sumCode)) sumCodes.remove(sumCode)
  sumCodes.add(sumCode)

  val sumCodePrefs = getPrefs().edit()
  // Stored history that was empty splits into [""], so after the first sum the list is ["", X];
  // dropping index 0 leaves [X].
  if (sumCodes[0] == "") sumCodes.removeAt(0)
  histView.updateSavedCodes(sumCodes)
  // History is written into the same editor as Ans and applied together with it near the end.
  sumCodePrefs.putString(getString(R.string.saved_sum_codes), sumCodes.toDelimitedString(';'))

  // Only zero and negative zero are below Double.MIN_VALUE, so these lines turn negative zero into
  // plain zero before formatting.
  if (Math.abs(resultReal) < Double.MIN_VALUE) resultReal = 0.0
  if (Math.abs(resultImag) < Double.MIN_VALUE) resultImag = 0.0

  val sigFigs = precision.toInt()
  var imExponent = ""
  // Only strictly negative values get the minus token; signum of zero is zero, so zero gets none.
  val sign = if (Math.signum(resultReal) == -1.0) "o(\u2212)" else ""


  //Result
  var present: String
  var exponent: String

  when {
   // Infinities are written with Double's own text inside n(...); negative infinity also gets the
   // sign token.
   resultReal == Double.POSITIVE_INFINITY -> {
    present = "n(" + resultReal + ")"
    exponent = ""
   }
   resultReal == Double.NEGATIVE_INFINITY -> {
    present = sign + "n(" + resultReal + ")"
    exponent = ""
   }
   resultReal.isNaN() -> {
    showToast("Unhandled NaN - track this down", this)
    return false
   }
   else -> {
    // For 123456.789, log10 is about 5.09, so magnitude is 5.
    val magnitude = Math.floor(Math.log10(Math.abs(resultReal))).toInt()
    // For zero, log10 gives negative infinity and toInt makes that Int.MIN_VALUE; Math.abs of
    // Int.MIN_VALUE stays negative, so the test fails and zero reaches the plain branch.
    if (Math.abs(magnitude) >= sciPowerLimit) {
     // Kotlin's % keeps the dividend's sign; with magnitude 5 in threes mode, toggles is 2.
     val toggles = if (threesMode) magnitude % 3 else 0
     present = sign + "n("
     // The mantissa is 10 raised to the fractional part of log10 plus toggles, rounded to sigFigs:
     // for 123456.789 at 5 figures that is 1.2346 normally, or 123.46 in threes mode.
     present += BigDecimal(Math.pow(10.0, Math.log10(Math.abs(resultReal)) - magnitude + toggles)).round(
      MathContext(
       sigFigs))
     present += ')'
     // The exponent after the shift: 5 − 2 = 3 in threes mode, so 123456.789 shows as 123.46 with
     // exponent 3.
     val slimitsol = magnitude - toggles
     val exponentSign = if (slimitsol < 0) "o(\u2212)" else ""
     // sciNotationType picks between an explicit power-of-ten block with the exponent in its
     // second part, and a single operator token followed by the exponent.
     if (sciNotationType)
     exponent = "I{i{n(10)}i{" + exponentSign + "n("  + (if (toggles == 0) Math.abs(magnitude) else Math.abs(slimitsol)) + ")}}"
     else
     exponent = "o(\u1D07)" + exponentSign + "n("  + (if (toggles == 0) Math.abs(magnitude) else Math.abs(slimitsol)) + ')'
    } else {
     // If both parts are zero, the result is "n(0)"; if only the real part is zero, it is left
     // empty so that only the imaginary term shows.
     present = if(resultReal  == 0.0 && resultImag  == 0.0) {"n(0)"
     } else if (resultReal == 0.0 && resultImag != 0.0) {
     ""
     } else {
      // The BigDecimal is built from the exact double, then rounded; toPlainString keeps exponent
      // notation out of the text. 3.14159265 at 5 figures gives n(3.1416).
      sign + "n(" + BigDecimal(Math.abs(resultReal)).round(MathContext(sigFigs)).toPlainString() + ")"
     }
     exponent = ""
    }
   }
  }


  //Imaginary
  var imPresent: String
  // A negative imaginary part gets a minus token, and "+" appears only when both parts are
  // nonzero: 2−3i gets −, 2+3i gets +, and 3i alone gets nothing.
  val prefix =
   if (Math.signum(resultImag) == -1.0) {
    "o(\u2212)"
   } else if (resultReal != 0.0 && resultImag  != 0.0) {
    "o(+)"
   } else {
    ""
   }
  when {
   resultImag == Double.POSITIVE_INFINITY -> imPresent = "n(" + resultImag + ")K"
   resultImag == Double.NEGATIVE_INFINITY -> imPresent = prefix + "n(" + resultImag + ")K"
   resultImag.isNaN() -> {showToast("Unhandled NaN - track this down", this); return false}
   else -> {
    val magnitude = Math.floor(Math.log10(Math.abs(resultImag))).toInt()
    // The imaginary part uses a fixed threshold of 3, not sciPowerLimit; a zero imaginary part
    // again gives Int.MIN_VALUE and lands here, producing an empty string.
    if (Math.abs(magnitude) < 3) {
     imPresent = if(resultImag == 0.0) ""
     else if (Math.abs(resultImag) == 1.0)
     prefix + 'K'
     else {
      prefix + "n(" + BigDecimal(Math.abs(resultImag)).round(MathContext(sigFigs)).toPlainString() + ")K"
     }
    } else {
     val toggles = if (threesMode) magnitude % 3 else 0 //If threes mode is on, use modulo 3 to get multiples of three only
     // The rounded mantissa is compared with 1 so that 1000i is shown as the unit token with
     // exponent 3 rather than as n(1)K: log10(1000) is exactly 3, so the mantissa is 10⁰ = 1.
     val leftside = BigDecimal(Math.abs(Math.pow(10.0, Math.log10(Math.abs(resultImag)) - magnitude + toggles))).round(MathContext(sigFigs))
     imPresent = if (leftside == BigDecimal(1.0))
      prefix + 'K'
     else prefix + "n(" + BigDecimal(Math.pow(10.0, Math.log10(Math.abs(resultImag)) - magnitude + toggles)).round(MathContext(sigFigs)) + ")K"
     // slimitsol and the exponent text follow the same rules as for the real part.
     val slimitsol = magnitude - toggles
     val exponentSign = if (slimitsol < 0) "o(\u2212)" else ""
     imExponent =
      if (sciNotationType)
      "I{i{n(10)}i{" + exponentSign + "n("  + (if (toggles == 0) Math.abs(magnitude) else Math.abs(slimitsol)) + ")}}"
      else
      "o(\u1D07)" + exponentSign + "n("  + (if (toggles == 0) Math.abs(magnitude) else Math.abs(slimitsol)) + ')'
    }
   }
  }

  // Ans is kept as raw bits in the same editor and applied after the answer is loaded.
  setCurrentPosition(sumCodePrefs, getString(R.string.ans_mem_key), resultReal)
  setCurrentPosition(sumCodePrefs, getString(R.string.ans_mem_key_im), resultImag)
  // Ans is rebuilt from the doubles, so it carries double precision, not the evaluator's
  // BigDecimal result.
  ansValue = Complex(BigDecimal(resultReal), BigDecimal(resultImag))

  // The parts are joined in order: real mantissa, real exponent, imaginary term, imaginary
  // exponent; each empty part simply drops out.
  val answerString = present + exponent + imPresent + imExponent
  inputWindow.selectMode = false
  inputWindow.loadCode(answerString)
  sumCodePrefs.apply()
  // Raised after the answer is shown; undo and loadSavedSum lower it again.
  inputWindow.clearOnNextPress = true
  return true
 }

 fun buildCopyPastePopup(): PopupWindow {
  val ccpMenu = PopupWindow(this@MainActivity)
  val ccpLayout = layoutInflater.inflate(R.layout.editbar_ccps, null)
  val ccpGrid = ccpLayout.findViewById<View>(R.id.ccp_grid) as ButtonGrid
  val ccpLinearLayout = ccpLayout.findViewById<View>(R.id.ccps_editbar_container) as LinearLayout
  ccpLinearLayout.setBackgroundColor(editbarColor)
  ccpGrid.heightMultiplier = 4f
  // The "ccp" type sends presses to the ccp/ps branch of onButtonPressed, where the name (cut,
  // copy or paste) picks the action.
  ccpGrid.addNode(ButtonNode(ccpGrid, "ccp", "cut", this@MainActivity, 0.185f, 0.5f, "", "", ShapeDrawable(), ccpColor, Color.GRAY, 1.25f, 0.7f, true, null, true, true, PointF(0.185f, 0.5f)))
  ccpGrid.addNode(ButtonNode(ccpGrid, "ccp", "copy", this@MainActivity, 0.465f, 0.5f, "", "", ShapeDrawable(), ccpColor, Color.GRAY, 1.25f, 0.7f, true, null, true, true, PointF(0.465f, 0.5f)))
  ccpGrid.addNode(ButtonNode(ccpGrid, "ccp", "paste", this@MainActivity, 0.787f, 0.5f, "", "", ShapeDrawable(), ccpColor, Color.GRAY, 1.25f, 0.7f, true, null, true, true, PointF(0.787f, 0.5f)))
  ccpMenu.setBackgroundDrawable(null)
  ccpMenu.animationStyle = R.style.BuilderInOut
  ccpMenu.isOutsideTouchable = true
  ccpMenu.contentView = ccpLayout
  return ccpMenu
 }

 /**
  * Colours are read when the popup is built, which is why refreshColors builds a new one.
  */
 fun buildMenuPopup(): PopupWindow {
  val menuPopup = PopupWindow(this@MainActivity)
  val menuView = layoutInflater.inflate(R.layout.menu_layout, null)
  val menuList = menuView.findViewById<View>(R.id.menu_list) as ListView
  val menuAdapter = MenuAdapter(this)

  menuView.findViewById<LinearLayout>(R.id.menu_padding).setBackgroundColor(statusBarColor)
  menuPopup.animationStyle = R.style.SlideAnimationTransition
  menuList.setBackgroundColor(menuBgColor)
  menuList.divider = ColorDrawable(accentColor)
  menuList.dividerHeight = dpToPx(1f)

  menuList.setAdapter(menuAdapter)

  menuPopup.setBackgroundDrawable(null)
  menuPopup.isOutsideTouchable = true
  menuPopup.contentView = menuView
  return menuPopup
 }

 fun buildPasteSelectPopup(): PopupWindow {
  val psMenu = PopupWindow(this@MainActivity)
  val psLayout = layoutInflater.inflate(R.layout.editbar_ps, null)
  val psGrid = psLayout.findViewById<View>(R.id.ps_grid) as ButtonGrid
  val ccpLinearLayout = psLayout.findViewById<View>(R.id.ps_editbar_container) as LinearLayout
  ccpLinearLayout.setBackgroundColor(editbarColor)
  psGrid.heightMultiplier = 4f
  // "paste" and "select_all" are handled by the same name switch as the cut, copy and paste popup.
  psGrid.addNode(ButtonNode(psGrid, "ps", "paste", this@MainActivity, 0.25f, 0.5f, "", "", ShapeDrawable(), ccpColor, Color.GRAY, 1.25f, 0.7f, true, null, true, true, PointF(0.25f, 0.5f)))
  psGrid.addNode(ButtonNode(psGrid, "ps", "select_all", this@MainActivity, 0.7f, 0.5f, "", "", ShapeDrawable(), ccpColor, Color.GRAY, 2f, 0.7f, true, null, true, true, PointF(0.7f, 0.5f)))
  psMenu.setBackgroundDrawable(null)
  psMenu.animationStyle = R.style.BuilderInOut
  psMenu.isOutsideTouchable = true
  psMenu.contentView = psLayout
  return psMenu
 }

 //Create and show about window
 private fun showAboutPopup() {

        val docWindow = PopupWindow(this@MainActivity)
        val layout = layoutInflater.inflate(R.layout.about_popup_content, null)

        val outer = layout.findViewById<View>(R.id.about_padding) as RelativeLayout
        outer.setBackgroundColor(accentColor)

        val content = layout.findViewById<View>(R.id.about_container) as LinearLayout
        docWindow.setBackgroundDrawable(null)
        content.setBackgroundColor(backgroundColor)
        // Only direct TextView children get the font and colour; views nested deeper keep their
        // own.
        for (index in 0..content.childCount-1) {
         if (content.getChildAt(index) is TextView) {
         (content.getChildAt(index) as TextView).setTypeface(plain)
         (content.getChildAt(index) as TextView).setTextColor(textColor)
         }
        }

        val credit = layout.findViewById<View>(R.id.bottom_bar_about)
        credit.setBackgroundColor(accentColor)

        val title = layout.findViewById<TextView>(R.id.about_title)
        title.setTypeface(plain)
        title.setTextColor(textColor)

        docWindow.contentView = layout

        docWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        // The height copies the width constant, so both sides wrap their content.
        docWindow.height = docWindow.width
        docWindow.isOutsideTouchable = true
        // Focusable lets the popup take input and be closed with the back key.
        docWindow.isFocusable = true
        docWindow.showAtLocation(layout, Gravity.CENTER, 0, 0)

    }


 /**
  * Applies the current theme colours to all views
  * @param reload also refreshes the theme of the fragments
  */
 private fun refreshColors(reload: Boolean = true) {
  // Without reload, fragments are skipped; onCreate uses this before the pager has any pages.
  if (reload) {
   for (fragment in supportFragmentManager.fragments) {
    if (fragment is BasicFragment) {
     fragment.applyButtonStyles()
     continue
    }
    if (fragment is ConstantListFragment) fragment.applyColours()
   }
  }
  findViewById<FrameLayout>(R.id.main_activity_container).setBackgroundColor(backgroundColor)
  deleteDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
  moreDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
  undoDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
  redoDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
  for (button in mainBottomButtonGrid.nodeList) {
   button.setColor(textColor)
  }
  mainBottomButtonGrid.setDrawnNodeColours(secondaryColor, accentColor, tertiaryColor)
  mainBottomButtonGrid.invalidate()
  for (button in belowWindowGrid.nodeList) {
   button.setColor(textColor)
  }
  belowWindowGrid.setDrawnNodeColours(secondaryColor, accentColor, tertiaryColor)
  belowWindowGrid.invalidate()
  menuButtonGrid.setDrawnNodeColours(secondaryColor, accentColor, tertiaryColor)
  menuButtonGrid.invalidate()
  inputWindow.applyTheme(this)
  // Ticks are recoloured with the same call onCreate makes.
  ProgressTicks.setColorsDefault(overlayTick, tickColor, backgroundColor, activeTickColor, 0, 8, null)
  histView.updateColors()
  popupMenu = buildMenuPopup()
  applyStatusBarColor()
 }

 fun applyTheme(theme: String, reload: Boolean = true) {
  // Fields are only copied here; views change only when reload calls refreshColors, which onCreate
  // cannot do before setContentView.
  val colors = getColoursForTheme(this, theme)
  backgroundColor = colors.backgroundColor
  textColor = colors.textColor
  primaryColor = colors.primaryColor
  lightColor = colors.lightColor
  tertiaryColor = colors.tertiaryColor
  accentColor = colors.accentColor
  gridColor = colors.gridColor
  tickColor = colors.tickColor
  activeTickColor = colors.activeTickColor
  menuColor = colors.menuColor
  menuBgColor = colors.menuBgColor
  secondaryColor = colors.secondaryColor
  highlightColor = colors.highlightColor
  editbarColor = colors.editbarColor
  ccpColor = colors.ccpColor
  statusBarColor = colors.statusBarColor
  shadeColor = colors.shadeColor
  if (reload) {
   refreshColors()
  }
 }

 fun onButtonPressed(node: ButtonNode, longPress: Boolean = false) {
  // A long press runs the node's fade type and uses its fade label or fade name in place of the
  // primary ones.
  val function = if (!longPress) node.type else node.fadeType
  // Each inserted element is built with the container of the active CursorNode's first element as
  // its parent, so it lands at the cursor. Menu rows use their item text as type and are matched
  // against string resources at the end.
  when (function) {
   "" -> return
   "N" -> inputWindow.insertElements(arrayListOf(NumberElement((if (!longPress) node.primaryLabel else node.fadeLabel).htmlString, (inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "C" -> clearAll()
   "O" -> inputWindow.insertElements(arrayListOf(OperatorElement((if (!longPress) node.primaryLabel else node.fadeLabel).htmlString, (inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "M" -> {
    // In store mode a memory key saves the current result under that letter instead of inserting
    // it.
    if (mShowingWrapped) {
     storeMemory((if (!longPress) node.primaryLabel else node.fadeLabel).htmlString)
     return
    }
    inputWindow.insertElements(arrayListOf(ConstantElement((if (!longPress) node.primaryLabel else node.fadeLabel).htmlString, (inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   }
   "F" -> inputWindow.insertElements(arrayListOf(FractionElement((inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "P" -> inputWindow.insertElements(arrayListOf(FunctionButton((if (!longPress) node.primaryLabel else node.fadeLabel).htmlString + '(', (inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "I" -> when (if (!longPress) node.name else node.fadeName) {
    "powminusone" -> inputWindow.insertElements(arrayListOf(IndicesContainer((inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!, null, "-1")))
    "powtwo" -> inputWindow.insertElements(arrayListOf(IndicesContainer((inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!, null, "2")))
    "tenpow" -> inputWindow.insertElements(arrayListOf(IndicesContainer((inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!, NumberElement("10", inputWindow.mNullElement.getParent()), null)))
    "exp" -> inputWindow.insertElements(arrayListOf(IndicesContainer((inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!, ConstantElement(if (hasSpecialGlyph) "\u212F" else "e", inputWindow.mNullElement.getParent()!!), null)))
    "pow" -> inputWindow.insertElements(arrayListOf(IndicesContainer((inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!, null, null)))
    else -> return
   }
   "K" -> inputWindow.insertElements(arrayListOf(ImaginaryUnitElement((inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "conj" -> inputWindow.insertElements(arrayListOf(ConjugateElement((inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "m" -> inputWindow.insertElements(arrayListOf(AbsoluteValue((inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "B" -> inputWindow.insertElements(arrayListOf(BracketPad((inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "S" -> inputWindow.insertElements(arrayListOf(SquareRootKey((inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "Constant" -> {
    // A long press on a constant shows its details toast instead of inserting it.
    if (longPress) {
     (node as ConstantDisplay).showToast()
     return
    }
    val constantNode = node as ConstantDisplay
    // The constant is inserted as an HtmlElement carrying both its value and its symbol.
    inputWindow.insertElements(arrayListOf(HtmlElement(constantNode.dataSet.value, (inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!, constantNode.dataSet.symbol)))
   }
   "hyp" -> toggleShowAlt()
   "sto" -> toggleWrap()
   "calc" -> calculate()
   "del" -> deleteChar()
   "" -> inputWindow.insertElements(arrayListOf(ConstantElement(node.name, (inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "" -> inputWindow.insertElements(arrayListOf(ConstantElement(node.fadeName, (inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "e" -> inputWindow.insertElements(arrayListOf(ConstantElement(if (hasSpecialGlyph) "\u212F" else "e", (inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
   "AddConstant" -> showBuilderWindow(BuilderPopupWindow.emptyConstant, -1)
   "Menu" -> showMainMenu()
   "DegRad" -> toggleDegRad()
   "RK", "sub", "sup" -> mBuilderPopupWindow.handleKey(node as ShiftableKey)
   "NK" -> mBuilderPopupWindow.handleButton(node)
   "BB" -> {
    // The builder's back and next buttons step its page index down or up by one.
    mBuilderPopupWindow.advanceTo(mBuilderPopupWindow.step - 1)
   }
   "BBDEL" -> mBuilderPopupWindow.deleteConstant()
   "BN" -> {
    mBuilderPopupWindow.advanceTo(mBuilderPopupWindow.step + 1)
   }
   "ccp", "ps" -> when (node.name) {
    "select_all" -> inputWindow.selectAll()
    "cut" -> inputWindow.delete(true)
    "copy" -> inputWindow.delete(false)
    "paste" -> {
     // Reads the first clipboard item's text and hands it to pasteCode along with the built-in and
     // user constants.
     val clipText = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text
     val pasteText = clipText.toString()
     val allConstants = ConstantListFragment.getConstants() + constants
     (inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!.pasteCode(pasteText, allConstants)
    }
   }
   "undo" -> undo()
   "redo" -> redo()
   // Settings is started with request code 100, which onActivityResult checks for.
   resources.getString(R.string.menu_item_settings) -> {
    startActivityForResult(Intent(this, SettingsActivity::class.java), 100)
    popupMenu.dismiss()
   }
   resources.getString(R.string.menu_item_help) -> {
    startActivity(Intent(this, HelpActivity::class.java))
    popupMenu.dismiss()
   }
   resources.getString(R.string.menu_item_about) -> {
    showAboutPopup()
    popupMenu.dismiss()
   }
  }
 }


 override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
  // Other request codes go to the superclass; result 101 from settings saves the undo history and
  // recreates the activity.
  if (requestCode != 100) {
   super.onActivityResult(requestCode, resultCode, data)
  } else if (resultCode == 101) {
   getPrefs().edit().putBoolean(getString(R.string.save_main_screen_for_recreate), true).apply()
   getPrefs().edit().putString(getString(R.string.stored_save_states), savedStates.toDelimitedString('\u0001')).apply()
   var nodeIndices = ""
   for (index in savedNodeIndices) nodeIndices = nodeIndices + index + ","
   val editor = getPrefs().edit()
   // Indices [0, 3, 5] become "0,3,5," and the trailing comma is cut off, giving "0,3,5".
   editor.putString(getString(R.string.stored_save_node_indices), nodeIndices.substring(0, nodeIndices.length - 1)).apply()
   recreate()
  }
 }

 override fun onCreate(savedInstanceState: Bundle?) {
  super.onCreate(savedInstanceState)

  // Drawables are loaded first because refreshColors, later in onCreate, tints them.
  deleteDrawable = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.delete_white)!!
  moreDrawable = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.more_transparent)!!
  undoDrawable = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.undo)!!
  redoDrawable = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.redo)!!

  readPreferences()
  // Colours are set without a refresh since no views exist yet.
  applyTheme(themeName, false)
  val editor = getPrefs().edit()
  editor.putBoolean(getString(R.string.needs_recreate_flow), false)
  editor.apply()
  // setTheme must come before setContentView to affect the inflated views; theme "Dark" resolves
  // the style dark_pref_theme.
  setTheme(resources.getIdentifier("${themeName.lowercase(Locale.getDefault())}_pref_theme",
                                   "style", "com.soldelin.physicalc"))
  applyStatusBarColor()
  setContentView(R.layout.activity_main)

  // This restore branch runs only after a recreate started from settings; the flag and stored
  // history are reset right after, so it runs once.
  if (getPrefs().getBoolean(getString(R.string.save_main_screen_for_recreate), false)) {
   inputWindow.toAddOnceSized =
    getPrefs().getString(getString(R.string.persistent_input_code), "") ?: ""
   savedStates = ArrayList((getPrefs().getString(getString(R.string.stored_save_states), "") ?: "").split(*charArrayOf('\u0001')))
   savedNodeIndices.clear()
   val nodeIndices = ArrayList((getPrefs().getString(getString(R.string.stored_save_node_indices), "") ?: "").split(','))
   for (index in nodeIndices) savedNodeIndices.add(index.toInt())
   // The restored stack is placed at its newest entry.
   savedStateIndex = savedStates.size - 1

   getPrefs().edit().putBoolean(getString(R.string.save_main_screen_for_recreate), false).apply()

   getPrefs().edit().putString(getString(R.string.stored_save_states), "").apply()
   getPrefs().edit().putString(getString(R.string.stored_save_node_indices), "0").apply()
  }

  popupMenu = buildMenuPopup()

  //Load stored sum codes
  sumCodes = ArrayList((getPrefs().getString(getString(R.string.saved_sum_codes), "") ?: "").split(";"))
  histView.setItems(sumCodes)

  //Themeify the menu
  refreshColors(false)

  val paint: Paint = Paint()
  paint.typeface = plain
  // Paint.hasGlyph exists only from API 23, so older devices fall back to a plain "e" wherever
  // hasSpecialGlyph is checked.
  hasSpecialGlyph = if (Build.VERSION.SDK_INT > 22) paint.hasGlyph("\u212F") else false

  menuButtonGrid.heightMultiplier = 1.3f

  val lightPath = Path()
  lightPath.moveTo(0f, 0f)
  lightPath.lineTo(1f, 0f)
  lightPath.lineTo(1f, 1f)
  lightPath.lineTo(0f, 1f)
  lightPath.close()

  menuButtonGrid.addNode(ButtonNode(menuButtonGrid, "Menu", "", this, 0.5f, 0.5f, "", "", moreDrawable, Color.WHITE, Color.GRAY, 1f, 1f, true, lightPath, true, true, PointF(0.5f, 0.5f)))

  belowWindowGrid.heightMultiplier = 4.2f
  belowWindowGrid.addNode(ButtonNode(belowWindowGrid, "undo", "", this, 0.177f, 0.5f, "", "", undoDrawable, textColor, Color.GRAY, 1.5f, 1f, true, null, true, true, PointF(0.177f, 0.5f)))
  belowWindowGrid.addNode(ButtonNode(belowWindowGrid, "redo", "", this, 0.46f, 0.5f, "", "", redoDrawable, textColor, Color.GRAY, 1.5f, 1f, true, null, true, true, PointF(0.46f, 0.5f)))
  // Added third, so it sits at index 2, where toggleDegRad looks for it.
  belowWindowGrid.addNode(DegRadButton(belowWindowGrid, this, 0.783f, 0.5f, degRad, textColor))

  // The dimming overlay starts hidden; showBuilderWindow animates it.
  mainFrame.foreground.alpha = 0
  // Must come before any read of mScreenWidth or mScreenHeight, whose lazy values read screenSize.
  windowManager.defaultDisplay.getSize(screenSize)
  constants = dbHelper.getAllConstants()
  // A register with no stored value reads as 0.0.
  memA = Complex(BigDecimal(getDoubleValue(getPrefs(), getString(R.string.A_mem_key), 0.0)),
                     BigDecimal(getDoubleValue(getPrefs(), getString(R.string.A_mem_key_im), 0.0)))
  memB = Complex(BigDecimal(getDoubleValue(getPrefs(), getString(R.string.B_mem_key), 0.0)),
                     BigDecimal(getDoubleValue(getPrefs(), getString(R.string.B_mem_key_im), 0.0)))
  memC = Complex(BigDecimal(getDoubleValue(getPrefs(), getString(R.string.C_mem_key), 0.0)),
                     BigDecimal(getDoubleValue(getPrefs(), getString(R.string.C_mem_key_im), 0.0)))
  memD = Complex(BigDecimal(getDoubleValue(getPrefs(), getString(R.string.D_mem_key), 0.0)),
                     BigDecimal(getDoubleValue(getPrefs(), getString(R.string.D_mem_key_im), 0.0)))
  memE = Complex(BigDecimal(getDoubleValue(getPrefs(), getString(R.string.E_mem_key), 0.0)),
                     BigDecimal(getDoubleValue(getPrefs(), getString(R.string.E_mem_key_im), 0.0)))
  memF = Complex(BigDecimal(getDoubleValue(getPrefs(), getString(R.string.F_mem_key), 0.0)),
                     BigDecimal(getDoubleValue(getPrefs(), getString(R.string.F_mem_key_im), 0.0)))
  ansValue = Complex(BigDecimal(getDoubleValue(getPrefs(), getString(R.string.ans_mem_key), 0.0)),
                         BigDecimal(getDoubleValue(getPrefs(), getString(R.string.ans_mem_key_im), 0.0)))

  mainBottomButtonGrid.heightMultiplier = 5f
  mainBottomButtonGrid.loadLayout("0.375f,0.500f,ans,none,1.0f;0.750f,0.500f,equals,none,1.0f")

  mainBottomButtonGrid.addNode(ButtonNode(mainBottomButtonGrid, "del", "", this, 0.125f, 0.5f, "", "", deleteDrawable, Color.WHITE, Color.GRAY, 1f, 1f, true, null, true, true, PointF(0.125f, 0.5f)))
  ProgressTicks.setColorsDefault(overlayTick, tickColor, backgroundColor, activeTickColor, 0, 8, null)


  // The pager keeps two pages on each side of the current one alive.
  swipePager.offscreenPageLimit = 2
  swipePager.adapter = pagerAdapter

  // Runs after the adapter is attached, so notifyDataSetChanged and setCurrentItem act on the
  // pager.
  loadButtonLayout()
  swipePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

   override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    // The tick gradient follows the finger during a swipe and snaps to the page once it is
    // selected.
    overlayTick.updateGradient(position, positionOffset)
   }

   override fun onPageScrollStateChanged(state: Int) {}

   override fun onPageSelected(position: Int) {
    overlayTick.updateGradient(position, 0f)
    overlayTick.currentPos = position
   }
  })
  window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

  mShowingAlt = false
  mShowingWrapped = false

  inputWindow.degRad = degRad

 }


 fun showBuilderWindow(constant: Constant, ConstantPos: Int) {

  // Dims the screen to alpha 75 out of 255 over 200 ms while the builder is open.
  val fromAlpha = ValueAnimator.ofInt(0, 75)
  fromAlpha.addUpdateListener { animator -> mainFrame.foreground.alpha = animator.animatedValue as Int }
  fromAlpha.duration = 200
  fromAlpha.start()

  val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
  try {
   val layout: View = inflater.inflate(R.layout.button_builder, null)
   // The builder is 5/6 of the screen wide and 1/4 tall, so a 1080×1920 screen gives 900×480.
   val popupWindow = BuilderPopupWindow(layout, mScreenWidth * 5 / 6,
                                        mScreenHeight / 4, true, constant, ConstantPos)
   mBuilderPopupWindow = popupWindow

   popupWindow.setOnDismissListener(
    PopupWindow.OnDismissListener {
     var startPenFade = 75
     // Drawable.getAlpha needs API 19, so older devices assume the fade-in reached 75. On newer
     // ones the fade-out starts from the current alpha, in case the builder closed mid-fade.
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) startPenFade = mainFrame.foreground.alpha
     val toAlpha = ValueAnimator.ofInt(startPenFade, 0)
     toAlpha.addUpdateListener { animator -> mainFrame.foreground.alpha = animator.animatedValue as Int }
     toAlpha.duration = 200
     toAlpha.startDelay = 50
     toAlpha.start()
    })
   mBuilderPopupWindow.showAtLocation(mainFrame, Gravity.CENTER, 0, 0)
  } catch (e: NullPointerException) {
   Toast.makeText(
    this@MainActivity,
    "Error, please report to developer - error code 00001",
    Toast.LENGTH_LONG
   ).show()
  }

 }


 fun deleteConstant(pos: Int) {
  // After deleting, constants are reloaded and each constant list page is refreshed.
  dbHelper.deleteConstant(pos)
  constants = dbHelper.getAllConstants()
  for (fragment in supportFragmentManager.fragments) {
   if (fragment is ConstantListFragment) fragment.refresh()
  }
 }

 fun addConstant(constant: Constant, editConstantPos: Int) {
  // A position of -1, as the AddConstant button passes, inserts a new constant; any other position
  // updates the existing one.
  if (editConstantPos == -1)
   dbHelper.insertConstant(constant.name, constant.symbol, constant.units, constant.value, constant.base, constant.exponent)
  else
   dbHelper.updateConstant(editConstantPos, constant.name, constant.symbol, constant.units, constant.value, constant.base, constant.exponent)
  constants = dbHelper.getAllConstants()
  for (fragment in supportFragmentManager.fragments) {
   if (fragment is ConstantListFragment) fragment.refresh()
  }
 }

 fun deleteSavedSum(sumCode: String) {
  sumCodes.removeAt(sumCodes.indexOf(sumCode))
  // An emptied history keeps a single "" placeholder, matching what an empty stored string splits
  // into.
  if (sumCodes.size == 0) sumCodes.add("")
  val editor = getPrefs().edit()
  editor.putString(resources.getString(R.string.saved_sum_codes), sumCodes.toDelimitedString(';'))
  editor.apply()
 }

 protected fun installLayoutFactory() {
  val inflater = layoutInflater
  inflater.setFactory(
   LayoutInflater.Factory { name, _, attrs ->

    if (name.equals("com.android.internal.view.menu.IconMenuItemView", ignoreCase = true)) {
     try {
      val view = layoutInflater.createView(name, null, attrs)
      // The colours are set in a posted call, after the inflater has finished with the view.
      Handler().post {
       view.setBackgroundColor(menuBgColor)
       (view as TextView).setTextColor(textColor)
      }
      return@Factory view
     } catch (e: InflateException) {
      println("HELP")
     } catch (e: ClassNotFoundException) {
      println("")
     }

    }

    // Returning null lets normal inflation handle every other view.
    null
   })
 }

 override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
  var volumePressed = true

  // Volume navigation is on unless the preference turns it off; any other key goes to the
  // superclass.
  if (getPrefs().getBoolean("volume_navigation", true) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
        val goback = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
        val invertSwitch = getPrefs().getBoolean("volume_navigation_direction", false)
        // With no inversion, volume down gives true xor false xor true = false and volume up gives
        // true; the inversion preference swaps them.
        inputWindow.moveCursor(goback xor invertSwitch xor true)
  } else {
   volumePressed = super.onKeyDown(keyCode, event)
  }

  return volumePressed
 }

 override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
  // Consuming the key-up as well keeps the system from acting on volume keys used for navigation.
  if (getPrefs().getBoolean("volume_navigation", true) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
        return true
  }
  if (keyCode == KeyEvent.KEYCODE_BACK && builderShowing) {
   mBuilderPopupWindow.closeWindow()
   return true
  }
  return super.onKeyUp(keyCode, event)
 }

 override fun onCreateOptionsMenu(menu: Menu): Boolean {
  menuInflater.inflate(R.menu.menu_main, menu)
  installLayoutFactory()
  return true
 }

 override fun onOptionsItemSelected(item: MenuItem): Boolean {
  val id = item.itemId
  return if (id == R.id.action_settings) {
   true
  } else super.onOptionsItemSelected(item)
 }

 private fun generateRandomNumber() {
  var randomNumber: Double
  // Draws again while the value is below 0.0001.
  do { randomNumber = Math.random() } while (randomNumber < 0.0001)
  val generatedRandomNumber = BigDecimal(randomNumber).round(MathContext(4))
  var numName: String = "" + generatedRandomNumber.toDouble()
  // Padded to six characters: 0.5 rounds to 0.5 and becomes "0.5000", while 0.123456 becomes
  // "0.1235".
  while (numName.length < 6) { numName += "0" }
  inputWindow.insertElements(arrayListOf(NumberElement(numName, (inputWindow.nodeList[inputWindow.mActiveNodeIndex] as CursorNode).getElements()[0].getParent()!!)))
  notifyPages()
 }

 private fun readPreferences() {
  // Each preference has a default here; the string ones are parsed, so bad text throws during
  // onCreate or onResume.
  shakeAction = getPrefs().getString("shake_list_choice", "Random number") ?: "Random number"
  shakeSense = (getPrefs().getString("shake_sense_choice", "2.5F") ?: "2.5F").toFloat()
  precision = getPrefs().getString("sig_figs", "5") ?: "5"
  degRad = getPrefs().getBoolean("deg_rad", true)
  threesMode = getPrefs().getBoolean("pref_threes", false)
  sciPowerLimit = (getPrefs().getString("sci_power_limit", "6") ?: "6").toInt()
  sciNotationType = getPrefs().getBoolean("sci_notation_type", true)
  themeName = getPrefs().getString("theme_name", "Dark") ?: "Dark"
  layoutId = (getPrefs().getString("layout", "-2") ?: "-2").toInt()
 }

 /**
  * Tints the status bar with the theme's status bar colour
  */
 private fun applyStatusBarColor() {
  // Window.statusBarColor exists from API 21, and the system-bar flag is needed for the colour to
  // be drawn.
  if (Build.VERSION.SDK_INT >= 21) {
   // Change color on status bar, require API 21
   window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

   window.statusBarColor = statusBarColor
  }
 }

 public override fun onPause() {
  mSensorManager.unregisterListener(shakeDetector)
  // The document is saved on every pause; onCreate reads it back only on the recreate path.
  val currentDoc: String = inputWindow.mContainers[inputWindow.mActiveContainerIndex]?.printSaveCode(inputWindow.mContainers[inputWindow.mActiveContainerIndex]!!, "") ?: "Error"
  val editor = this.getPrefs().edit()
  editor.putString(getString(R.string.persistent_input_code), currentDoc)
  editor.apply()
  super.onPause()
 }

 public override fun onResume() {
  super.onResume()
  // Settings may have changed while away, so preferences and theme are re-read on every resume.
  readPreferences()
  applyTheme(themeName)
  // The regrid flag forces the pages to rebuild from the current layout, then is cleared.
  if (getPrefs().getBoolean(getString(R.string.needs_regrid_flow), false)) {
   getPrefs().edit().putBoolean(getString(R.string.needs_regrid_flow), false).apply()
   notifyPages()
   loadButtonLayout()
  }
  sumCodes = ArrayList((getPrefs().getString(getString(R.string.saved_sum_codes), "") ?: "").split(";"))
  histView.updateSavedCodes(sumCodes)
  // mAccelerometer can be null on devices without that sensor.
  mSensorManager.registerListener(shakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI)
 }

 private fun storeMemory(specifier: String) {

  // A value is stored only if calculate succeeds; otherwise only notifyPages runs.
  if (calculate()) {
   val editor = getPrefs().edit()

   // An unknown specifier applies an empty editor and stores nothing.
   val name = when (specifier) {
    "A" -> R.string.A_mem_key
    "B" -> R.string.B_mem_key
    "C" -> R.string.C_mem_key
    "D" -> R.string.D_mem_key
    "E" -> R.string.E_mem_key
    "F" -> R.string.F_mem_key
    else -> { editor.apply(); return }
   }
   val realName = getString(name)
   val imName = getString(
    when (specifier) {
    "A" -> R.string.A_mem_key_im
    "B" -> R.string.B_mem_key_im
    "C" -> R.string.C_mem_key_im
    "D" -> R.string.D_mem_key_im
    "E" -> R.string.E_mem_key_im
    "F" -> R.string.F_mem_key_im
    else -> return
   }
   )
   // The register gets the same doubles that calculate has just shown.
   val value = Complex(BigDecimal(resultReal), BigDecimal(resultImag))
   when (specifier) {
    "A" -> memA = value
    "B" -> memB = value
    "C" -> memC = value
    "D" -> memD = value
    "E" -> memE = value
    "F" -> memF = value
   }

   setCurrentPosition(editor, realName, resultReal)
   setCurrentPosition(editor, imName, resultImag)
   showToast("Result stored to $specifier", this)


   editor.apply()

  }
  // Ends store mode whether or not the store succeeded.
  notifyPages()
 }

 /**
  * Behaviour 1 is FragmentStatePagerAdapter's resume-only-current-fragment mode.
  */
 inner class PageAdapter(fragmentManager: FragmentManager) : androidx.fragment.app.FragmentStatePagerAdapter(fragmentManager, 1) {

  override fun getCount(): Int {
   return pageLayouts.size
  }

  // POSITION_NONE, so pages are rebuilt when the layout changes
  override fun getItemPosition(`object`: Any): Int {
   return -2
  }

  override fun getItem(position: Int): Fragment {
   println("get item called with position $position")
   // Each page fragment is chosen from its layout string.
   return when (pageLayouts[position]) {
    "CONSTANTS" -> ConstantListFragment.newInstance()
    else -> BasicFragment.newInstance(pageLayouts[position])
   }
  }
 }

 inner class MenuAdapter(context: Context) : ArrayAdapter<String>(
  context, R.layout.menu_layout,
  context.resources.getStringArray(R.array.menu_items)
 ) {
  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
   // A recycled row is returned unchanged, keeping the node and colours it was built with.
   if (convertView != null) return convertView
   val layout =
    LayoutInflater.from(context).inflate(R.layout.menu_list_item, parent, false)

   val buttonGrid = layout.findViewById<ButtonGrid>(R.id.menu_item_tv)
   buttonGrid.nodeList.clear()
   buttonGrid.heightMultiplier = 3f
   buttonGrid.setDrawnNodeColours(secondaryColor, accentColor, tertiaryColor)
   // The item text is both the node's type and its name, which is how onButtonPressed matches it
   // to the menu string resources.
   buttonGrid.addNode(ButtonNode(buttonGrid, getItem(position)!!, getItem(position)!!, context, 0.1f, 0.5f, "", "", ShapeDrawable(), (context as MainActivity).textColor, Color.GRAY, 5f, 1f, true, null, true, false, PointF(0.5f, 0.5f)))
   return layout
  }
 }


 private fun getPrefs(): SharedPreferences {
  // Reads the default shared preferences on every call, so all keys in this class share one file.
  return PreferenceManager.getDefaultSharedPreferences(this)
 }

 companion object {
  fun getDoubleValue(prefs: SharedPreferences, key: String, defaultValue: Double): Double {
   // Missing keys fall back to the default's bit pattern, so the default comes back unchanged.
   return Double.fromBits(prefs.getLong(key, defaultValue.toBits()))
  }
 }

}
