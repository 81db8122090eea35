/*
 * Supplies shared helpers for the calculator's screens: trigonometry in degrees or radians that
 * returns exact zeros at the axis angles, lazy view lookup, building a theme's colour set from
 * named colour resources, string helpers, feedback that follows the ringer mode, a themed toast,
 * and dp-to-pixel conversion. The functions are independent top-level or extension functions with
 * no shared state. showToast is the only one that calls another of them: it uses dpToPx for its
 * bottom offset and reads colour fields from MainActivity or ThemePickerActivity.
 */
package com.soldelin.physicalc

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.media.AudioManager
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.util.Locale

public fun degreesToRadians(degrees: Double): Double {
    // Multiplies by π over 180, so 90.0 gives π/2 and 180.0 gives π.
    return (degrees * Math.PI) / 180
}

public fun cosOf(inDegrees: Boolean, angle: Double): Double{
    // Reduces the angle modulo a half turn and checks whether its magnitude sits at a quarter
    // turn. For example, 270 degrees gives 270 % 180 = 90, and -90 gives magnitude 90, so both
    // return exactly 0.0 rather than the tiny non-zero value Math.cos gives for π/2 in floating
    // point. The 1e-150 threshold means only values equal or practically equal to the quarter turn
    // take this branch.
    if(Math.abs(Math.abs(angle % if(inDegrees) 180.0 else Math.PI) -
            if(inDegrees) 90.0 else Math.PI/2) < Math.pow(10.0, -150.0)){
        return 0.0
    } else {
        // Every other angle is converted to radians when given in degrees and passed to Math.cos.
        return Math.cos(if(inDegrees) degreesToRadians(angle) else angle)
    }
}

public fun sineOf(inDegrees: Boolean, angle: Double): Double{
    // Any whole multiple of a half turn returns exactly 0.0 instead of the small residue Math.sin
    // gives for π. Examples are 360 degrees, where 360 % 180 = 0, or Math.PI in radians.
    if(Math.abs(angle % (if(inDegrees) 180.0 else Math.PI)) < Math.pow(10.0, -300.0)){
        return 0.0
    } else {
        return Math.sin(if(inDegrees) degreesToRadians(angle) else angle)
    }
}

/**
 * Returns a lazy delegate that finds the view with the given id, avoiding boilerplate
 * findViewById code, e.g. private val display by bind<TextView>(id)
 */
public fun <T: View> Activity.bind(id: Int): Lazy<T> {
    // The lookup runs on the first read of the property, not when the delegate is created, so that
    // first read has to happen after the activity's content view is set.
    @Suppress("UNCHECKED_CAST")
    return lazy { findViewById(id) as T }
}

/**
 * Does the same lazy lookup inside another view; with a null receiver the safe call makes the
 * lookup produce null before the cast to T.
 */
public fun <T: View> View?.bindSubview(id: Int): Lazy<T> {
    @Suppress("UNCHECKED_CAST")
    return lazy { this?.findViewById<View>(id) as T }
}

/**
 * Builds the app theme colour scheme for the given theme name.
 */
