/*
 * Persists the movie and series lists held by the DataHolder singleton as JSON files under the
 * app's files directory, and loads them back into that singleton when it is empty. Every access to
 * DataHolder and to the repository's Gson instance goes through reflection, so a missing class,
 * field or method ends as a caught Throwable and a false or zero result. A one-line meta file
 * records the account key (server, user, password) of the last save. A cache file counts as
 * present only when that key matches the caller's or no key is recorded. Saving writes each list
 * to a temporary file first and then moves it into place.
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
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * VOD + Series önbelleği — büyük dizi listeleri için dosya tabanlı.
 */
public final class VodSeriesDiskCache {

    /**
     * Folder name under Context.getFilesDir(); all three files below live in it.
     */
    private static final String CACHE_DIR = "unitv_cache";
    private static final String VOD_FILE = "vod_streams.json";
    private static final String SERIES_FILE = "series_streams.json";
    /**
     * Holds one line, the accountKey of the most recent successful save, shared by both list
     * files.
     */
    private static final String META_FILE = "vod_series_meta.txt";

    private VodSeriesDiskCache() {}

    public static boolean hasVodCache(Context ctx, String dns, String user, String pass) {
        return hasFile(ctx, VOD_FILE, dns, user, pass);
    }

    public static boolean hasSeriesCache(Context ctx, String dns, String user, String pass) {
        return hasFile(ctx, SERIES_FILE, dns, user, pass);
    }

    public static boolean hasAnyCache(Context ctx, String dns, String user, String pass) {
        return hasVodCache(ctx, dns, user, pass) || hasSeriesCache(ctx, dns, user, pass);
    }

    /**
     * Both saves are attempted even when the first fails, because each result is stored before the
     * OR. The method returns true if at least one list was written. Nothing is written when
     * DataRepositoryCacheGuard asks to defer.
     */
    public static boolean saveFromDataHolder(Context ctx, String dns, String user, String pass) {
        if (ctx == null || DataRepositoryCacheGuard.shouldDeferCacheSave(ctx)) return false;
        boolean vodOk = saveMoviesFromDataHolder(ctx, dns, user, pass);
        boolean seriesOk = saveSeriesFromDataHolder(ctx, dns, user, pass);
        return vodOk || seriesOk;
    }

    public static boolean saveMoviesFromDataHolder(Context ctx, String dns, String user, String pass) {
        if (ctx == null) return false;
        try {
            Class dh = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object inst = dh.getField("INSTANCE").get(null);
            Object movies = inst.getClass().getMethod("getAllMovies").invoke(inst);
            // A missing, non-list or empty result is not written, so an existing file is never
            // replaced by an empty list.
            if (!(movies instanceof List) || ((List<?>) movies).isEmpty()) return false;
            return saveJson(ctx, VOD_FILE, dns, user, pass, toJson(movies));
        } catch (Throwable e) {
            DataRepositoryCacheGuard.logCacheError(e, "vod_disk_save");
            return false;
        }
    }

    public static boolean saveSeriesFromDataHolder(Context ctx, String dns, String user, String pass) {
        if (ctx == null) return false;
        try {
            Class dh = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object inst = dh.getField("INSTANCE").get(null);
            Object series = inst.getClass().getMethod("getAllSeries").invoke(inst);
            if (!(series instanceof List) || ((List<?>) series).isEmpty()) return false;
            return saveJson(ctx, SERIES_FILE, dns, user, pass, toJson(series));
        } catch (Throwable e) {
            DataRepositoryCacheGuard.logCacheError(e, "series_disk_save");
            return false;
        }
    }

    /**
     * The series call sits before "|| any", so it runs even after movies were hydrated.
     */
    public static boolean hydrateIfNeeded(Context ctx, String dns, String user, String pass) {
        if (ctx == null) return false;
        boolean any = hydrateMoviesIfNeeded(ctx, dns, user, pass);
        any = hydrateSeriesIfNeeded(ctx, dns, user, pass) || any;
        return any;
    }

