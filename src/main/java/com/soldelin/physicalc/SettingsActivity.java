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

/**
 * Settings screen: applies the saved theme, hosts SettingsFragment, and passes results from the
 * theme picker and the layout editor into preferences and the layout database.
 */
public final class SettingsActivity extends androidx.appcompat.app.c_2
        implements androidx.preference.g.e {

    public static final class PrivateCtorHolder {
        private PrivateCtorHolder() {
        }

        public PrivateCtorHolder(c.q.d.g marker) {
            this();
        }
    }

    /**
     * Request code 10001 must match the theme-picker branch of onActivityResult.
     */
    public final void openThemePicker() {
        startActivityForResult(new Intent(this, ThemePickerActivity.class), 10001);
    }

    /**
     * The four extras use the same resource-string keys that onActivityResult reads back. Request
     * code 1001 matches its layout branch.
     */
    public final void openLayoutEditor(LayoutButton layoutButton) {
        c.q.d.j.b(layoutButton, "node");
        String layoutName;
        // Id -1 marks a layout with no database row. It is shown as "Custom Layout", and when the
        // editor returns it, it is inserted as a new row.
        if (layoutButton.getLayout().getId() == -1) {
            layoutName = "Custom Layout";
        } else {
            layoutName = layoutButton.getLayout().getName();
        }
        Intent intent = new Intent(this, LayoutActivity.class);
        Bundle bundle = new Bundle();
        Resources resources = getResources();
        c.q.d.j.a(resources, "resources");
        bundle.putInt(resources.getString(R.string.custom_layout_id), layoutButton.getLayout().getId());
        Resources resources2 = getResources();
        c.q.d.j.a(resources2, "resources");
        bundle.putString(resources2.getString(R.string.custom_layout_name), layoutName);
        Resources resources3 = getResources();
        c.q.d.j.a(resources3, "resources");
        bundle.putInt(resources3.getString(R.string.custom_layout_default_page), layoutButton.getLayout().getDefaultPage());
        Resources resources4 = getResources();
        c.q.d.j.a(resources4, "resources");
        bundle.putString(resources4.getString(R.string.custom_layout_contents), layoutButton.getLayout().getContents());
        intent.putExtras(bundle);
        startActivityForResult(intent, 1001);
    }

    public final void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            // Integer.MIN_VALUE is the window flag that lets the app draw system bar backgrounds;
            // setStatusBarColor has no effect without it. Both exist only from API 21.
            getWindow().addFlags(Integer.MIN_VALUE);
            Window window = getWindow();
            c.q.d.j.a(window, "window");
            window.setStatusBarColor(statusColor);
        }
    }

    /**
     * Only the icon, text and status-bar colors are kept. The status color shows only once
     * applyStatusBarColor runs. With restart, the activity is recreated and flagged so finish
     * reports the change.
     */
    public final void applyTheme(String theme, boolean restart) {
        c.q.d.j.b(theme, "theme");
        ThemeColors themeColors = Utils.getThemeColors(this, this, theme);
        themeColors.getBackgroundColor();
        themeColors.getButtonColor();
        iconTint = themeColors.getIconColor();
        themeColors.getButtonTextColor();
        themeColors.getDisplayColor();
        themeColors.getDisplayTextColor();
        textColor = themeColors.getTextColor();
        themeColors.getAccentColor();
        themeColors.getSecondaryColor();
        themeColors.getSecondaryTextColor();
        themeColors.getHighlightColor();
        themeColors.getDividerColor();
        statusColor = themeColors.getStatusBarColor();
        themeColors.getNavigationBarColor();
        if (restart) {
            recreateWithFlag();
        }
    }

    public final void applyThemeStyle(String theme, boolean fromOnCreate) {
        c.q.d.j.b(theme, "theme");
        Resources resources = getResources();
        Locale locale = Locale.getDefault();
        c.q.d.j.a(locale, "Locale.getDefault()");
        // The lowercased name selects a style resource, e.g. "Dark" becomes "dark_pref_theme".
        // getIdentifier returns 0 when no such style exists. getTheme later applies the stored id.
        String lowerCase = theme.toLowerCase(locale);
        c.q.d.j.a(lowerCase, "(this as java.lang.String).toLowerCase(locale)");
        IdCounter.setCounter(resources.getIdentifier(lowerCase + "_pref_theme", "style", "com.example.physicalc"));
        System.out.println(("Setting theme to " + theme));
        SharedPreferences.Editor edit = androidx.preference.j.a(this).edit();
        // From onCreate the activity is already being built, so the stored recreate flag is
        // cleared instead of recreating. The in-memory needsRecreate, read earlier, keeps its
        // value.
        if (!fromOnCreate) {
            recreate();
        } else {
            edit.putBoolean(getString(R.string.needs_recreate_flow), false);
        }
        edit.apply();
    }

    /**
     * The flag is written before recreate so the new instance reads true in onCreate.
     */
    private void recreateWithFlag() {
        androidx.preference.j.a(this).edit().putBoolean(getString(R.string.needs_recreate_flow), true).apply();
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
        // Result 101 tells the caller that the theme changed during this visit.
        if (needsRecreate) {
            setResult(101, getIntent());
        }
        super.finish();
    }

    @Override
    public boolean a(androidx.preference.g caller, Preference preference) {
        c.q.d.j.b(preference, "pref");
        Bundle extras = preference.c();
        androidx.fragment.app.m fragmentManager = g();
        c.q.d.j.a(fragmentManager, "supportFragmentManager");
        Fragment fragment = fragmentManager.o().a(getClassLoader(), preference.e());
        c.q.d.j.a(fragment, "supportFragmentManager.f\u2026           pref.fragment)");
        fragment.m(extras);
        fragment.a(caller, 0);
        androidx.fragment.app.u transaction = g().b();
        transaction.b(16908290, fragment);
        transaction.a((String) null);
        transaction.a();
        return true;
    }

    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        c.q.d.j.a(theme, "super.getTheme()");
        // This runs on every call so the style chosen in applyThemeStyle sits on top of the base
        // theme. force=true lets it replace attributes that are already set.
        theme.applyStyle(IdCounter.getCounter(), true);
        return theme;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1001) {
            // 3001 is the editor's save result. A missing intent or missing extras end here with
            // an exception.
            if (resultCode == 3001) {
                if (intent == null) {
                    c.q.d.j.a();
                    throw null;
                }
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    c.q.d.j.a();
                    throw null;
                }
                int layoutId = extras.getInt(getResources().getString(R.string.custom_layout_id), -1);
                Bundle extras2 = intent.getExtras();
                if (extras2 == null) {
                    c.q.d.j.a();
                    throw null;
                }
                String name = extras2.getString(getResources().getString(R.string.custom_layout_name), "Custom layout");
                Bundle extras3 = intent.getExtras();
                if (extras3 == null) {
                    c.q.d.j.a();
                    throw null;
                }
                int defaultPage = extras3.getInt(getResources().getString(R.string.custom_layout_default_page), -1);
                Bundle extras4 = intent.getExtras();
                if (extras4 == null) {
                    c.q.d.j.a();
                    throw null;
                }
                String contents = extras4.getString(getResources().getString(R.string.custom_layout_contents), "");
                // -1 means the edited layout had no row yet, so it is inserted. Any other id
                // updates that row.
                if (layoutId == -1) {
                    CustomLayoutDatabase database = this.layoutDatabase;
                    c.q.d.j.a(name, "name");
                    c.q.d.j.a(contents, "contents");
                    database.insertLayout(name, defaultPage, contents);
                } else {
                    CustomLayoutDatabase database = this.layoutDatabase;
                    c.q.d.j.a(name, "name");
                    c.q.d.j.a(contents, "contents");
                    database.updateLayout(layoutId, name, defaultPage, contents);
                }
                // Any open layout lists are reloaded; otherwise they would keep showing the old
                // entries.
                Iterator<Fragment> it = g().p().iterator();
                while (it.hasNext()) {
                    Fragment next = it.next();
                    if (next instanceof CustomLayoutDialogFragment) {
                        ((CustomLayoutDialogFragment) next).refreshLayouts();
                    }
                }
                Iterator<Fragment> it2 = g().p().iterator();
                while (it2.hasNext()) {
                    Fragment next2 = it2.next();
                    if (next2 instanceof SettingsFragment) {
                        ((SettingsFragment) next2).refreshLayouts();
                    }
                }
            }
        } else if (requestCode == 10001 && resultCode == 20001) {
            // "Dark" is used when the picker returns no theme, which matches the default in
            // onCreate.
            String selectedTheme = "Dark";
            if (intent != null) {
                Bundle extras5 = intent.getExtras();
                if (extras5 != null) {
                    String savedTheme = extras5.getString(getResources().getString(R.string.theme_picker_saved_theme), "Dark");
                    if (savedTheme != null) {
                        selectedTheme = savedTheme;
                    }
                }
            }
            // An unchanged theme skips both the save and the recreate.
            if (!c.q.d.j.a((Object) selectedTheme, (Object) themeName)) {
                themeName = selectedTheme;
                androidx.preference.j.a(this).edit().putString("theme_name", themeName).apply();
                applyTheme(themeName, true);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Every icon must load, and any missing one ends onCreate with an exception. Only the two
        // arrows are kept.
        Drawable deleteIcon = a.d.d.a_2.c(this, R.drawable.delete_white);
        if (deleteIcon != null) {
            Drawable moreIcon = a.d.d.a_2.c(this, R.drawable.more_transparent);
            if (moreIcon != null) {
                Drawable undoIcon = a.d.d.a_2.c(this, R.drawable.undo);
                if (undoIcon != null) {
                    Drawable redoIcon = a.d.d.a_2.c(this, R.drawable.redo);
                    if (redoIcon != null) {
                        Drawable left = a.d.d.a_2.c(this, R.drawable.left_arrow);
                        if (left != null) {
                            leftArrow = left;
                            Drawable right = a.d.d.a_2.c(this, R.drawable.right_arrow);
                            if (right != null) {
                                rightArrow = right;
                                // A null stored value also falls back to "Dark".
                                String string = androidx.preference.j.a(this).getString("theme_name", "Dark");
                                if (string == null) {
                                    string = "Dark";
                                }
                                themeName = string;
                                // This is read before applyThemeStyle clears the stored flag, so
                                // this instance still knows it was created by a theme change.
                                needsRecreate = androidx.preference.j.a(this).getBoolean(getString(R.string.needs_recreate_flow), false);
                                String str = themeName;
                                applyTheme(str, false);
                                // SRC_IN replaces the arrow colors with the theme's icon tint and
                                // keeps their shape.
                                leftArrow.setColorFilter(getIconTint(), PorterDuff.Mode.SRC_IN);
                                rightArrow.setColorFilter(getIconTint(), PorterDuff.Mode.SRC_IN);
                                applyStatusBarColor();
                                // This must run before super.onCreate so the style id is set when
                                // the activity first reads its theme.
                                applyThemeStyle(str, true);
                                super.onCreate(bundle);
                                androidx.fragment.app.u transaction = g().b();
                                // android.R.id.content, the container that preference sub-screens
                                // also use.
                                transaction.b(16908290, new SettingsFragment());
                                transaction.a();
                                return;
                            }
                            c.q.d.j.a();
                            throw null;
                        }
                        c.q.d.j.a();
                        throw null;
                    }
                    c.q.d.j.a();
                    throw null;
                }
                c.q.d.j.a();
                throw null;
            }
            c.q.d.j.a();
            throw null;
        }
        c.q.d.j.a();
        throw null;
    }

    static {
        new PrivateCtorHolder(null);
    }

    {
        new BitmapDrawable();
        new BitmapDrawable();
        new BitmapDrawable();
        new BitmapDrawable();
    }

    private boolean needsRecreate;
    private int iconTint;
    private int statusColor;
    private int textColor;
    private Drawable leftArrow = new BitmapDrawable();
    private Drawable rightArrow = new BitmapDrawable();
    private String themeName = "Dark";
    private CustomLayoutDatabase layoutDatabase = new CustomLayoutDatabase(this);
}
