/*
 * Runs the settings screen. onCreate reads the saved theme name from the default shared
 * preferences, derives colours from it, tints the arrow icons and the status bar, selects the
 * matching style, and then shows a SettingsFragment in the content container. Preferences that
 * name a fragment open through onPreferenceStartFragment. The layout editor and the theme picker
 * return results that onActivityResult turns into database writes, list refreshes or a theme
 * change. The style id passes through IdCounter from applyThemeStyle to getTheme, and a recreate
 * flag in preferences lets finish tell the caller that the theme changed.
 */
package com.soldelin.physicalc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import java.util.Iterator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsActivity extends androidx.appcompat.app.AppCompatActivity
        implements androidx.preference.PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    public final void openThemePicker() {
        // onActivityResult reacts to request code 10001 only when the result code is 20001.
        startActivityForResult(new Intent(this, ThemePickerActivity.class), 10001);
    }

    /**
     * Sends the node's layout to LayoutActivity as extras keyed by string resources, the same keys
     * onActivityResult reads back. An id of -1 marks a layout with no database row yet: it is
     * shown as Custom Layout and later inserted instead of updated.
     */
    public final void openLayoutEditor(LayoutButton layoutButton) {
        Intrinsics.checkNotNullParameter(layoutButton, "node");
        String layoutName;
        if (layoutButton.getLayout().getId() == -1) {
            layoutName = "Custom Layout";
        } else {
            layoutName = layoutButton.getLayout().getName();
        }
        Intent intent = new Intent(this, LayoutActivity.class);
        Bundle bundle = new Bundle();
        Resources resources = getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        bundle.putInt(resources.getString(R.string.custom_layout_id), layoutButton.getLayout().getId());
        bundle.putString(resources.getString(R.string.custom_layout_name), layoutName);
        bundle.putInt(resources.getString(R.string.custom_layout_default_page), layoutButton.getLayout().getDefaultPage());
        bundle.putString(resources.getString(R.string.custom_layout_contents), layoutButton.getLayout().getContents());
        intent.putExtras(bundle);
        // onActivityResult handles request code 1001 only when the result code is 3001.
        startActivityForResult(intent, 1001);
    }

    /**
     * Works only on API 21 and later, where Window.setStatusBarColor exists. statusColor must
     * already be set by applyTheme, so onCreate calls applyTheme first.
     */
    public final void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(Integer.MIN_VALUE);
            Window window = getWindow();
            Intrinsics.checkNotNullExpressionValue(window, "window");
            window.setStatusBarColor(statusColor);
        }
    }

    /**
     * Keeps three values from the theme's colour set: iconTint and textColor both take the text
     * colour, and statusColor takes the status bar colour. When restart is true, it saves the
     * recreate flag and recreates the activity so the new colours take effect.
     */
    public final void applyTheme(String theme, boolean restart) {
        Intrinsics.checkNotNullParameter(theme, "theme");
        ThemeColors themeColors = DisplayUtilsKt.getColoursForTheme(this, this, theme);
        themeColors.getBackgroundColor();
        themeColors.getBackgroundColor();
        iconTint = themeColors.getTextColor();
        themeColors.getTextColor();
        themeColors.getBackgroundColor();
        themeColors.getTextColor();
        textColor = themeColors.getTextColor();
        themeColors.getAccentColor();
        themeColors.getSecondaryColor();
        themeColors.getLightColor();
        themeColors.getHighlightColor();
        themeColors.getPrimaryColor();
        statusColor = themeColors.getStatusBarColor();
        themeColors.getStatusBarColor();
        if (restart) {
            recreateWithFlag();
        }
    }

    /**
     * Looks up a style named after the lowercased theme plus _pref_theme, so Dark becomes
     * dark_pref_theme, and stores its id for getTheme; getIdentifier gives 0 when no such style
     * exists. Called from onCreate, it clears the saved recreate flag; otherwise it recreates the
     * activity.
     */
    public final void applyThemeStyle(String theme, boolean fromOnCreate) {
        Intrinsics.checkNotNullParameter(theme, "theme");
        Resources resources = getResources();
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "Locale.getDefault()");
        String lowerCase = theme.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "(this as java.lang.String).toLowerCase(locale)");
        IdCounter.setCounter(resources.getIdentifier(lowerCase + "_pref_theme", "style", "com.soldelin.physicalc"));
        System.out.println(("Setting theme to " + theme));
        SharedPreferences.Editor edit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (!fromOnCreate) {
            recreate();
        } else {
            edit.putBoolean(getString(R.string.needs_recreate_flow), false);
        }
        edit.apply();
    }

    /**
     * The flag is saved before recreate so the new instance's onCreate reads it into
     * needsRecreate.
     */
    private void recreateWithFlag() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.needs_recreate_flow), true).apply();
        recreate();
    }

    public final int getIconTint() {
        return iconTint;
    }

    public final int getTextColor() {
        return textColor;
    }

    @Override
    public void finish() {
        // Returns result 101 only when this instance was created by a theme-driven restart;
        // otherwise this method sets no result.
        if (needsRecreate) {
            setResult(101, getIntent());
        }
        super.finish();
    }

    /**
     * Creates the fragment named by the preference through the fragment factory and gives it the
     * preference's extras and the calling fragment as its target. It replaces the content in the
     * container that holds SettingsFragment and adds a back stack entry, so Back returns to the
     * calling screen. Returning true tells the preference library the navigation is handled.
     */
    @Override
    public boolean onPreferenceStartFragment(androidx.preference.PreferenceFragmentCompat caller, Preference preference) {
        Intrinsics.checkNotNullParameter(preference, "pref");
        Bundle extras = preference.getExtras();
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
        Fragment fragment = fragmentManager.getFragmentFactory().instantiate(getClassLoader(), preference.getFragment());
        Intrinsics.checkNotNullExpressionValue(fragment, "supportFragmentManager.f\u2026           pref.fragment)");
        fragment.setArguments(extras);
        fragment.setTargetFragment(caller, 0);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(16908290, fragment);
        transaction.addToBackStack((String) null);
        transaction.commit();
        return true;
    }

    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        Intrinsics.checkNotNullExpressionValue(theme, "super.getTheme()");
        // Applies the stored style over the base theme with force true, so its attributes win.
        // onCreate stores the id before super.onCreate, so views inflated later use the chosen
        // style.
        theme.applyStyle(IdCounter.getCounter(), true);
        return theme;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1001) {
            if (resultCode == 3001) {
                if (intent == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                // A missing id falls back to -1, which is treated as a new layout below.
                int layoutId = extras.getInt(getResources().getString(R.string.custom_layout_id), -1);
                String name = extras.getString(getResources().getString(R.string.custom_layout_name), "Custom layout");
                int defaultPage = extras.getInt(getResources().getString(R.string.custom_layout_default_page), -1);
                String contents = extras.getString(getResources().getString(R.string.custom_layout_contents), "");
                // An id of -1 inserts a new row; any other id updates that row in place.
                if (layoutId == -1) {
                    CustomLayoutDatabase database = this.layoutDatabase;
                    Intrinsics.checkNotNullExpressionValue(name, "name");
                    Intrinsics.checkNotNullExpressionValue(contents, "contents");
                    database.insertLayout(name, defaultPage, contents);
                } else {
                    CustomLayoutDatabase database = this.layoutDatabase;
                    Intrinsics.checkNotNullExpressionValue(name, "name");
                    Intrinsics.checkNotNullExpressionValue(contents, "contents");
                    database.updateLayout(layoutId, name, defaultPage, contents);
                    // The edited layout may be the chosen one, so the main screen reloads its pages.
                    androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.needs_regrid_flow), true).apply();
                }
                // Both loops run after the database write, so the lists they reload include the
                // change; fragments of other types are skipped.
                Iterator<Fragment> it = getSupportFragmentManager().getFragments().iterator();
                while (it.hasNext()) {
                    Fragment next = it.next();
                    if (next instanceof CustomLayoutDialogFragment) {
                        ((CustomLayoutDialogFragment) next).reloadLayouts();
                    }
                }
                it = getSupportFragmentManager().getFragments().iterator();
                while (it.hasNext()) {
                    Fragment next = it.next();
                    if (next instanceof SettingsFragment) {
                        ((SettingsFragment) next).populateLayoutOptions();
                    }
                }
            }
        } else if (requestCode == 10001 && resultCode == 20001) {
            // Falls back to Dark when the picker returns no intent, no extras or no saved theme.
            String selectedTheme = "Dark";
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String savedTheme = extras.getString(getResources().getString(R.string.theme_picker_saved_theme), "Dark");
                    if (savedTheme != null) {
                        selectedTheme = savedTheme;
                    }
                }
            }
            // Only a theme different from the current one is saved and applied, so picking the
            // same theme again causes no restart.
            if (!Intrinsics.areEqual((Object) selectedTheme, (Object) themeName)) {
                themeName = selectedTheme;
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().putString("theme_name", themeName).apply();
                applyTheme(themeName, true);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Each drawable must load, because any missing one throws a NullPointerException before
        // theme setup. The order below matters: colours are read before tinting and status bar
        // colouring, and the style id is stored before super.onCreate.
        Drawable deleteIcon = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.delete_white);
        if (deleteIcon != null) {
            Drawable moreIcon = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.more_transparent);
            if (moreIcon != null) {
                Drawable undoIcon = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.undo);
                if (undoIcon != null) {
                    Drawable redoIcon = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.redo);
                    if (redoIcon != null) {
                        Drawable left = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.left_arrow);
                        if (left != null) {
                            leftArrow = left;
                            Drawable right = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.right_arrow);
                            if (right != null) {
                                rightArrow = right;
                                String string = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("theme_name", "Dark");
                                if (string == null) {
                                    string = "Dark";
                                }
                                themeName = string;
                                // Read before applyThemeStyle resets the stored flag to false, so
                                // this instance still knows it came from a restart while later
                                // launches do not.
                                needsRecreate = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.needs_recreate_flow), false);
                                String str = themeName;
                                applyTheme(str, false);
                                leftArrow.setColorFilter(getIconTint(), PorterDuff.Mode.SRC_IN);
                                rightArrow.setColorFilter(getIconTint(), PorterDuff.Mode.SRC_IN);
                                applyStatusBarColor();
                                applyThemeStyle(str, true);
                                super.onCreate(bundle);
                                androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                // onPreferenceStartFragment swaps its fragments into this same
                                // container.
                                transaction.replace(16908290, new SettingsFragment());
                                transaction.commit();
                                return;
                            }
                            Intrinsics.throwNpe();
                            throw null;
                        }
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    Intrinsics.throwNpe();
                    throw null;
                }
                Intrinsics.throwNpe();
                throw null;
            }
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * True when this instance was started by recreateWithFlag; finish reads it to choose its
     * result.
     */
    private boolean needsRecreate;
    private int iconTint;
    private int statusColor;
    private int textColor;
    /**
     * Placeholders that onCreate replaces with the tinted arrow drawables.
     */
    private Drawable leftArrow = new BitmapDrawable();
    private Drawable rightArrow = new BitmapDrawable();
    /**
     * Current theme name, loaded in onCreate and compared against picker results.
     */
    private String themeName = "Dark";
    /**
     * Created with the activity itself as context; SQLiteOpenHelper opens the database only when a
     * method first asks for it.
     */
    private CustomLayoutDatabase layoutDatabase = new CustomLayoutDatabase(this);
}