public fun Activity.getColoursForTheme(context: Context, theme: String): ThemeColors {
    // Each colour is found by name: the lowercased theme name plus a suffix, so a theme "Dark"
    // reads dark_background and so on. getIdentifier returns 0 when no such resource exists, and
    // ContextCompat.getColor then throws Resources.NotFoundException, so each theme needs all
    // seventeen colours defined.
    val themeLower = theme.lowercase(Locale.getDefault())
    val backgroundId = resources.getIdentifier(themeLower + "_background", "color", "com.soldelin.physicalc")
    val primaryTextId = resources.getIdentifier(themeLower + "_primary_text", "color", "com.soldelin.physicalc")
    val fadeTextId = resources.getIdentifier(themeLower + "_fade_text", "color", "com.soldelin.physicalc")
    val secondaryTextId = resources.getIdentifier(themeLower + "_secondary_text", "color", "com.soldelin.physicalc")
    val tertiaryTextId = resources.getIdentifier(themeLower + "_tertiary_text", "color", "com.soldelin.physicalc")
    val buttonPressId = resources.getIdentifier(themeLower + "_button_press_primary", "color", "com.soldelin.physicalc")
    val accentId = resources.getIdentifier(themeLower + "_accent", "color", "com.soldelin.physicalc")
    val errorId = resources.getIdentifier(themeLower + "_error", "color", "com.soldelin.physicalc")
    val pagerHighlight = resources.getIdentifier(themeLower + "_pager_highlight", "color", "com.soldelin.physicalc")
    val pagerActive = resources.getIdentifier(themeLower + "_pager_active", "color", "com.soldelin.physicalc")
    val pagerInactive = resources.getIdentifier(themeLower + "_pager_inactive", "color", "com.soldelin.physicalc")
    val popupBackground = resources.getIdentifier(themeLower + "_popup_background", "color", "com.soldelin.physicalc")
    val ccpsBackground = resources.getIdentifier(themeLower + "_ccps_background", "color", "com.soldelin.physicalc")
    val ccpsText = resources.getIdentifier(themeLower + "_ccps_text", "color", "com.soldelin.physicalc")
    val disabled = resources.getIdentifier(themeLower + "_disabled", "color", "com.soldelin.physicalc")
    val statusBarColour = resources.getIdentifier(themeLower + "_status_bar", "color", "com.soldelin.physicalc")
    val emptyPad = resources.getIdentifier(themeLower + "_empty_pad", "color", "com.soldelin.physicalc")
    // Ids come from this activity's resources but are resolved to colour values through the
    // context argument.
    val accent = ContextCompat.getColor(context, accentId)
    val background = ContextCompat.getColor(context, backgroundId)
    val primaryText = ContextCompat.getColor(context, primaryTextId)
    val fadeText = ContextCompat.getColor(context, fadeTextId)
    val secondaryText = ContextCompat.getColor(context, secondaryTextId)
    val tertiaryText = ContextCompat.getColor(context, tertiaryTextId)
    val buttonPress = ContextCompat.getColor(context, buttonPressId)
    val error = ContextCompat.getColor(context, errorId)
    val highlight = ContextCompat.getColor(context, pagerHighlight)
    val active = ContextCompat.getColor(context, pagerActive)
    val inactive = ContextCompat.getColor(context, pagerInactive)
    val popupColour = ContextCompat.getColor(context, popupBackground)
    val ccpsBackgroundColour = ContextCompat.getColor(context, ccpsBackground)
    val ccpsTextColour = ContextCompat.getColor(context, ccpsText)
    val disabledColour = ContextCompat.getColor(context, disabled)
    val statusColour = ContextCompat.getColor(context, statusBarColour)
    val emptyPadColour = ContextCompat.getColor(context, emptyPad)
    // Arguments follow ThemeColors' constructor order, not the lookup order above. Note that
    // buttonPress comes after popupColour.
    return ThemeColors(background, primaryText, fadeText, secondaryText, tertiaryText, accent, error, highlight, active, inactive, popupColour, buttonPress, disabledColour, ccpsBackgroundColour, ccpsTextColour, statusColour, emptyPadColour)
}

/**
 * Replaces the Unicode minus sign (U+2212) with a standard hyphen-minus.
 */
public fun String.formatMinus(): String{
    return this.replace('−', '-')
}

/**
 * Appends the delimiter after each string, then trims the last character; ["a","b"] with ','
 * builds "a,b," and returns "a,b". An empty list returns "", and so does a list holding one empty
 * string.
 */
public fun ArrayList<String>.toDelimitedString(delimiter: Char): String{
    var out = ""
    for(str in this){
        out += str + delimiter
    }
    // Drop the trailing delimiter
    if(out.isNotEmpty()){
        out = out.substring(0, out.length - 1)
    }
    return out
}