    public static boolean hydrateMoviesIfNeeded(Context ctx, String dns, String user, String pass) {
        if (ctx == null || !hasVodCache(ctx, dns, user, pass)) return false;
        try {
            // An already populated in-memory list wins: the disk copy is ignored and success is
            // reported, so hydration never replaces loaded data.
            if (countMovies() > 0) return true;
            String json = readJson(ctx, VOD_FILE);
            // Fewer than three non-blank characters cannot hold a non-empty JSON array ("[]" is
            // two), so the text is rejected before parsing.
            if (json == null || json.trim().length() < 3) return false;
            // The named class supplies the TypeToken whose type tells Gson what the list elements
            // are.
            Object movies = fromJson(json, "com.belbenix.unitvpro.DataRepository$loadFromCache$5");
            if (!(movies instanceof List) || ((List<?>) movies).isEmpty()) return false;
            Class dh = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object inst = dh.getField("INSTANCE").get(null);
            inst.getClass().getMethod("setAllMovies", List.class).invoke(inst, movies);
            return true;
        } catch (Throwable e) {
            DataRepositoryCacheGuard.logCacheError(e, "vod_disk_load");
            return false;
        }
    }

    public static boolean hydrateSeriesIfNeeded(Context ctx, String dns, String user, String pass) {
        if (ctx == null || !hasSeriesCache(ctx, dns, user, pass)) return false;
        try {
            if (countSeries() > 0) return true;
            String json = readJson(ctx, SERIES_FILE);
            if (json == null || json.trim().length() < 3) return false;
            Object series = fromJson(json, "com.belbenix.unitvpro.DataRepository$loadFromCache$6");
            if (!(series instanceof List) || ((List<?>) series).isEmpty()) return false;
            Class dh = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object inst = dh.getField("INSTANCE").get(null);
            inst.getClass().getMethod("setAllSeries", List.class).invoke(inst, series);
            return true;
        } catch (Throwable e) {
            DataRepositoryCacheGuard.logCacheError(e, "series_disk_load");
            return false;
        }
    }

