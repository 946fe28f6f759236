/*
 * Groups live streams whose names differ only by quality suffixes, and chooses which variant to
 * list or play. normalizeBaseName builds the grouping key, and qualityLabel and qualityRank score
 * each name. deduplicateForDisplay, findVariants and the preferredStream methods all compare
 * streams through that key. For playback the order is the saved label, then the first variant
 * labelled HD, then the highest rank. The saved label is stored per base name in a private
 * SharedPreferences file.
 */
package com.belbenix.unitvpro;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Agrupa variantes do mesmo canal (SKYNEWS, SKYNEWS HD, …) numa entrada na lista.
 */
public final class LiveChannelQualityHelper {

    private LiveChannelQualityHelper() {
    }

    /** Nome base sem sufixo de qualidade (HD, UHD, …). */
    public static String normalizeBaseName(String rawName) {
        if (rawName == null) {
            return "";
        }
        // Uppercasing with Locale.ROOT makes suffix matching case-insensitive and independent of
        // the device locale, so the returned key is always uppercase.
        String s = rawName.trim().toUpperCase(java.util.Locale.ROOT);
        boolean changed;
        // The loop repeats until a whole pass strips nothing, so stacked suffixes in any order are
        // removed. "Sky News FHD HEVC" loses " HEVC" in the first pass and " FHD" in the second,
        // giving "SKY NEWS". Each suffix starts with a space, so "SKYHD" is kept whole.
        do {
            changed = false;
            for (String suffix : new String[]{
                    " UHD\u00B2", " FHD\u00B2", " 4K", " UHD", " FHD", " HD", " SD", " ALT",
                    " H265", " H264", " HEVC", " HDR", " HQ", " LQ",
                    " 720P", " 1080P", " 2K", " 8K"
            }) {
                if (s.endsWith(suffix)) {
                    s = s.substring(0, s.length() - suffix.length());
                    changed = true;
                }
            }
        } while (changed);
        return s.trim();
    }

    /**
     * Maps a name to UHD, FHD, ALT, HD, SD or "" by searching the uppercased text for substrings
     * anywhere in it. The order of the checks settles overlaps, since "UHD" and "FHD" also contain
     * "HD". For example, "HBO FHD" returns FHD before the HD test is reached.
     */
    public static String qualityLabel(String raw) {
        if (raw == null) {
            return "";
        }
        String u = raw.toUpperCase(java.util.Locale.ROOT);
        if (u.contains("4K") || u.contains("UHD")) {
            return "UHD";
        }
        if (u.contains("FHD")) {
            return "FHD";
        }
        if (u.contains("ALT")) {
            return "ALT";
        }
        // endsWith("HD") also matches a suffix with no space before it, such as "SPORTHD".
        if (u.contains(" HD") || u.endsWith("HD")) {
            return "HD";
        }
        if (u.contains("SD")) {
            return "SD";
        }
        return "";
    }

    /**
     * Higher means better. ALT and HD share rank 2, and any empty or unknown label gets 0, so an
     * unlabelled variant never outranks a labelled one.
     */
    public static int qualityRank(String label) {
        if ("UHD".equals(label)) {
            return 4;
        }
        if ("FHD".equals(label)) {
            return 3;
        }
        if ("ALT".equals(label)) {
            return 2;
        }
        if ("HD".equals(label)) {
            return 2;
        }
        if ("SD".equals(label)) {
            return 1;
        }
        return 0;
    }

    /** Uma linha por canal na grelha/lista (prefere HD, senão a variante de maior qualidade). */
    public static List<LiveStream> deduplicateForDisplay(List<LiveStream> streams) {
        List<LiveStream> out = new ArrayList<>();
        if (streams == null) {
            return out;
        }
        // LinkedHashMap keeps the groups in the order their first member appears. The stream
        // stored under each key is replaced by the winner of each pairwise pick.
        Map<String, LiveStream> byBase = new LinkedHashMap<>();
        for (LiveStream s : streams) {
            String base = normalizeBaseName(s.getName());
            LiveStream existing = byBase.get(base);
            if (existing == null) {
                byBase.put(base, s);
                continue;
            }
            byBase.put(base, pickForDisplayEntry(existing, s));
        }
        out.addAll(byBase.values());
        return out;
    }