public fun View.hapticOrSound(hapticConstant: Int = HapticFeedbackConstants.KEYBOARD_TAP, soundEffect: Int = AudioManager.FX_KEY_CLICK){
    // Does nothing when the feedback_enabled preference is off; the preference counts as on when
    // it was never set.
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    if(!prefs.getBoolean("feedback_enabled", true)){
        return
    }
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Vibrate mode gives haptic feedback only, normal mode gives the click sound only, and silent
    // mode gives neither. A negative haptic constant or sound effect skips that channel, so a
    // caller can pass -1 to suppress one of them.
    when(audioManager.ringerMode){
        AudioManager.RINGER_MODE_VIBRATE -> {
            if(hapticConstant >= 0) this.performHapticFeedback(hapticConstant)
        }
        AudioManager.RINGER_MODE_NORMAL -> {
            if(soundEffect >= 0) this.playSoundEffect(soundEffect)
        }
        AudioManager.RINGER_MODE_SILENT -> {}
    }
}

/**
 * Shows a custom Toast whose text and background colours follow the current theme.
 * @param showString The message that the toast should display.
 * @param context The activity showing the toast.
 * @param duration The amount of time that the Toast should appear for.
 * @param normal Whether to use the normal colours rather than the alternative ones.
 */
public fun showToast(showString: String, context: Context, duration: Int = Toast.LENGTH_SHORT, normal: Boolean = true){
    // The context must be an Activity or this cast throws ClassCastException; the activity
    // supplies the inflater, the font asset and the screen density.
    val activity = context as Activity
    val inflater = activity.layoutInflater
    val toastLayout = inflater.inflate(R.layout.toast_layout_nan, null)
    val toastTypeface = Typeface.createFromAsset(activity.assets, "fonts/Roboto-Light.ttf")
    val rootView = toastLayout.findViewById(R.id.toast_root_error) as LinearLayout
    val textView = toastLayout.findViewById(R.id.toast_tv_error) as TextView
    textView.text = showString
    textView.typeface = toastTypeface
    val stub = toastLayout.findViewById(R.id.toast_stub_error) as View

    // Only MainActivity and ThemePickerActivity get themed colours; from any other activity the
    // layout's own colours stay. The alternative style (normal false) moves the light or operator
    // colour to the background, uses the highlight for the stub and draws the text in the
    // background or main colour.
    if(context is MainActivity){
        if(normal){
            rootView.setBackgroundColor(context.backgroundColor)
            stub.setBackgroundColor(context.lightColor)
            textView.setTextColor(context.textColor)
        } else {
            rootView.setBackgroundColor(context.lightColor)
            stub.setBackgroundColor(context.highlightColor)
            textView.setTextColor(context.backgroundColor)
        }
    } else if(context is ThemePickerActivity){
        if(normal){
            rootView.setBackgroundColor(context.mainColor)
            stub.setBackgroundColor(context.operatorColor)
            textView.setTextColor(context.foregroundColor)
        } else {
            rootView.setBackgroundColor(context.operatorColor)
            stub.setBackgroundColor(context.highlightColor)
            textView.setTextColor(context.mainColor)
        }
    }


    // The stub and the root both get 95% opacity.
    stub.alpha = 0.95f

    rootView.alpha = 0.95f

    val toast = Toast(context)


    // Anchors the toast to the bottom, raised by 20 dp converted to pixels for this screen.
    toast.setGravity(Gravity.BOTTOM, 0, activity.dpToPx(20f))
    toast.duration = duration
    toast.view = toastLayout
    toast.show()

}

public fun Activity.dpToPx(dp: Float): Int {
    // Truncates toward zero, so 20 dp at density 2.625 gives 52.5 and returns 52.
    val density = resources.displayMetrics.density
    return (dp * density).toInt()
}

/**
 * Char.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
 */
public fun Char.isNumericChar(): Boolean = this.isDigit() || this == '.'

/**
 * Checks each character on its own, so "1.2.3" and "." count as numeric while "-1" and "1e5" do
 * not; an empty string returns false.
 */
public fun String.isNumeric(): Boolean{
    for(char in this){
        if(!char.isNumericChar()){
            return false
        }
    }
    return length > 0
}
