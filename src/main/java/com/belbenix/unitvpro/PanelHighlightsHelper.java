package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Destaques do painel (faixa Novidades e laterais de Filmes/Series): os artworks do slider ficam
 * nos slots PANEL_HIGHLIGHT_* do XTREAM_PREFS, e os itens exibidos apontam para esses slots.
 */
public final class PanelHighlightsHelper {

    private static final String TAG = "PanelHighlights";
    private static final String PREFS = "XTREAM_PREFS";
    private static final String HIGHLIGHTS_URL =
            "https://slider-api.example/unitv/api.php?action=get_slider_artworks";
    /** Intervalo minimo entre sincronizacoes (24h), como o do slider. */
    private static final long SYNC_MIN_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /** As many slots as the strip holds items (NovidadesGridHelper.MAX_ITEMS). */
    private static final int MAX_SLOTS = 24;
    /** Item field -> slot prefix; the field names are those of the panel's highlight items. */
    private static final String[][] SLOT_FIELDS = {
            {"title", "PANEL_HIGHLIGHT_TITLE_"},
            {"image_url", "PANEL_HIGHLIGHT_IMG_"},
            {"backdrop_url", "PANEL_HIGHLIGHT_BACKDROP_"},
            {"logo_url", "PANEL_HIGHLIGHT_LOGO_"},
            {"badge_type", "PANEL_HIGHLIGHT_BADGE_"},
            {"badge_label", "PANEL_HIGHLIGHT_BADGE_LABEL_"},
            {"media_age", "PANEL_HIGHLIGHT_AGE_"},
            {"synopsis", "PANEL_HIGHLIGHT_SYNOPSIS_"},
            {"meta_line", "PANEL_HIGHLIGHT_META_"},
    };

    private static final ReentrantLock SYNC_LOCK = new ReentrantLock();
    private static final Gson GSON = new Gson();
    /** Panel slot of each item of the last banner list, by list position. */
    private static volatile int[] sLastBannerSlots = new int[0];

    private PanelHighlightsHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasCache(Context context) {
        return context != null && prefs(context).getInt("PANEL_HIGHLIGHT_COUNT", 0) > 0;
    }

    /** True without cache or when the last download is 24h old or more. */
    public static boolean needsNetworkSync(Context context) {
        if (!hasCache(context)) return true;
        long last = prefs(context).getLong("PANEL_HIGHLIGHT_LAST_SYNC_MS", 0L);
        return last <= 0L || System.currentTimeMillis() - last >= SYNC_MIN_INTERVAL_MS;
    }

    public static void syncIfNeeded(Context context) {
        sync(context, false);
    }

    /** Acessa a rede na thread atual. */
    public static void syncForcedBlocking(Context context) {
        sync(context, true);
    }

