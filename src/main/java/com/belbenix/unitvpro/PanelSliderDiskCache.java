/*
 * Keeps a copy of the slider JSON in the app's private files directory and turns it into numbered
 * preference keys. saveRaw writes the raw text through a temporary file and then stamps a separate
 * meta file with the save time. getCacheAgeMs and readMetaMs read that stamp back. hydrateToPrefs
 * parses the stored JSON and passes it to applyJsonToPrefs, which the network sync also calls with
 * freshly downloaded JSON, then copies the stamp into the last-sync key. Both paths share the
 * XTREAM_PREFS store and the per-slot key prefixes, so readers see one layout whichever source
 * filled it.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persiste o JSON do slider do painel em disco.
 */
public final class PanelSliderDiskCache {
    /**
     * Must match the name the sync helper uses, or hydrated values and timestamps would be
     * invisible to its freshness check.
     */
    private static final String PREFS = "XTREAM_PREFS";
    private static final String CACHE_DIR = "unitv_cache";
    private static final String SLIDER_FILE = "panel_slider.json";
    private static final String META_FILE = "panel_slider_meta.txt";

    private PanelSliderDiskCache() {
    }

    /**
     * Only checks that the slider file exists and holds more than 10 bytes. The content is not
     * parsed, so unparsable JSON still counts as a cache.
     */
    public static boolean hasCache(Context context) {
        if (context == null) return false;
        File f = sliderFile(context);
        return f.isFile() && f.length() > 10L;
    }

