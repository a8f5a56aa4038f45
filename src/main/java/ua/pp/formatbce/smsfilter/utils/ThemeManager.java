package ua.pp.formatbce.smsfilter.utils;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ua.pp.formatbce.smsfilter.R;

/**
 * Singleton that maps theme-independent keys to resource ids for the selected theme. Each theme is
 * a SparseIntArray from a COLOR_ or DRAWABLE_ key to a color or drawable resource id.
 */
public class ThemeManager {
    public static final int THEME_DEFAULT = 0;
    public static final int THEME_DARK = 1;

    /**
     * Color and drawable keys go into the same per-theme map, so every key value must be unique
     * across both groups. A duplicate value would make one put overwrite the other.
     */
    public static final int COLOR_TEXT_SECONDARY = 1;
    public static final int COLOR_PRIMARY = 2;
    public static final int COLOR_ACTIONBAR_RED = 3;
    public static final int COLOR_ACTIONBAR_GREEN = 4;
    public static final int COLOR_ACTIONBAR_GRAY = 5;
    public static final int COLOR_PRIMARY_DARK = 9;
    public static final int COLOR_STATUS_BAR_RED = 6;
    public static final int COLOR_STATUS_BAR_GREEN = 7;
    public static final int COLOR_STATUS_BAR_GRAY = 8;
    public static final int COLOR_STATUS_BAR_PRIMARY = 22;

    public static final int COLOR_BACKGROUND = 10;
    public static final int COLOR_ACCENT = 11;
    public static final int COLOR_BACKGROUND_ACCENT = 12;
    public static final int COLOR_DRAWER_TEXT = 13;
    public static final int COLOR_SNACKBAR_BACKGROUND = 24;

    public static final int DRAWABLE_NAV_HEADER = 15;
    public static final int DRAWABLE_ANIM_MSG_BG = 16;
    public static final int DRAWABLE_IN_MSG_BG = 17;
    public static final int DRAWABLE_OUT_MSG_BG = 18;
    public static final int DRAWABLE_RULE_UP = 19;
    public static final int DRAWABLE_RULE_DOWN = 20;
    public static final int DRAWABLE_RULE_DEL = 21;
    public static final int DRAWABLE_TEMPLATES_BTN = 23;

    private static ThemeManager instance;

    private SparseArray<SparseIntArray> mThemes;
    private int mCurrentTheme = THEME_DEFAULT;

    private ThemeManager() {
        initThemes();
    }

    /**
     * Creates the single instance lazily. The second null check inside the lock keeps two threads
     * that both saw null from building two instances.
     */
    public static ThemeManager get() {
        if (instance == null) {
            synchronized (ThemeManager.class) {
                if (instance == null) {
                    instance = new ThemeManager();
                }
            }
        }
        return instance;
    }

    //--------------- INITS --------------//

    private void initThemes() {
        // The keys here must match the @Theme values, because getColor and getDrawable look up the
        // current theme by that int. A theme that is not registered makes mThemes.get return null.
        mThemes = new SparseArray<>();

        mThemes.put(THEME_DEFAULT, initDefaultTheme());
        mThemes.put(THEME_DARK, initDarkTheme());
    }

    /**
     * The default theme must define every key, because it is the fallback for any key that another
     * theme leaves out.
     */
    private SparseIntArray initDefaultTheme() {
        SparseIntArray res = new SparseIntArray();

        res.put(COLOR_TEXT_SECONDARY, R.color.colorTextSecondary);
        res.put(COLOR_PRIMARY, R.color.colorPrimary);
        res.put(COLOR_ACTIONBAR_RED, R.color.red);
        res.put(COLOR_ACTIONBAR_GREEN, R.color.green);
        res.put(COLOR_ACTIONBAR_GRAY, R.color.darkGray);
        res.put(COLOR_PRIMARY_DARK, R.color.colorPrimaryDark);
        res.put(COLOR_STATUS_BAR_RED, R.color.redStatusBar);
        res.put(COLOR_STATUS_BAR_GREEN, R.color.greenStatusBar);
        res.put(COLOR_STATUS_BAR_GRAY, R.color.grayStatusBar);
        res.put(COLOR_STATUS_BAR_PRIMARY, R.color.colorStatusBarPrimary);

        res.put(COLOR_BACKGROUND, R.color.white);
        res.put(COLOR_ACCENT, R.color.colorAccent);
        res.put(COLOR_BACKGROUND_ACCENT, R.color.lightGray);
        res.put(COLOR_DRAWER_TEXT, R.color.drawer_text_color);
        res.put(COLOR_SNACKBAR_BACKGROUND, R.color.darkBrown);

        res.put(DRAWABLE_NAV_HEADER, R.drawable.side_nav_bar);
        res.put(DRAWABLE_ANIM_MSG_BG, R.drawable.bg_msg_in_anim);
        res.put(DRAWABLE_IN_MSG_BG, R.drawable.bg_msg_in);
        res.put(DRAWABLE_OUT_MSG_BG, R.drawable.bg_msg_out);
        res.put(DRAWABLE_RULE_UP, R.drawable.ic_up_dark);
        res.put(DRAWABLE_RULE_DOWN, R.drawable.ic_down_dark);
        res.put(DRAWABLE_RULE_DEL, R.drawable.ic_delete_dark);
        res.put(DRAWABLE_TEMPLATES_BTN, R.drawable.ic_templates);

        return res;
    }

