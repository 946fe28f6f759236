/*
 * Groups live channels whose names differ only by trailing quality tags and picks one stream per
 * group. normalizeBaseName builds an upper-cased key by calling stripOneQualitySuffix repeatedly.
 * findVariants collects the streams that share a key, and preferredForPlayback chooses among them
 * using qualityLabel and qualityRank. The object keeps no mutable state.
 */
package com.cyvevo.app.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class LiveChannelQuality {
    public static final int $stable = 8;

    public static final LiveChannelQuality INSTANCE = new LiveChannelQuality();

    /**
     * Each tag carries its leading space, so it is stripped only when it stands as a separate
     * word; "ESPNHD" keeps its ending.
     */
    private static final List<String> SUFFIXES = CollectionsKt.listOf(" 4K", " UHD", " FHD", " HD", " SD", " ALT", " H265", " H264", " HEVC", " HDR", " HQ", " LQ", " 720P", " 1080P", " 2K", " 8K");

    private LiveChannelQuality() {
    }

    // Upper-cases the trimmed name and strips trailing quality tags until none is left.
    public final String normalizeBaseName(String rawName) {
        String base = StringsKt.trim(rawName).toString();
        String upper = base.toUpperCase(Locale.ROOT);
        // Stacked tags come off one per pass, so "CANAL 1080P HD" becomes "CANAL 1080P", then
        // "CANAL". The final trim drops spaces left when a tag followed several spaces.
        while (true) {
            String next = stripOneQualitySuffix(upper);
            if (Objects.equals(next, upper)) {
                return StringsKt.trim(upper).toString();
            }
            upper = next;
        }
    }

    /**
     * Substring tests run in a fixed order. "FHD" is tested before the HD check because "FHD" also
     * ends in "HD". "ESPN FHD" gives "FHD", "ESPN HD" gives "HD", and an untagged name gives the
     * empty string.
     */
    public final String qualityLabel(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        return (StringsKt.contains(n, "4K", false) || StringsKt.contains(n, "UHD", false)) ? "UHD" : StringsKt.contains(n, "FHD", false) ? "FHD" : StringsKt.contains(n, "ALT", false) ? "ALT" : (StringsKt.contains(n, " HD", false) || StringsKt.endsWith(n, "HD", false)) ? "HD" : StringsKt.contains(n, "SD", false) ? "SD" : "";
    }

    /**
     * Ranks are UHD 4, FHD 3, HD and ALT 2, SD 1, and 0 for anything else, including the empty
     * label. The equals check means a different string with the same hash still gets 0.
     */
    private final int qualityRank(String label) {
        switch (label.hashCode()) {
            case 2300:
                return label.equals("HD") ? 2 : 0;
            case 2641:
                return label.equals("SD") ? 1 : 0;
            case 64905:
                return label.equals("ALT") ? 2 : 0;
            case 69570:
                return label.equals("FHD") ? 3 : 0;
            case 83985:
                return label.equals("UHD") ? 4 : 0;
            default:
                return 0;
        }
    }

    /**
     * Repeating a LinkedHashMap key keeps its first position, so the output follows first
     * appearance. On a repeat, only the kept stream and the newcomer are compared. "ESPN FHD" then
     * "ESPN HD" keeps the HD one, while "ESPN UHD" then "ESPN FHD" keeps UHD by rank.
     */
    public final List<LiveStream> deduplicateForDisplay(List<LiveStream> channels) {
        LinkedHashMap groups = new LinkedHashMap();
        for (LiveStream channel : channels) {
            String key = INSTANCE.normalizeBaseName(channel.getName());
            LiveStream existing = (LiveStream) groups.get(key);
            if (existing != null) {
                channel = INSTANCE.preferredForPlayback(CollectionsKt.listOf(new LiveStream[]{existing, channel}), existing);
            }
            groups.put(key, channel);
        }
        return CollectionsKt.toList(groups.values());
    }

    /**
     * Keeps the original order and renormalizes every name on each call.
     */
    public final List<LiveStream> findVariants(List<LiveStream> all, LiveStream target) {
        String baseName = INSTANCE.normalizeBaseName(target.getName());
        Iterable candidates = all;
        Collection matches = new ArrayList();
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            LiveStream candidate = (LiveStream) element;
            if (Objects.equals(INSTANCE.normalizeBaseName(candidate.getName()), baseName)) {
                matches.add(element);
            }
        }
        return (List) matches;
    }

    // Prefers the HD variant, otherwise the first variant with the highest quality rank.
    public final LiveStream preferredForPlayback(List<LiveStream> all, LiveStream target) {
        // With fewer than two variants the target is returned, even when it is not in all.
        List variants = findVariants(all, target);
        if (variants.size() <= 1) {
            return target;
        }
        // An exact "HD" label beats FHD and UHD variants.
        LiveStream streamForQualityLabel = streamForQualityLabel(variants, "HD");
        if (streamForQualityLabel != null) {
            return streamForQualityLabel;
        }
        // A later variant replaces the best only with a strictly higher rank, so ties keep the
        // earlier one. For SD, ALT and FHD, ranks 1, 2 and 3 select FHD.
        LiveStream best = null;
        Iterator it = variants.iterator();
        if (it.hasNext()) {
            Object next = it.next();
            if (it.hasNext()) {
                LiveStream first = (LiveStream) next;
                LiveChannelQuality quality = INSTANCE;
                int rank = quality.qualityRank(quality.qualityLabel(first.getName()));
                do {
                    Object element = it.next();
                    LiveStream candidate = (LiveStream) element;
                    LiveChannelQuality candidateQuality = INSTANCE;
                    int candidateRank = candidateQuality.qualityRank(candidateQuality.qualityLabel(candidate.getName()));
                    if (rank < candidateRank) {
                        next = element;
                        rank = candidateRank;
                    }
                } while (it.hasNext());
            }
            best = (LiveStream) next;
        }
        if (best == null) {
            best = target;
        }
        return best;
    }

    public final LiveStream streamForQualityLabel(List<LiveStream> variants, String label) {
        Iterable candidates = variants;
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            LiveStream candidate = (LiveStream) element;
            if (Objects.equals(INSTANCE.qualityLabel(candidate.getName()), label)) {
                return (LiveStream) element;
            }
        }
        return null;
    }

    // Removes at most one trailing quality tag from an upper-cased name.
    private final String stripOneQualitySuffix(String name) {
        // No SUFFIXES entry ends in ², so these endings are checked separately.
        if (StringsKt.endsWith(name, " UHD²", false)) {
            return StringsKt.dropLast(name, " UHD²".length());
        }
        if (StringsKt.endsWith(name, " FHD²", false)) {
            return StringsKt.dropLast(name, " FHD²".length());
        }
        Iterable suffixes = SUFFIXES;
        Iterator it = suffixes.iterator();
        do {
            Object element = it.hasNext() ? it.next() : null;
            String suffix = (String) element;
            if (StringsKt.endsWith(name, suffix, false)) {
                return StringsKt.dropLast(name, suffix.length());
            }
        } while (it.hasNext());
        return name;
    }

    /**
     * Keeps the original casing by cutting the raw name to the base's length. "Globo hd" gives
     * base "GLOBO" of length 5, so the result is "Globo".
     */
    public final String displayName(LiveStream stream) {
        String raw = StringsKt.trim(stream.getName()).toString();
        String base = normalizeBaseName(raw);
        if (base.length() > 0 && base.length() < raw.length()) {
            String substring = raw.substring(0, base.length());
            return StringsKt.trim(substring).toString();
        }
        return raw;
    }
}
