/*
 * Remembers the last category chosen on the Home in shared preferences and reselects it on
 * restore. Restoring reads the activity's current category and calls its selection method by
 * reflection, but only when the saved id differs from the current one.
 */
package com.belbenix.unitvpro;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Lembra a última categoria escolhida na Home e restaura-a.
 */
public final class MainLastCategoryHelper {

    private static final String PREFS = "XTREAM_PREFS";
    /**
     * The ids "0" and "-1" and blank ids mean no category, both when saving and when reading; the
     * read default "0" means nothing is stored.
     */
    private static final String KEY = "LAST_MAIN_CATEGORY_ID";

    private MainLastCategoryHelper() {
    }

    public static void persist(Activity activity, String categoryId) {
        if (activity == null || categoryId == null) {
            return;
        }
        // Stored trimmed, so " 12 " is saved as "12".
        String id = categoryId.trim();
        if (id.isEmpty() || "0".equals(id) || "-1".equals(id)) {
            return;
        }
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .edit()
                .putString(KEY, id)
                .apply();
    }

    /** @return true se disparou selectCategoryForHome com categoria salva. */
    public static boolean restoreIfSaved(Activity activity) {
        if (activity == null) {
            return false;
        }
        String saved = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .getString(KEY, "0");
        if (saved == null || saved.trim().isEmpty() || "0".equals(saved.trim())
                || "-1".equals(saved.trim())) {
            return false;
        }
        String target = saved.trim();
        try {
            // categoria atual da Home
            Field fCur = activity.getClass()
                    .getDeclaredField("currentCategoryId");
            fCur.setAccessible(true);
            Object cur = fCur.get(activity);
            // A null or non-String current value is treated as "0", which never equals a valid
            // saved id.
            String currentId = cur instanceof String ? ((String) cur).trim() : "0";
            if (target.equals(currentId)) {
                return false;
            }
            Method m = activity.getClass().getDeclaredMethod(
                    "selectCategoryForHome", String.class);
            m.setAccessible(true);
            m.invoke(activity, target);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