    /**
     * Runs the playback rule over just these two streams, which share a base name and so both
     * count as variants. An HD stream wins, checking a first; otherwise the higher rank wins, and
     * a tie keeps a. For example, "SKYNEWS" (rank 0) against "SKYNEWS FHD" (rank 3) keeps the FHD
     * stream.
     */
    private static LiveStream pickForDisplayEntry(LiveStream a, LiveStream b) {
        List<LiveStream> pair = new ArrayList<>(2);
        pair.add(a);
        pair.add(b);
        return preferredStreamForPlayback(pair, a);
    }

    /**
     * Returns the original-case text up to the length of the normalized base, so "Sky News HD"
     * gives "Sky News". A null name gives "".
     */
    public static String displayName(LiveStream s) {
        String raw = s.getName();
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        String base = normalizeBaseName(trimmed);
        if (base.length() <= trimmed.length()) {
            // devolve base legível (maiúsculas originais do prefixo)
            return trimmed.substring(0, base.length()).trim();
        }
        return trimmed;
    }

    /**
     * Collects every stream in all whose normalized name equals current's, including current
     * itself when it is in the list, in the order of all.
     */
    public static List<LiveStream> findVariants(List<LiveStream> all, LiveStream current) {
        List<LiveStream> out = new ArrayList<>();
        if (current == null || all == null) {
            return out;
        }
        String base = normalizeBaseName(current.getName());
        for (LiveStream s : all) {
            if (base.equals(normalizeBaseName(s.getName()))) {
                out.add(s);
            }
        }
        if (out.size() <= 1) {
            return out;
        }
        return out;
    }

    public static LiveStream preferredStreamForPlayback(List<LiveStream> allChannels, LiveStream selected) {
        if (selected == null) {
            return null;
        }
        if (allChannels == null) {
            return selected;
        }
        // With fewer than two variants there is nothing to choose between, so the selection
        // stands.
        List<LiveStream> variants = findVariants(allChannels, selected);
        if (variants.size() <= 1) {
            return selected;
        }
        LiveStream hd = streamForQualityLabel(variants, "HD");
        if (hd != null) {
            return hd;
        }
        // Starts from the first variant and replaces it only on a strictly higher rank, so among
        // equal ranks the earliest in list order wins.
        LiveStream best = variants.get(0);
        for (LiveStream s : variants) {
            if (qualityRank(qualityLabel(s.getName())) > qualityRank(qualityLabel(best.getName()))) {
                best = s;
            }
        }
        return best;
    }

    /** Preferência salva → HD → melhor qualidade. */
    public static LiveStream preferredStreamWithSavedQuality(Context context, List<LiveStream> allChannels, LiveStream selected) {
        if (selected == null || allChannels == null) {
            return selected;
        }
        List<LiveStream> variants = findVariants(allChannels, selected);
        if (variants.size() <= 1) {
            return selected;
        }
        if (context != null) {
            // The preference is keyed by the normalized base name, so saveQualityPreference must
            // be given that same key. An empty string means nothing is saved. A saved label with
            // no matching variant falls through to the default rule.
            String saved = loadQualityPreference(context, normalizeBaseName(selected.getName()));
            if (saved.length() != 0) {
                LiveStream pick = streamForQualityLabel(variants, saved);
                if (pick != null) {
                    return pick;
                }
            }
        }
        return preferredStreamForPlayback(allChannels, selected);
    }

    /**
     * Returns the first variant whose computed label equals the given label, or null. Both
     * arguments must be non-null, because both are dereferenced directly.
     */
    public static LiveStream streamForQualityLabel(List<LiveStream> variants, String qualityLabel) {
        for (LiveStream s : variants) {
            if (qualityLabel.equals(qualityLabel(s.getName()))) {
                return s;
            }
        }
        return null;
    }

    public static void saveQualityPreference(Context context, String baseName, String qualityLabel) {
        if (context == null || baseName == null || qualityLabel == null) {
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The "q_" prefix plus the base name forms the key that loadQualityPreference reads back.
        context.getSharedPreferences("unitv_quality_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("q_" + baseName, qualityLabel)
                .apply();
    }

    public static String loadQualityPreference(Context context, String baseName) {
        if (context == null || baseName == null) {
            return "";
        }
        return context.getSharedPreferences("unitv_quality_prefs", Context.MODE_PRIVATE)
                .getString("q_" + baseName, "");
    }
}