    /** Waits up to maxWaitMs for a running sync to end. */
    public static void awaitSyncIdle(long maxWaitMs) {
        try {
            if (SYNC_LOCK.tryLock(maxWaitMs, TimeUnit.MILLISECONDS)) {
                SYNC_LOCK.unlock();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void sync(Context context, boolean force) {
        if (context == null) return;
        SYNC_LOCK.lock();
        try {
            if (!force && !needsNetworkSync(context)) return;
            long fetchStart = System.currentTimeMillis();
            String raw = PanelHttp.httpGet(HIGHLIGHTS_URL);
            if (raw == null || raw.isEmpty()) return;
            // Invalid JSON throws here, before any preference changes.
            JSONObject root = new JSONObject(raw);
            SharedPreferences.Editor editor = prefs(context).edit();
            int count = writeSlots(editor, root.optJSONArray("movies"), "movie", 0);
            count = writeSlots(editor, root.optJSONArray("series"), "series", count);
            editor.putInt("PANEL_HIGHLIGHT_COUNT", count);
            editor.putLong("PANEL_HIGHLIGHT_LAST_SYNC_MS", fetchStart);
            editor.apply();
            Log.i(TAG, "destaques: " + count);
        } catch (Exception e) {
            Log.w(TAG, "sync: " + e.getMessage());
        } finally {
            SYNC_LOCK.unlock();
        }
    }

    /** Writes every field of each item, empty when absent, so no slot keeps older values. */
    private static int writeSlots(SharedPreferences.Editor editor, JSONArray items, String type,
            int slot) {
        if (items == null) return slot;
        for (int i = 0; i < items.length() && slot < MAX_SLOTS; i++) {
            JSONObject item = items.optJSONObject(i);
            int id = item != null ? item.optInt("content_id", 0) : 0;
            if (id <= 0) continue;
            editor.putString("PANEL_HIGHLIGHT_TYPE_" + slot, type);
            editor.putInt("PANEL_HIGHLIGHT_ID_" + slot, id);
            for (String[] field : SLOT_FIELDS) {
                editor.putString(field[1] + slot, item.optString(field[0], "").trim());
            }
            slot++;
        }
        return slot;
    }

    /**
     * Builds the strip items from the cached slots, without network, and records which slot each
     * shown item comes from.
     */
    public static void prepareCachedItemsOnly(Context context) {
        if (context == null) return;
        SharedPreferences p = prefs(context);
        int count = Math.min(p.getInt("PANEL_HIGHLIGHT_COUNT", 0), MAX_SLOTS);
        List<VodStream> items = new ArrayList<>();
        SharedPreferences.Editor editor = p.edit();
        for (int slot = 0; slot < count; slot++) {
            VodStream item = itemForSlot(p, slot, false);
            if (item == null) continue;
            editor.putInt("PANEL_HIGHLIGHT_SHOWN_SLOT_" + items.size(), slot);
            items.add(item);
        }
        editor.putInt("PANEL_HIGHLIGHT_SHOWN_COUNT", items.size());
        editor.apply();
        NovidadesStripHelper.setItems(items);
    }

    public static void preloadNovidadesItems(Context context) {
        if (context == null) return;
        prepareCachedItemsOnly(context);
        Context app = context.getApplicationContext();
        int shown = prefs(context).getInt("PANEL_HIGHLIGHT_SHOWN_COUNT", 0);
        for (int i = 0; i < shown; i++) {
            String url = getHighlightStripPosterUrl(context, getPanelSlotForDisplayIndex(context, i));
            if (url.length() > 4) GlidePreloadHelper.preloadNovidadesPoster(app, url);
        }
    }

    /** @return true when the cache gave the strip items to bind. */
    public static boolean applyCachedStrip(Activity activity) {
        if (activity == null || !hasCache(activity)) return false;
        prepareCachedItemsOnly(activity);
        if (NovidadesStripHelper.getCarouselItemCount() <= 0) return false;
        NovidadesStripHelper.scheduleBindCarousel(activity);
        return true;
    }

    public static int getPanelSlotForDisplayIndex(Context context, int displayIndex) {
        if (context == null || displayIndex < 0) return -1;
        SharedPreferences p = prefs(context);
        if (displayIndex >= p.getInt("PANEL_HIGHLIGHT_SHOWN_COUNT", 0)) return -1;
        return p.getInt("PANEL_HIGHLIGHT_SHOWN_SLOT_" + displayIndex, -1);
    }

    public static String getHighlightString(Context context, int slot, String prefix) {
        if (context == null || slot < 0) return "";
        String value = prefs(context).getString(prefix + slot, "");
        return value != null ? value : "";
    }

    /** The wide (w1280) image of the slot. */
    public static String getHighlightImageUrl(Context context, int slot) {
        return PanelSliderSyncHelper.normalizeImageUrl(
                getHighlightString(context, slot, "PANEL_HIGHLIGHT_IMG_"));
    }

    public static String getHighlightBackdropUrl(Context context, int slot) {
        return PanelSliderSyncHelper.normalizeImageUrl(
                getHighlightString(context, slot, "PANEL_HIGHLIGHT_BACKDROP_"));
    }

    /** The slot's image at strip poster size (w500). */
    public static String getHighlightStripPosterUrl(Context context, int slot) {
        return normalizeStripPosterUrl(getHighlightString(context, slot, "PANEL_HIGHLIGHT_IMG_"));
    }

    /** TMDB images come at w500; other URLs only trimmed. */
    public static String normalizeStripPosterUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.contains(".tmdb.org/t/p/")) {
            u = u.replace("/original/", "/w500/").replace("/w780/", "/w500/").replace("/w1280/", "/w500/");
        }
        return u;
    }

    /** Example: "2h 10min", "14", "Drama" gives "2h 10min • 14 • Drama"; blanks are skipped. */
    public static String formatMediaInfo(String runtime, String age, String genres) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{runtime, age, genres}) {
            if (part == null || part.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(" • ");
            sb.append(part.trim());
        }
        return sb.toString();
    }

    public static void applyNovidadesBadgeForDisplaySlot(Activity activity, int displayIndex,
            int stripSlot) {
        if (activity == null) return;
        View view = NovidadesStripHelper.findSlot(activity, "nov_highlight_badge", stripSlot,
                activity.getPackageName());
        if (!(view instanceof TextView)) return;
        TextView badge = (TextView) view;
        int slot = getPanelSlotForDisplayIndex(activity, displayIndex);
        String type = getHighlightString(activity, slot, "PANEL_HIGHLIGHT_BADGE_");
        String label = getHighlightString(activity, slot, "PANEL_HIGHLIGHT_BADGE_LABEL_");
        if (label.isEmpty()) label = badgeLabel(type);
        // "none" hides the badge even with a label.
        if (label.isEmpty() || "none".equalsIgnoreCase(type)) {
            badge.setVisibility(View.GONE);
            return;
        }
        badge.setText(label.toUpperCase());
        badge.setVisibility(View.VISIBLE);
    }

    private static String badgeLabel(String type) {
        switch (type) {
            case "top1": return "TOP 1";
            case "top2": return "TOP 2";
            case "top3": return "TOP 3";
            case "destaque": return "DESTAQUE";
            case "em_alta": return "EM ALTA";
            case "novidades": return "NOVIDADES";
            default: return "";
        }
    }