    /**
     * A key left out of this map falls back to the default theme's resource. Entries that are the
     * same in both themes are still listed explicitly.
     */
    private SparseIntArray initDarkTheme() {
        SparseIntArray res = new SparseIntArray();

        res.put(COLOR_TEXT_SECONDARY, R.color.dark_colorTextSecondary);
        res.put(COLOR_PRIMARY, R.color.dark_colorPrimary);
        res.put(COLOR_ACTIONBAR_RED, R.color.red);
        res.put(COLOR_ACTIONBAR_GREEN, R.color.green);
        res.put(COLOR_ACTIONBAR_GRAY, R.color.darkGray);
        res.put(COLOR_PRIMARY_DARK, R.color.dark_colorPrimaryDark);
        res.put(COLOR_STATUS_BAR_RED, R.color.redStatusBar);
        res.put(COLOR_STATUS_BAR_GREEN, R.color.greenStatusBar);
        res.put(COLOR_STATUS_BAR_GRAY, R.color.grayStatusBar);
        res.put(COLOR_STATUS_BAR_PRIMARY, R.color.dark_colorStatusBarPrimary);

        res.put(COLOR_BACKGROUND, R.color.dark_colorPrimaryDark);
        res.put(COLOR_ACCENT, R.color.dark_colorAccent);
        res.put(COLOR_BACKGROUND_ACCENT, R.color.dark_colorPrimaryLight);
        res.put(COLOR_DRAWER_TEXT, R.color.dark_drawer_text_color);
        res.put(COLOR_SNACKBAR_BACKGROUND, R.color.darkBrown);

        res.put(DRAWABLE_NAV_HEADER, R.drawable.dark_side_nav_bar);
        res.put(DRAWABLE_ANIM_MSG_BG, R.drawable.dark_bg_msg_in_anim);
        res.put(DRAWABLE_IN_MSG_BG, R.drawable.dark_bg_msg_in);
        res.put(DRAWABLE_OUT_MSG_BG, R.drawable.dark_bg_msg_out);
        res.put(DRAWABLE_RULE_UP, R.drawable.ic_up_light);
        res.put(DRAWABLE_RULE_DOWN, R.drawable.ic_down_light);
        res.put(DRAWABLE_RULE_DEL, R.drawable.ic_delete_light);
        res.put(DRAWABLE_TEMPLATES_BTN, R.drawable.ic_templates_light);

        return res;
    }

    //--------------- PUBLIC --------------//

    public void setTheme(@Theme int theme) {
        // The value is not checked. Anything other than THEME_DEFAULT or THEME_DARK makes later
        // getColor and getDrawable calls throw NullPointerException. Only lookups made after this
        // call see the change.
        mCurrentTheme = theme;
    }

    @ColorRes
    public int getColor(@Color int color) {
        // SparseIntArray.get returns 0 for an absent key, and 0 is never a valid resource id, so 0
        // means the current theme does not define the key.
        int resId = mThemes.get(mCurrentTheme).get(color);
        if (resId == 0) {
            // The result is still 0 when the default theme lacks the key too. Callers then receive
            // 0, not an exception.
            resId = mThemes.get(THEME_DEFAULT).get(color);
        }
        return resId;
    }

    @DrawableRes
    public int getDrawable(@Drawable int drawable) {
        // Same lookup and fallback rule as getColor.
        int resId = mThemes.get(mCurrentTheme).get(drawable);
        if (resId == 0) {
            resId = mThemes.get(THEME_DEFAULT).get(drawable);
        }
        return resId;
    }

    //---------------- INNER -------------//

    @IntDef({THEME_DEFAULT, THEME_DARK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Theme {}

    @IntDef({COLOR_TEXT_SECONDARY, COLOR_PRIMARY, COLOR_ACTIONBAR_RED, COLOR_ACTIONBAR_GREEN,
            COLOR_ACTIONBAR_GRAY, COLOR_PRIMARY_DARK, COLOR_STATUS_BAR_RED, COLOR_STATUS_BAR_GREEN,
            COLOR_STATUS_BAR_GRAY, COLOR_STATUS_BAR_PRIMARY, COLOR_BACKGROUND, COLOR_ACCENT,
            COLOR_BACKGROUND_ACCENT, COLOR_SNACKBAR_BACKGROUND, COLOR_DRAWER_TEXT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Color {}

    @IntDef({DRAWABLE_NAV_HEADER, DRAWABLE_IN_MSG_BG, DRAWABLE_ANIM_MSG_BG, DRAWABLE_OUT_MSG_BG,
            DRAWABLE_RULE_UP, DRAWABLE_RULE_DOWN, DRAWABLE_RULE_DEL, DRAWABLE_TEMPLATES_BTN})
    @Retention(RetentionPolicy.SOURCE)
    @interface Drawable {}

}
