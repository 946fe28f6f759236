package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.List;

import retrofit2.Response;

/**
 * Makes sure the live categories are in DataHolder (streams can arrive without them) and shows
 * DataHolder's live lists on the Home.
 */
public final class LiveCategoriesBootstrapHelper {

    private LiveCategoriesBootstrapHelper() {
    }

    /** True when an account is saved and DataHolder holds no live category yet. */
    public static boolean needsCategoriesBootstrap(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        return !prefs.getString("DNS", "").isEmpty()
                && !prefs.getString("USER", "").isEmpty()
                && !prefs.getString("PASS", "").isEmpty()
                && DataHolder.INSTANCE.getLiveCategories().isEmpty();
    }

    /**
     * Fetches get_live_categories on the calling thread, which must not be the main one. A failed
     * request leaves DataHolder as it was.
     */
    public static void ensureCategoriesBlocking(Context context) {
        if (!needsCategoriesBootstrap(context)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
        try {
            Response<List<Category>> response = UnitVApp.getInstance().getRepository()
                    .getXtreamApi(prefs.getString("DNS", ""))
                    .getLiveCategories(prefs.getString("USER", ""), prefs.getString("PASS", ""), "get_live_categories")
                    .execute();
            List<Category> body = response.body();
            if (response.isSuccessful() && body != null) {
                DataHolder.INSTANCE.setLiveCategories(body);
            }
        } catch (Exception ignored) {
        }
    }

    /** Main thread only: the Home (applyRefreshedCatalogToUi) lists DataHolder's categories and channels. */
    public static void applyCategoriesUi(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            Method apply = activity.getClass().getDeclaredMethod("applyRefreshedCatalogToUi");
            apply.setAccessible(true);
            apply.invoke(activity);
        } catch (Throwable ignored) {
        }
    }

    /** When categories are missing: fetches them off the main thread, then shows them on the Home. */
    public static void ensureOnMain(final Activity activity) {
        if (activity == null || !needsCategoriesBootstrap(activity)) {
            return;
        }
        final Context app = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ensureCategoriesBlocking(app);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyCategoriesUi(activity);
                    }
                });
            }
        }, "live-categories").start();
    }
}
