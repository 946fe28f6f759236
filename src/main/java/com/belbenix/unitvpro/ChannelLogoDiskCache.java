/*
 * Keeps channel logos on disk, one image per stream id, plus a text manifest mapping each id to
 * the URL it came from. A cached file counts only when the manifest URL equals the requested URL
 * and the file is non-empty, so a changed logo URL leads to a fresh download. Downloads are
 * written to a temporary file and renamed into place before the manifest is updated. Single
 * downloads and whole-list prefetches are queued on one shared single-thread executor.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cache leve de logos de canais em disco por stream_id.
 */
public final class ChannelLogoDiskCache {

    private static final String TAG = "UniTVLogoDisk";
    private static final String LOGOS_DIR = "logos";
    private static final String MANIFEST = "logos_manifest.txt";
    /**
     * Responses larger than this many bytes (64 KiB) are discarded rather than cached.
     */
    private static final int MAX_BYTES = 65536;
    private static final int TIMEOUT_MS = 8000;

    /**
     * One worker thread, so queued downloads and prefetches run in submission order and never
     * overlap each other.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Set while a prefetch task is queued or running; a second prefetch request is dropped, not
     * queued behind it.
     */
    private static final AtomicBoolean sPrefetchRunning = new AtomicBoolean(false);

    private ChannelLogoDiskCache() {
    }

    public static File logosDir(Context context) {
        return new File(UnitvCachePaths.cacheDir(context), LOGOS_DIR);
    }

    /**
     * Returns null for a negative id, a blank URL, a missing manifest entry, a URL mismatch
     * (compared after trimming) or a missing or empty file. A zero-byte image saved from an empty
     * response is therefore treated as absent and downloaded again.
     */
    public static File getLocalFile(Context context, int streamId, String remoteUrl) {
        if (context == null || streamId < 0 || remoteUrl == null || remoteUrl.trim().isEmpty()) {
            return null;
        }
        String cachedUrl = readManifestUrl(context, streamId);
        if (cachedUrl == null || !cachedUrl.equals(remoteUrl.trim())) {
            return null;
        }
        File file = logoFile(context, streamId);
        return file.isFile() && file.length() > 0 ? file : null;
    }

    /** Baixa em background se ainda não estiver em disco com a mesma URL. */
    public static void ensureCachedAsync(Context context, int streamId, String remoteUrl) {
        // URLs shorter than 8 characters after trimming are ignored. The application context is
        // captured so the queued task does not keep the caller alive.
        if (context == null || streamId < 0 || remoteUrl == null || remoteUrl.trim().length() < 8) {
            return;
        }
        final Context app = context.getApplicationContext();
        EXEC.execute(new Runnable() {
            @Override
            public void run() {
                ensureCached(app, streamId, remoteUrl.trim());
            }
        });
    }

    /**
     * Blocking, with network I/O on the calling thread: checks the disk first and downloads only
     * on a miss or URL mismatch. Returns true when the logo is usable or was just saved.
     */
    public static boolean ensureCached(Context context, int streamId, String remoteUrl) {
        if (getLocalFile(context, streamId, remoteUrl) != null) {
            return true;
        }
        return download(context, streamId, remoteUrl);
    }

