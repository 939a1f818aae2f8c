/*
 * Keeps the current theme style for the whole process and, after setTheme, reports the change once
 * to each activity class, tracked by class name.
 */
package zoz.reciteword.frame;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import zoz.reciteword.R;
import zoz.reciteword.util.UserPrefs;

/**
 * Holds the day or night style, and tells each screen once that it changed.
 */
public class ThemeManager {
    private static ThemeManager instance;
    private int themeResId;
    private boolean changed;
    /**
     * Holds the class names of activities already told of the latest change; setTheme empties it
     * so every class hears of the change again.
     */
    private final Set<String> refreshed = new HashSet<>();

    private ThemeManager() {
        themeResId = UserPrefs.isNightMode() ? R.style.my_theme_night : R.style.my_theme_day;
    }

    public static synchronized ThemeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public int getThemeResId() {
        return themeResId;
    }

    public void setTheme(int themeResId) {
        this.themeResId = themeResId;
        changed = true;
        refreshed.clear();
    }

    public boolean needsRefresh(Activity activity) {
        return changed && !refreshed.contains(activity.getClass().getName());
    }

    public void clearRefresh(Activity activity) {
        refreshed.add(activity.getClass().getName());
    }

    /**
     * Returns true on the first call from a given activity class after setTheme, and false on
     * later calls until the next setTheme.
     */
    public boolean hasThemeChanged(Activity activity) {
        boolean result = needsRefresh(activity);
        clearRefresh(activity);
        return result;
    }
}