    /**
     * Takes credentials from the XTREAM_PREFS preferences and saves nothing if DNS, USER or PASS
     * is blank after trimming. Any error is swallowed.
     */
    public static void saveIfNeeded(Context ctx) {
        if (ctx == null || DataRepositoryCacheGuard.shouldDeferCacheSave(ctx)) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            String dns = safe(sp.getString("DNS", ""));
            String user = safe(sp.getString("USER", ""));
            String pass = safe(sp.getString("PASS", ""));
            if (dns.isEmpty() || user.isEmpty() || pass.isEmpty()) return;
            saveFromDataHolder(ctx, dns, user, pass);
        } catch (Throwable ignored) {}
    }

    private static boolean hasFile(Context ctx, String fileName, String dns, String user, String pass) {
        if (ctx == null) return false;
        File f = new File(cacheDir(ctx), fileName);
        // A file under three bytes is treated as absent, matching the length floor used when
        // saving and loading.
        if (!f.isFile() || f.length() < 3) return false;
        String key = accountKey(dns, user, pass);
        String meta = readMeta(ctx);
        // An empty meta (missing file, blank line or read failure) matches any account. Example:
        // meta "srv|bob|x" with key "srv|alice|y" gives false.
        return meta.isEmpty() || key.equals(meta);
    }

    private static boolean saveJson(Context ctx, String fileName, String dns, String user, String pass, String json) {
        if (json == null || json.trim().length() < 3) return false;
        try {
            File dir = cacheDir(ctx);
            if (!dir.exists() && !dir.mkdirs()) return false;
            // Writing to a ".tmp" sibling first keeps the existing file intact until the new
            // content is fully written.
            File tmp = new File(dir, fileName + ".tmp");
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8));
            try {
                w.write(json);
                w.flush();
            } finally {
                w.close();
            }
            File dest = new File(dir, fileName);
            if (dest.exists()) dest.delete();
            // If renameTo returns false, the bytes are copied into place and the temporary file is
            // removed.
            if (!tmp.renameTo(dest)) {
                copyFile(tmp, dest);
                tmp.delete();
            }
            String key = accountKey(dns, user, pass);
            // When the account key differs from the recorded one, the other list's file is
            // deleted. Once the new key is written, that file would otherwise pass hasFile for the
            // new account. Example: saving VOD for a new account removes series_streams.json.
            if (!key.equals(readMeta(ctx))) new File(dir, VOD_FILE.equals(fileName) ? SERIES_FILE : VOD_FILE).delete();
            // The key is recorded only after the data file is in place.
            writeMeta(ctx, key);
            return true;
        } catch (Throwable e) {
            DataRepositoryCacheGuard.logCacheError(e, "vod_series_disk_save");
            return false;
        }
    }

    /**
     * Uses the Gson held in the private "gson" field of the repository, reached through
     * UnitVApp.Companion.getInstance().getRepository(). setAccessible is needed to read a
     * non-public field.
     */
    private static String toJson(Object value) throws Exception {
        Class app = Class.forName("com.belbenix.unitvpro.UnitVApp");
        Object companion = app.getField("Companion").get(null);
        Object inst = companion.getClass().getMethod("getInstance").invoke(companion);
        Object repo = inst.getClass().getMethod("getRepository").invoke(inst);
        Field g = repo.getClass().getDeclaredField("gson");
        g.setAccessible(true);
        Object gson = g.get(repo);
        return (String) gson.getClass().getMethod("toJson", Object.class).invoke(gson, value);
    }

    /**
     * Reaches Gson the same way as toJson. It creates typeFactoryClass with its no-arg
     * constructor, calls TypeToken.getType on that instance and passes the result to
     * Gson.fromJson(String, Type).
     */
    private static Object fromJson(String json, String typeFactoryClass) throws Exception {
        Class app = Class.forName("com.belbenix.unitvpro.UnitVApp");
        Object companion = app.getField("Companion").get(null);
        Object inst = companion.getClass().getMethod("getInstance").invoke(companion);
        Object repo = inst.getClass().getMethod("getRepository").invoke(inst);
        Field g = repo.getClass().getDeclaredField("gson");
        g.setAccessible(true);
        Object gson = g.get(repo);
        Class factory = Class.forName(typeFactoryClass);
        Object type = Class.forName("com.google.gson.reflect.TypeToken")
                .getDeclaredMethod("getType")
                .invoke(factory.getDeclaredConstructor().newInstance());
        return gson.getClass().getMethod("fromJson", String.class, Class.forName("java.lang.reflect.Type"))
                .invoke(gson, json, type);
    }

    /**
     * Any reflection failure counts as zero, which lets hydration go on to load from disk.
     */
    private static int countMovies() {
        try {
            Class dh = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object inst = dh.getField("INSTANCE").get(null);
            Object movies = inst.getClass().getMethod("getAllMovies").invoke(inst);
            return movies instanceof List ? ((List<?>) movies).size() : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    private static int countSeries() {
        try {
            Class dh = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object inst = dh.getField("INSTANCE").get(null);
            Object series = inst.getClass().getMethod("getAllSeries").invoke(inst);
            return series instanceof List ? ((List<?>) series).size() : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    private static File cacheDir(Context ctx) {
        return new File(ctx.getFilesDir(), CACHE_DIR);
    }

    private static String readJson(Context ctx, String fileName) throws Exception {
        File f = new File(cacheDir(ctx), fileName);
        if (!f.isFile()) return null;
        // The starting capacity is the file's byte length, capped at Integer.MAX_VALUE so the cast
        // to int cannot wrap. It is an upper bound, since multi-byte UTF-8 yields fewer chars than
        // bytes.
        StringBuilder sb = new StringBuilder((int) Math.min(f.length(), Integer.MAX_VALUE));
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
        char[] buf = new char[8192];
        int n;
        while ((n = r.read(buf)) >= 0) sb.append(buf, 0, n);
        r.close();
        return sb.toString();
    }

    /**
     * Returns only the first line, trimmed, or "" when the file is missing or any error occurs.
     */
    private static String readMeta(Context ctx) {
        try {
            File f = new File(cacheDir(ctx), META_FILE);
            if (!f.isFile()) return "";
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
            String line = r.readLine();
            r.close();
            return line != null ? line.trim() : "";
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Overwrites the meta file. A null key is stored as empty, which hasFile then treats as
     * matching any account.
     */
    private static void writeMeta(Context ctx, String key) throws Exception {
        File f = new File(cacheDir(ctx), META_FILE);
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
        try {
            w.write(key == null ? "" : key);
            w.flush();
        } finally {
            w.close();
        }
    }

    /**
     * Used when rename fails. On a copy error the partial destination is deleted and the exception
     * rethrown, and saveJson then logs it and returns false.
     */
    private static void copyFile(File src, File dst) throws Exception {
        java.io.FileInputStream in = new java.io.FileInputStream(src);
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream(dst);
            try {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) >= 0) out.write(b, 0, n);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            dst.delete();
            throw e;
        } finally {
            in.close();
        }
    }

    /**
     * Joins the trimmed values with "|"; for example (" host ", "bob", null) gives "host|bob|".
     */
    private static String accountKey(String dns, String user, String pass) {
        return safe(dns) + "|" + safe(user) + "|" + safe(pass);
    }

    /**
     * Turns null into "" and trims whitespace, so keys and preference values compare without stray
     * spaces.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }
}