    /** Prefetch em background, limitado a maxChannels (0 = todos). */
    public static void prefetchAllFromLiveList(Context context, final int maxChannels) {
        if (context == null) {
            return;
        }
        // compareAndSet checks and claims in one step, so two racing callers start only one
        // prefetch; the finally below releases the claim even if the prefetch throws.
        if (!sPrefetchRunning.compareAndSet(false, true)) {
            return;
        }
        final Context app = context.getApplicationContext();
        EXEC.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    prefetchBlocking(app, maxChannels);
                } finally {
                    sPrefetchRunning.set(false);
                }
            }
        });
    }

    public static void prefetchBlocking(Context context, int maxChannels) {
        if (context == null) {
            return;
        }
        try {
            List<LiveStreamsDiskCache.DiskChannel> channels =
                    LiveStreamsDiskCache.listChannelsFromDisk(context);
            // With no channel list on disk, tries to rebuild it from the saved login preferences
            // and reads it again. If it is still empty, the loop does nothing.
            if (channels.isEmpty()) {
                hydrateChannels(context);
                channels = LiveStreamsDiskCache.listChannelsFromDisk(context);
            }
            // maxChannels of zero or below means every channel, otherwise the smaller count:
            // maxChannels 50 with 30 channels gives 30.
            int limit = maxChannels > 0 ? Math.min(maxChannels, channels.size()) : channels.size();
            for (int i = 0; i < limit; i++) {
                LiveStreamsDiskCache.DiskChannel ch = channels.get(i);
                if (ch.streamIcon.trim().length() >= 8) {
                    ensureCached(context, ch.streamId, ch.streamIcon.trim());
                }
                // Checked after each channel, so a prefetch stops as soon as heavy work should be
                // deferred and leaves the rest for a later run.
                if (LivePlaybackLowRamHelper.shouldDeferHeavyUiWork(context)) {
                    return;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "prefetch: " + t.getMessage());
        }
    }

    /**
     * Deletes the files inside the logos folder and then the manifest; the folder itself stays.
     * With the manifest gone, getLocalFile returns null for every id.
     */
    public static void clearAll(Context context) {
        if (context == null) {
            return;
        }
        File dir = logosDir(context);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
        File manifest = new File(UnitvCachePaths.cacheDir(context), MANIFEST);
        //noinspection ResultOfMethodCallIgnored
        manifest.delete();
    }

    private static boolean download(Context context, int streamId, String remoteUrl) {
        File dir = logosDir(context);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // Writing to "<id>.tmp" first means a partial or oversized download never replaces a good
        // "<id>.img".
        File tmp = new File(dir, streamId + ".tmp");
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            URL url = new URL(remoteUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.connect();
            // Any status outside 200–299 fails before a temp file exists; the finally still
            // disconnects.
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) {
                return false;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[4096];
            int total = 0;
            int n;
            while ((n = in.read(buf)) >= 0) {
                total += n;
                // Checked on every chunk before it is written: with full 4096-byte reads, the 17th
                // read brings the total to 69632 and aborts.
                if (total > MAX_BYTES) {
                    out.close();
                    in.close();
                    tmp.delete();
                    return false;
                }
                out.write(buf, 0, n);
            }
            out.flush();
            out.close();
            in.close();
            File dest = logoFile(context, streamId);
            // If the rename below then fails, the old image is already gone, so getLocalFile
            // returns null for this id.
            if (dest.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dest.delete();
            }
            if (!tmp.renameTo(dest)) {
                tmp.delete();
                return false;
            }
            // The manifest changes only after the image is in place, so a recorded URL never
            // points at a half-written file.
            writeManifestUrl(context, streamId, remoteUrl);
            return true;
        } catch (Throwable t) {
            closeQuietly(out);
            closeQuietly(in);
            tmp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable ignore) {
            // ok
        }
    }

    private static File logoFile(Context context, int streamId) {
        return new File(logosDir(context), streamId + ".img");
    }

    private static String readManifestUrl(Context context, int streamId) {
        Map<Integer, String> m = readManifest(context);
        return m.get(streamId);
    }

    /**
     * Read-modify-write of the whole manifest: other ids keep their entries and this id's URL is
     * replaced.
     */
    private static void writeManifestUrl(Context context, int streamId, String url) {
        Map<Integer, String> m = readManifest(context);
        m.put(streamId, url);
        writeManifest(context, m);
    }

    /**
     * Parses "id|url" lines, splitting at the first '|', so URLs that contain '|' survive. Lines
     * with no separator, an empty id or a non-numeric id are skipped, and a later duplicate id
     * overwrites an earlier one. A read error returns what was parsed so far.
     */
    private static Map<Integer, String> readManifest(Context context) {
        Map<Integer, String> out = new HashMap<Integer, String>();
        File f = new File(UnitvCachePaths.cacheDir(context), MANIFEST);
        if (!f.isFile()) {
            return out;
        }
        try {
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                int sep = line.indexOf('|');
                if (sep <= 0) {
                    continue;
                }
                try {
                    int id = Integer.parseInt(line.substring(0, sep).trim());
                    out.put(id, line.substring(sep + 1).trim());
                } catch (NumberFormatException ignore) {
                    // ok
                }
            }
            r.close();
        } catch (Throwable ignore) {
            // ok
        }
        return out;
    }

    /**
     * Rewrites the manifest from scratch, one "id|url" line per entry in map iteration order;
     * write errors are swallowed.
     */
    private static void writeManifest(Context context, Map<Integer, String> map) {
        try {
            File f = new File(UnitvCachePaths.cacheDir(context), MANIFEST);
            BufferedWriter w = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8));
            try {
                for (Map.Entry<Integer, String> e : map.entrySet()) {
                    w.write(e.getKey() + "|" + e.getValue());
                    w.newLine();
                }
                w.flush();
            } finally {
                w.close();
            }
        } catch (Throwable ignore) {
            // ok
        }
    }

    /**
     * Acts only when no channel list is on disk, passing the stored server, user and password
     * strings (empty when unset) to the live-stream cache.
     */
    private static void hydrateChannels(Context context) {
        try {
            if (!LiveStreamsDiskCache.listChannelsFromDisk(context).isEmpty()) {
                return;
            }
            SharedPreferences sp =
                    context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            LiveStreamsDiskCache.hydrateIfNeeded(
                    context,
                    sp.getString("DNS", ""),
                    sp.getString("USER", ""),
                    sp.getString("PASS", ""));
        } catch (Throwable ignore) {
            // ok
        }
    }
}
