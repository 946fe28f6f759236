/*
 * Keeps short EPG responses in memory under two keys, the stream id and a normalized EPG channel
 * id, with each entry stamped at put time. Both maps are access-ordered LinkedHashMaps capped at
 * MAX_ENTRIES, so the least recently used entry is dropped on overflow, and every access locks on
 * CACHE, which also guards the channel map. A read that finds an entry older than the TTL removes
 * it and reports a miss; otherwise expired entries stay until they are read or evicted.
 * trimForOverlay uses reflection and works on any response type that exposes getEpgListings() and
 * a List constructor.
 */
package com.belbenix.unitvpro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cache de short_epg em memória com TTL.
 */
public final class ShortEpgMemoryCache {

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, i.e. thirty minutes.
     */
    private static final long TTL_MS = 30 * 60 * 1000L;
    private static final int MAX_ENTRIES = 64;
    private static final int OVERLAY_MAX_LISTINGS = 6;

    /**
     * With access order set by the third argument, get() refreshes recency, so removeEldestEntry
     * evicts the least recently used id when a 65th entry goes in.
     */
    private static final Map<Integer, Entry> CACHE =
            new LinkedHashMap<Integer, Entry>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, ShortEpgMemoryCache.Entry> eldest) {
                    return size() > MAX_ENTRIES;
                }
            };

    /**
     * Uses the same LRU policy and cap for channel keys; it has no lock of its own and is guarded
     * by CACHE's monitor.
     */
    private static final Map<String, Entry> EPG_CHANNEL_CACHE =
            new LinkedHashMap<String, Entry>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ShortEpgMemoryCache.Entry> eldest) {
                    return size() > MAX_ENTRIES;
                }
            };

    private ShortEpgMemoryCache() {
    }

    public static void put(int streamId, Object response) {
        put(streamId, null, response);
    }

    public static void put(int streamId, String epgChannelId, Object response) {
        // Negative stream ids and null responses are ignored; stream id 0 is accepted.
        if (streamId < 0 || response == null) return;
        long now = System.currentTimeMillis();
        synchronized (CACHE) {
            // Both entries share one timestamp, so they expire together; a newer put replaces the
            // older entry for the same key.
            CACHE.put(streamId, new Entry(response, now));
            String key = normalizeEpgKey(epgChannelId);
            // A null or blank channel id fills only the stream-id map.
            if (key != null) {
                EPG_CHANNEL_CACHE.put(key, new Entry(response, now));
            }
        }
    }

    public static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
            EPG_CHANNEL_CACHE.clear();
        }
    }

    public static Object get(int streamId) {
        if (streamId < 0) return null;
        synchronized (CACHE) {
            Entry entry = CACHE.get(streamId);
            if (entry == null) return null;
            // An entry TTL_MS plus 1 ms old is removed and reported as a miss; one exactly TTL_MS
            // old still hits.
            if (System.currentTimeMillis() - entry.fetchedAt > TTL_MS) {
                CACHE.remove(streamId);
                return null;
            }
            return entry.response;
        }
    }

    public static Object getByEpgChannel(String epgChannelId) {
        String key = normalizeEpgKey(epgChannelId);
        // Lookups normalize the same way as put, so " Ch1.X " and "ch1.x" find the same entry.
        if (key == null) return null;
        synchronized (CACHE) {
            Entry entry = EPG_CHANNEL_CACHE.get(key);
            if (entry == null) return null;
            if (System.currentTimeMillis() - entry.fetchedAt > TTL_MS) {
                EPG_CHANNEL_CACHE.remove(key);
                return null;
            }
            return entry.response;
        }
    }

    private static String normalizeEpgKey(String epgChannelId) {
        if (epgChannelId == null) return null;
        // Locale.ROOT keeps lowercasing independent of the device language.
        String trimmed = epgChannelId.trim().toLowerCase(Locale.ROOT);
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Limita a quantidade de programas usados no overlay.
     */
    public static Object trimForOverlay(Object response) {
        if (response == null) return null;
        try {
            // The response must expose getEpgListings() returning a List; anything else throws,
            // and the original response is returned.
            java.lang.reflect.Method getList = response.getClass().getMethod("getEpgListings");
            List<?> listings = (List<?>) getList.invoke(response);
            // Six or fewer listings return the same object; ten listings, for example, become a
            // new response holding the first six.
            if (listings == null || listings.size() <= OVERLAY_MAX_LISTINGS) {
                return response;
            }
            // Copying out of subList keeps the new response from holding a view backed by the
            // original list.
            List<Object> trimmed = new ArrayList<Object>(
                    listings.subList(0, OVERLAY_MAX_LISTINGS));
            // Needs a public constructor taking a List; if it fails, the full response is
            // returned.
            java.lang.reflect.Constructor<?> ctor = response.getClass().getConstructor(List.class);
            return ctor.newInstance(trimmed);
        } catch (Throwable ignored) {
            return response;
        }
    }

    /**
     * Immutable pair of a response and its fetch time in epoch milliseconds.
     */
    private static final class Entry {
        final Object response;
        final long fetchedAt;

        Entry(Object response, long fetchedAt) {
            this.response = response;
            this.fetchedAt = fetchedAt;
        }
    }
}