    /** Opens the highlight shown at displayIndex: movie details or series details. */
    public static void openHighlightByDisplayIndex(MainActivity activity, int displayIndex) {
        int slot = getPanelSlotForDisplayIndex(activity, displayIndex);
        VodStream item = NovidadesStripHelper.getItemForDisplayIndex(displayIndex);
        if (activity == null || slot < 0 || item == null) return;
        openContent(activity,
                "series".equals(getHighlightString(activity, slot, "PANEL_HIGHLIGHT_TYPE_")),
                item.getStreamId(), item.getName(), item.getStreamIcon());
    }

    /**
     * A series opens only when it is in the catalogue; a movie missing from it opens with the
     * panel's id, title and image.
     */
    static void openContent(MainActivity activity, boolean series, int id, String name, String icon) {
        try {
            if (series) {
                SeriesStream s = resolveSeriesForOpen(activity, id);
                if (s != null) invokeMain(activity, "openSeriesDetails", SeriesStream.class, s);
                return;
            }
            VodStream movie = resolveMovieForOpen(activity, id, name, icon);
            invokeMain(activity, "openMovieDetails", VodStream.class,
                    movie != null ? movie : panelItem(id, name, icon));
        } catch (Throwable t) {
            Log.e(TAG, "abrir " + (series ? "serie " : "filme ") + id + " falhou", t);
        }
    }

    private static void invokeMain(MainActivity activity, String name, Class<?> type, Object arg)
            throws Exception {
        Method m = MainActivity.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        m.invoke(activity, arg);
    }

    /** The catalogue movie by id, else by name, else by icon; null when none matches. */
    public static VodStream resolveMovieForOpen(Context context, int id, String name, String icon) {
        List<VodStream> all = DataHolder.INSTANCE.getAllMovies();
        for (VodStream v : all) {
            if (v.getStreamId() == id) return v;
        }
        for (VodStream v : all) {
            if (name != null && !name.isEmpty() && name.equalsIgnoreCase(v.getName())) return v;
        }
        for (VodStream v : all) {
            if (icon != null && icon.length() > 4 && icon.equals(v.getStreamIcon())) return v;
        }
        return null;
    }

    public static SeriesStream resolveSeriesForOpen(Context context, int seriesId) {
        for (SeriesStream s : DataHolder.INSTANCE.getAllSeries()) {
            if (s.getSeriesId() == seriesId) return s;
        }
        return null;
    }

    /**
     * Up to max items of the given type ("movie" or "series") in slot order; a series item carries
     * the series id as its stream id. With catalogOnly, items missing from the catalogue are left
     * out. getLastBannerPanelSlots() then gives the slot of each.
     */
    public static List<VodStream> buildVodBannerList(Context context, String type, int max,
            boolean catalogOnly) {
        List<VodStream> out = new ArrayList<>();
        if (context == null) return out;
        SharedPreferences p = prefs(context);
        int count = Math.min(p.getInt("PANEL_HIGHLIGHT_COUNT", 0), MAX_SLOTS);
        int[] slots = new int[count];
        for (int slot = 0; slot < count && out.size() < max; slot++) {
            if (!type.equals(p.getString("PANEL_HIGHLIGHT_TYPE_" + slot, ""))) continue;
            VodStream item = itemForSlot(p, slot, catalogOnly);
            if (item == null) continue;
            slots[out.size()] = slot;
            out.add(item);
        }
        sLastBannerSlots = Arrays.copyOf(slots, out.size());
        return out;
    }

    public static List<VodStream> buildSeriesSideVodList(Context context, int max,
            boolean catalogOnly) {
        return buildVodBannerList(context, "series", max, catalogOnly);
    }

    public static int[] getLastBannerPanelSlots() {
        return sLastBannerSlots.clone();
    }

    /** A movie slot gives the catalogue movie when there is one; otherwise the panel's data. */
    private static VodStream itemForSlot(SharedPreferences p, int slot, boolean catalogOnly) {
        int id = p.getInt("PANEL_HIGHLIGHT_ID_" + slot, 0);
        if (id <= 0) return null;
        String title = p.getString("PANEL_HIGHLIGHT_TITLE_" + slot, "");
        String image = p.getString("PANEL_HIGHLIGHT_IMG_" + slot, "");
        if ("series".equals(p.getString("PANEL_HIGHLIGHT_TYPE_" + slot, ""))) {
            SeriesStream series = resolveSeriesForOpen(null, id);
            if (series == null && catalogOnly) return null;
            return panelItem(id, series != null && title.isEmpty() ? series.getName() : title,
                    image.isEmpty() && series != null ? series.getCover() : image);
        }
        VodStream movie = resolveMovieForOpen(null, id, null, null);
        if (movie != null || catalogOnly) return movie;
        return panelItem(id, title, image);
    }

    private static VodStream panelItem(int id, String name, String icon) {
        JsonObject o = new JsonObject();
        o.addProperty("stream_id", id);
        o.addProperty("name", name);
        o.addProperty("stream_icon", icon);
        return GSON.fromJson(o, VodStream.class);
    }
}
