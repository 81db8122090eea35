/*
 * Hosts a LayoutBuilderOverlay for editing one custom layout and returns the edited layout to the
 * launching screen. onCreate applies the saved theme as a style before inflating, copies that
 * theme's colours to the overlay and loads the layout described by the launching intent's extras.
 * finishWithLayout writes the layout's fields back into that same intent and sets it as the
 * result. The seven colour fields are written by loadTheme and read by updateOverlay, so the
 * overlay gets whatever loadTheme last stored.
 */
package com.soldelin.physicalc;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import kotlin.Lazy;

public final class LayoutActivity extends AppCompatActivity {
    private int tickColor;
    private int lightColor;
    private int accentColor;
    private int backgroundColor;
    private int tertiaryColor;
    private int gridColor;
    private int textColor;

    /**
     * Resolved on first access, so getOverlay must not be called before setContentView has
     * inflated the layout.
     */
    private final Lazy overlay$delegate = DisplayUtilsKt.bind(this, R.id.layout_builder_overlay);

    public final LayoutBuilderOverlay getOverlay() {

        return (LayoutBuilderOverlay) overlay$delegate.getValue();
    }

    /**
     * Ends the activity with a result code chosen by action: "cancel" gives 2001 and adds no
     * extras, while any other string, for example "save", gives 3001 and adds the four layout
     * fields.
     */
    public final void finishWithLayout(@NonNull String action, @NonNull CustomLayout customLayout) {
        int resultCode;
        switch (action) {
            case "cancel":
                resultCode = 2001;
                break;
            default:
                resultCode = 3001;
                // The extras go onto the intent that launched this activity, which setResult then
                // passes back as the result data, under the same keys onCreate reads.
                getIntent().putExtra(getResources().getString(R.string.custom_layout_id), customLayout.getId());
                getIntent().putExtra(getResources().getString(R.string.custom_layout_name), customLayout.getName());
                getIntent().putExtra(getResources().getString(R.string.custom_layout_default_page), customLayout.getDefaultPage());
                getIntent().putExtra(getResources().getString(R.string.custom_layout_contents), customLayout.getContents());
        }
        setResult(resultCode, getIntent());
        finish();
    }

    /**
     * Copies the seven colours for themeName into fields, and pushes them to the overlay only when
     * updateOverlay is true, so callers can load a theme without redrawing.
     */
    public final void loadTheme(@NonNull String themeName, boolean updateOverlay) {
        ThemeColors colors = DisplayUtilsKt.getColoursForTheme(this, this, themeName);

        backgroundColor = colors.getBackgroundColor();
        textColor = colors.getTextColor();
        lightColor = colors.getLightColor();
        tertiaryColor = colors.getTertiaryColor();
        accentColor = colors.getAccentColor();
        gridColor = colors.getGridColor();
        tickColor = colors.getTickColor();

        if (updateOverlay) {
            this.updateOverlay();
        }
    }

    /**
     * The argument order follows setColourScheme: background, text, accent, grid, tertiary, tick,
     * light. Fields that loadTheme has never set are still 0.
     */
    public final void updateOverlay() {
        getOverlay().setColourScheme(backgroundColor, textColor, accentColor, gridColor, tertiaryColor, tickColor, lightColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The default covers a missing key, and the null check below also covers a stored null
        // value.
        String themeName = sharedPref.getString("theme_name", "Dark");
        if (themeName == null) {
            themeName = "Dark";
        }
        // Builds a style name from the theme, for example "Dark" becomes "dark_pref_theme", and
        // looks up its id in this package.
        int prefTheme = getResources().getIdentifier(themeName.toLowerCase(java.util.Locale.ROOT) + "_pref_theme", "style", "com.soldelin.physicalc");
        // The theme is set before the content view, so the inflated views take it.
        setTheme(prefTheme);
        setContentView(R.layout.activity_layout);
        // Runs after setContentView so the overlay view exists when its colours are set.
        loadTheme(themeName, true);

        Bundle activityExtras = getIntent().getExtras();
        // Each read re-fetches the extras and throws a NullPointerException if the intent carries
        // none.
        if (activityExtras == null) {throw null;}
        // Each field has its own fallback: id -1, a placeholder name, page 0 and empty contents.
        int id = activityExtras.getInt(getString(R.string.custom_layout_id), -1);

        activityExtras = getIntent().getExtras();
        if (activityExtras == null) {throw null;}
        String name = activityExtras.getString(getString(R.string.custom_layout_name), "Error 1011");

        activityExtras = getIntent().getExtras();
        if (activityExtras == null) {throw null;}
        int defaultPage = activityExtras.getInt(getString(R.string.custom_layout_default_page), 0);

        activityExtras = getIntent().getExtras();
        if (activityExtras == null) {throw null;}
        String contents = activityExtras.getString(getString(R.string.custom_layout_contents), "");

        // Hands the four intent values to the overlay in the same order finishWithLayout reads
        // them from CustomLayout.
        getOverlay().loadLayout(id, name, defaultPage, contents);
    }
}