    /** Idade do cache em ms; Long.MAX_VALUE se nunca gravou/ilegivel. */
    public static long getCacheAgeMs(Context context) {
        if (context == null) return Long.MAX_VALUE;
        try {
            File meta = metaFile(context);
            if (!meta.isFile()) return Long.MAX_VALUE;
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(meta), StandardCharsets.UTF_8));
            String line = r.readLine();
            r.close();
            if (line == null || line.trim().isEmpty()) return Long.MAX_VALUE;
            long savedAt = Long.parseLong(line.trim());
            // Clamped at zero, so a stamp later than the current clock gives 0 rather than a
            // negative age: saved 5000, now 4000 gives 0.
            return Math.max(0L, System.currentTimeMillis() - savedAt);
        } catch (Throwable ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Rejects null or text under 10 characters after trimming, and returns false on any I/O
     * failure. The meta stamp is rewritten only after the new file is in place, so a failed save
     * keeps the previous age.
     */
    public static boolean saveRaw(Context context, String json) {
        if (context == null || json == null || json.trim().length() < 10) return false;
        try {
            File dir = cacheDir(context);
            if (!dir.exists() && !dir.mkdirs()) return false;
            // The old slider file is deleted only after this temporary copy is fully flushed and
            // closed, so a failure while writing leaves the previous cache intact.
            File tmp = new File(dir, SLIDER_FILE + ".tmp");
            BufferedWriter w = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8));
            try {
                w.write(json);
                w.flush();
            } finally {
                w.close();
            }
            File out = sliderFile(context);
            if (out.exists() && !out.delete()) return false;
            if (!tmp.renameTo(out)) return false;
            writeMeta(context, System.currentTimeMillis());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Aplica o cache em disco no SharedPreferences.
     * @return true quando havia contadores de banner validos.
     */
    public static boolean hydrateToPrefs(Context context) {
        if (context == null) return false;
        try {
            File file = sliderFile(context);
            // Files shorter than 10 bytes are treated as empty. A parse failure on the text lands
            // in the catch and returns false before any preference is edited.
            if (!file.isFile() || file.length() < 10L) return false;
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            JSONObject root = new JSONObject(sb.toString());

            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            applyJsonToPrefs(root, editor);
            // A zero here, meaning a missing or unreadable stamp, leaves any existing last-sync
            // value untouched.
            long lastMs = readMetaMs(context);
            if (lastMs > 0) {
                editor.putLong("PANEL_SLIDER_LAST_SYNC_MS", lastMs);
            }
            editor.apply();

            // apply() updates the in-memory preferences at once, so these reads already see the
            // counts just queued. Kids banners count here too.
            int m = prefs.getInt("PANEL_MOVIE_BANNER_COUNT", 0);
            int s = prefs.getInt("PANEL_SERIES_BANNER_COUNT", 0);
            int k = prefs.getInt("PANEL_KIDS_BANNER_COUNT", 0);
            return m > 0 || s > 0 || k > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Queues a rewrite of every banner slot for the three categories in the given editor without
     * committing; the caller applies it. Any exception is swallowed, keeping whatever edits were
     * queued before it.
     */
    static void applyJsonToPrefs(JSONObject root, SharedPreferences.Editor editor) {
        try {
            JSONArray movies = root.optJSONArray("movies");
            JSONArray series = root.optJSONArray("series");
            JSONArray kids = root.optJSONArray("kids");

            // Clearing first drops slots left over from a longer earlier list. With 8 old movie
            // banners and 5 new ones, slots 5 to 7 would otherwise keep stale ids, images and
            // titles.
            clearOldSlots(editor, "PANEL_MOVIE_BANNER_ID_");
            clearOldSlots(editor, "PANEL_MOVIE_BANNER_IMG_");
            clearOldSlots(editor, "PANEL_MOVIE_BANNER_TITLE_");
            clearOldSlots(editor, "PANEL_SERIES_BANNER_ID_");
            clearOldSlots(editor, "PANEL_SERIES_BANNER_IMG_");
            clearOldSlots(editor, "PANEL_SERIES_BANNER_TITLE_");
            clearOldSlots(editor, "PANEL_KIDS_BANNER_ID_");
            clearOldSlots(editor, "PANEL_KIDS_BANNER_IMG_");
            clearOldSlots(editor, "PANEL_KIDS_BANNER_TITLE_");

            int kidsCount = writeBannerArray(editor, kids,
                    "PANEL_KIDS_BANNER_ID_", "PANEL_KIDS_BANNER_IMG_", "PANEL_KIDS_BANNER_TITLE_");
            int movieCount = writeBannerArray(editor, movies,
                    "PANEL_MOVIE_BANNER_ID_", "PANEL_MOVIE_BANNER_IMG_", "PANEL_MOVIE_BANNER_TITLE_");
            int seriesCount = writeBannerArray(editor, series,
                    "PANEL_SERIES_BANNER_ID_", "PANEL_SERIES_BANNER_IMG_", "PANEL_SERIES_BANNER_TITLE_");

            editor.putInt("PANEL_KIDS_BANNER_COUNT", kidsCount);
            editor.putInt("PANEL_MOVIE_BANNER_COUNT", movieCount);
            editor.putInt("PANEL_SERIES_BANNER_COUNT", seriesCount);
        } catch (Exception ignored) {
        }
    }

    private static void clearOldSlots(SharedPreferences.Editor editor, String prefix) {
        for (int i = 0; i < 256; i++) {
            editor.remove(prefix + i);
        }
    }

    /**
     * Writes entry i into slot i, skipping non-objects and entries whose content_id is missing or
     * not positive. It returns the array length, not the number written. For
     * [{content_id:5},{content_id:0},{content_id:7}], slots 0 and 2 are filled and 3 is returned,
     * so readers must allow gaps below the count.
     */
    private static int writeBannerArray(SharedPreferences.Editor e, JSONArray arr,
                                        String idPrefix, String imgPrefix, String titlePrefix)
            throws Exception {
        if (arr == null) return 0;
        int len = arr.length();
        for (int i = 0; i < len; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            int id = o.optInt("content_id", 0);
            if (id <= 0) continue;
            e.putInt(idPrefix + i, id);
            String img = PanelSliderSyncHelper.normalizeImageUrl(o.optString("image_url", ""));
            // An empty image or title is left unset rather than stored as an empty string.
            if (img.length() > 0) e.putString(imgPrefix + i, img);
            String title = o.optString("title", "");
            if (title.length() > 0) e.putString(titlePrefix + i, title);
        }
        return len;
    }

    private static File cacheDir(Context context) {
        // Resolved through the application context, so every caller lands in the same directory
        // whatever Context it passes.
        return new File(context.getApplicationContext().getFilesDir(), CACHE_DIR);
    }

    private static File sliderFile(Context context) {
        return new File(cacheDir(context), SLIDER_FILE);
    }

    private static File metaFile(Context context) {
        return new File(cacheDir(context), META_FILE);
    }

    /**
     * Failures are swallowed. The slider file is already saved by then, so a missing stamp only
     * makes getCacheAgeMs report the cache as never saved.
     */
    private static void writeMeta(Context context, long timeMs) {
        try {
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(metaFile(context)), StandardCharsets.UTF_8));
            try {
                w.write(Long.toString(timeMs));
                w.flush();
            } finally {
                w.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns 0 for a missing file, a null or blank first line, or an unparsable number; callers
     * read 0 as "no timestamp".
     */
    private static long readMetaMs(Context context) {
        try {
            File meta = metaFile(context);
            if (!meta.isFile()) return 0L;
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(meta), StandardCharsets.UTF_8));
            String line = r.readLine();
            r.close();
            return line == null ? 0L : Long.parseLong(line.trim());
        } catch (Throwable ignored) {
            return 0L;
        }
    }
}
