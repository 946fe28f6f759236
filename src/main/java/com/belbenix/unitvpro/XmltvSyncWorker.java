/*
 * Downloads the XMLTV guide for the saved Xtream account on a background daemon thread and streams
 * it through a pull parser into the EPG SQLite store. scheduleBackgroundSync filters out most
 * calls before a thread starts: it applies a 30-second debounce, checks the account key shape, and
 * skips the sync when the cache is under 24 hours old unless that cache holds no programmes.
 * runSync lets one run through at a time via the shared sRunning flag, builds a map from channel
 * ids to stream ids, and downloads to a temp file that is renamed into place. It then hands that
 * file to parseAndStore, which calls clearProgramsForAccount, inserts rows in batches, and records
 * meta with a success flag.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

/** Скачивает xmltv Xtream → кэш на устройстве (файл + SQLite). Не грузит UI-поток. */
public final class XmltvSyncWorker {

    private static final String TAG = "UniTVXmltv";
    /**
     * Upper bound of the keep window: a programme that starts more than 432000 s after now is
     * dropped in parseAndStore.
     */
    private static final long FIVE_DAYS_SEC = 5L * 24 * 60 * 60;
    /**
     * Rows are buffered up to this count before each insertBatch call, followed by a short pause.
     */
    private static final int BATCH_SIZE = 500;
    /** Фоновая синхронизация XMLTV не чаще 1 раза в 24 часа (подтверждённый кэш). */
    private static final long SYNC_MIN_INTERVAL_MS = 24 * 60 * 60 * 1000L;
    /**
     * Both timeouts are cast to int for HttpURLConnection. The read timeout limits each blocking
     * read rather than the whole transfer, so a large guide can take longer than 120 s in total.
     */
    private static final long CONNECT_TIMEOUT_MS = 20_000L;
    private static final long READ_TIMEOUT_MS = 120_000L;

    /**
     * Shared by every sync thread so that only one runSync body does work at a time. It is
     * volatile so the unlocked fast-path check sees the latest value.
     */
    private static volatile boolean sRunning;
    /**
     * Time of the last accepted schedule call, used for the 30-second debounce.
     */
    private static volatile long sLastScheduleAt;

    private XmltvSyncWorker() {}

    /**
     * Throttled form, equal to passing false.
     */
    public static void scheduleBackgroundSync(Context context) {
        scheduleBackgroundSync(context, false);
    }

    /**
     * Запускает sync не чаще 1 раза в 24 часа по успешно загруженным данным.
     */
    public static void scheduleBackgroundSync(Context context, boolean ignoreInternalThrottle) {
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        final long now = System.currentTimeMillis();
        // Example: calls at t and t+10 s mean the second returns here, while a call at t+31 s goes
        // on. ignoreInternalThrottle bypasses both this check and the freshness check below.
        if (!ignoreInternalThrottle && now - sLastScheduleAt < 30_000L) {
            return;
        }
        // Set before the account and freshness checks, so an attempt rejected by them still
        // restarts the 30-second window.
        sLastScheduleAt = now;

        final String accountKey = UnitvCachePaths.accountKey(app);
        // Ключ аккаунта должен состоять минимум из трёх частей, разделённых '|'.
        if (accountKey.isEmpty() || accountKey.split("\\|", -1).length < 3) {
            return;
        }

        // If the store is null, freshness is not checked and the sync always starts.
        EpgSqliteStore storeEarly = EpgSqliteStore.get(app);
        if (!ignoreInternalThrottle
                && storeEarly != null
                && storeEarly.isSyncFresh(accountKey, SYNC_MIN_INTERVAL_MS)) {
            // Fresh meta alone is not enough: when the account has zero stored programmes, a new
            // sync still starts.
            if (storeEarly.countPrograms(accountKey) <= 0) {
                Log.i(TAG, "force sync: fresh meta but countPrograms=0");
            } else {
                Log.i(TAG, "skip sync, fresh cache");
                return;
            }
        }

        // Each accepted call starts a new thread. A thread that overlaps a running sync exits at
        // the sRunning check.
        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        runSync(app);
                    }
                },
                "xmltv-sync");
        thread.setDaemon(true);
        thread.start();
    }

    private static void runSync(Context context) {
        // Cheap unlocked check; the synchronized block repeats it so that the check and the set
        // happen as one step.
        if (sRunning) {
            return;
        }
        synchronized (XmltvSyncWorker.class) {
            if (sRunning) {
                return;
            }
            sRunning = true;
        }
        try {
            try {
                // Lowers this thread's priority; any failure to do so is ignored.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            } catch (Throwable ignored) {
            }

            SharedPreferences prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            String dns = UnitvCachePaths.safe(prefs.getString("DNS", ""));
            String user = UnitvCachePaths.safe(prefs.getString("USER", ""));
            String pass = UnitvCachePaths.safe(prefs.getString("PASS", ""));
            // An empty password is allowed; only DNS and user are required.
            if (dns.isEmpty() || user.isEmpty()) {
                return;
            }

            String accountKey = UnitvCachePaths.accountKey(dns, user, pass);
            Map<String, Integer> channelMap = buildChannelMap(context);
            // When no channels are known yet, it waits 8 s and rebuilds the map once. If
            // interrupted, it restores the interrupt flag and still retries.
            if (channelMap.isEmpty()) {
                try {
                    Thread.sleep(8000L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
                channelMap = buildChannelMap(context);
            }
            if (channelMap.isEmpty()) {
                Log.w(TAG, "no channels for xmltv map");
                return;
            }

            File xmlFile = downloadXmltv(context, dns, user, pass);
            // A failed download is recorded as meta with 0 bytes, 0 programmes and success false.
            if (xmlFile == null || !xmlFile.isFile()) {
                EpgSqliteStore store = EpgSqliteStore.get(context);
                if (store != null) {
                    store.updateMeta(accountKey, System.currentTimeMillis(), 0L, 0, false);
                }
                return;
            }

            parseAndStore(context, accountKey, xmlFile, channelMap);
        } catch (Throwable t) {
            Log.w(TAG, "sync failed: " + t.getMessage());
        } finally {
            sRunning = false;
        }
    }

    private static File downloadXmltv(
            Context context, String dns, String user, String pass) {
        // The body is written to the .tmp file and renamed over xmltv.xml only after the whole
        // stream has been read. A partial tmp is deleted in the catch block.
        File target = new File(UnitvCachePaths.cacheDir(context), "xmltv.xml");
        File tmp = new File(UnitvCachePaths.cacheDir(context), "xmltv.xml.tmp");
        HttpURLConnection conn = null;
        InputStream raw = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // One trailing slash is stripped so the URL does not contain "//xmltv.php".
            String base = dns.endsWith("/") ? dns.substring(0, dns.length() - 1) : dns;
            String url =
                    base
                            + "/xmltv.php?username="
                            + URLEncoder.encode(user, "UTF-8")
                            + "&password="
                            + URLEncoder.encode(pass, "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout((int) CONNECT_TIMEOUT_MS);
            conn.setReadTimeout((int) READ_TIMEOUT_MS);
            // Setting Accept-Encoding by hand means HttpURLConnection does not decompress the body
            // itself. The stream is therefore wrapped in GZIPInputStream when the response
            // declares gzip.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.connect();
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "xmltv http " + code);
                return null;
            }
            raw = conn.getInputStream();
            in = "gzip".equalsIgnoreCase(conn.getContentEncoding())
                    ? new GZIPInputStream(new BufferedInputStream(raw))
                    : new BufferedInputStream(raw);
            File dir = tmp.getParentFile();
            if (dir != null && !dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[16 * 1024];
            int n;
            // Counts the bytes written to disk, which are the decompressed bytes when gzip is
            // used.
            long total = 0;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                total += n;
            }
            out.flush();
            out.close();
            in.close();
            // The target is deleted first because File.renameTo onto an existing file behaves
            // differently across platforms.
            if (target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
            // If the rename fails, the tmp file is left in place and null is returned, so runSync
            // records a failed attempt.
            if (!tmp.renameTo(target)) {
                return null;
            }
            Log.i(TAG, "downloaded xmltv bytes=" + total);
            return target;
        } catch (Throwable t) {
            Log.w(TAG, "download: " + t.getMessage());
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return null;
        } finally {
            // The streams may already be closed on the success path; closeQuietly makes a second
            // close harmless.
            closeQuietly(out);
            closeQuietly(in);
            closeQuietly(raw);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Ignores null and swallows any exception thrown by close.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void parseAndStore(
            Context context,
            String accountKey,
            File xmlFile,
            Map<String, Integer> channelMap) {
        EpgSqliteStore store = EpgSqliteStore.get(context);
        if (store == null) {
            return;
        }
        // Keep window: stop must be at or after yesterday's local midnight, and start at or before
        // now + 5 days. Example: at Wednesday 14:00, a show from Monday 23:00 to Tuesday 01:00 is
        // kept, while one from Monday 22:00 to 23:30 is dropped.
        long nowSec = System.currentTimeMillis() / 1000L;
        long maxSec = nowSec + FIVE_DAYS_SEC;
        long minSec = yesterdayMidnightSec();
        List<EpgSqliteStore.ProgramRow> batch = new ArrayList<>(BATCH_SIZE);
        int stored = 0;
        // Clearing happens before the file is opened. If parsing fails midway, the store holds
        // only the batches inserted so far, not the previous data.
        store.clearProgramsForAccount(accountKey);
        FileInputStreamHolder holder = new FileInputStreamHolder();
        try {
            holder.open(xmlFile);
            XmlPullParser parser = Xml.newPullParser();
            // The encoding is passed explicitly as UTF-8 instead of being taken from the XML
            // declaration.
            parser.setInput(holder.stream, "UTF-8");
            store.purgeExpired(accountKey);

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "programme".equalsIgnoreCase(parser.getName())) {
                    String channelId = parser.getAttributeValue(null, "channel");
                    String startAttr = parser.getAttributeValue(null, "start");
                    String stopAttr = parser.getAttributeValue(null, "stop");
                    String tsStart = parser.getAttributeValue(null, "start_timestamp");
                    String tsStop = parser.getAttributeValue(null, "stop_timestamp");
                    String title = null;
                    String desc = null;
                    // Consumes child events up to the matching programme end tag. title and desc
                    // or description are read with readText; any other child tag is skipped. If a
                    // field repeats, the last one wins.
                    int inner = parser.next();
                    while (!(inner == XmlPullParser.END_TAG
                            && "programme".equalsIgnoreCase(parser.getName()))) {
                        if (inner == XmlPullParser.START_TAG) {
                            String t = parser.getName();
                            if ("title".equalsIgnoreCase(t)) {
                                title = readText(parser);
                            } else if ("desc".equalsIgnoreCase(t) || "description".equalsIgnoreCase(t)) {
                                desc = readText(parser);
                            }
                        }
                        inner = parser.next();
                    }
                    // Programmes with no channel attribute, or with a channel that resolveStreamId
                    // cannot map, are skipped.
                    if (channelId != null) {
                    Integer streamId = resolveStreamId(channelMap, channelId);
                    if (streamId != null) {
                        long startSec = parseEpochOrTime(tsStart, startAttr);
                            long stopSec = parseEpochOrTime(tsStop, stopAttr);
                            // Rows need a positive start, a stop after the start, and overlap with
                            // the window. Example: start 0 because no time could be parsed, or
                            // stop equal to start, drops the row.
                            if (startSec > 0 && stopSec > startSec && stopSec >= minSec && startSec <= maxSec) {
                                batch.add(
                                        new EpgSqliteStore.ProgramRow(
                                                streamId, channelId, startSec, stopSec, title, desc));
                                if (batch.size() >= BATCH_SIZE) {
                                    store.insertBatch(accountKey, batch);
                                    stored += batch.size();
                                    batch.clear();
                                    try {
                                        // Short pause between full batches; an interrupt restores
                                        // the flag and the parse continues.
                                        Thread.sleep(12L);
                                    } catch (InterruptedException intr) {
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            }
                        }
                    }
                }
                event = parser.next();
            }
            // Flushes the last partial batch, for example the final 137 rows when 1137 matched.
            if (!batch.isEmpty()) {
                store.insertBatch(accountKey, batch);
                stored += batch.size();
            }
            store.purgeExpired(accountKey);
            store.updateMeta(
                    accountKey,
                    System.currentTimeMillis(),
                    xmlFile.length(),
                    stored,
                    true);
            Log.i(TAG, "stored programs=" + stored);
            // Caches are notified only when at least one row was stored.
            if (stored > 0) {
                notifyLocalEpgUpdated();
            }
        } catch (Throwable t) {
            Log.w(TAG, "parse: " + t.getMessage());
            store.updateMeta(
                    accountKey,
                    System.currentTimeMillis(),
                    xmlFile.length(),
                    stored,
                    false);
        } finally {
            holder.close();
        }
    }

    /**
     * Keeps the stream reachable from finally even when open throws. close nulls the field, so a
     * repeated close does nothing.
     */
    private static final class FileInputStreamHolder {
        FileInputStream stream;

        void open(File f) throws Exception {
            stream = new FileInputStream(f);
        }

        void close() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable ignored) {
                }
                stream = null;
            }
        }
    }

    /**
     * Clears the short EPG memory cache, then calls the static onLocalEpgUpdated through
     * reflection. Any failure, such as a missing class or method, is ignored.
     */
    private static void notifyLocalEpgUpdated() {
        try {
            ShortEpgMemoryCache.clear();
            Class<?> cls = Class.forName("com.belbenix.unitvpro.LiveChannelPerfHelper");
            cls.getMethod("onLocalEpgUpdated").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the text only when the very next event is TEXT, then moves to that element's end
     * tag. An empty element yields null. If the text is followed by a child tag or other content,
     * nextTag throws, and that aborts the whole parse in parseAndStore.
     */
    private static String readText(XmlPullParser parser) throws Exception {
        String result = null;
        int next = parser.next();
        if (next == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * A trimmed epoch attribute of 9 to 13 digits that parses to a positive value is returned
     * unchanged, for example 1700000000. Otherwise it falls back to the XMLTV time string, and 0
     * means no usable time was found.
     */
    private static long parseEpochOrTime(String epoch, String xmltvTime) {
        if (epoch != null) {
            String t = epoch.trim();
            if (t.length() >= 9 && t.length() <= 13) {
                try {
                    long v = Long.parseLong(t);
                    if (v > 0) {
                        return v;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return parseXmltvTime(xmltvTime);
    }

    /**
     * Reads YYYYMMDDhhmmss followed by an optional offset. Example: a time of 203000 with "+0200"
     * becomes 20:30:00 UTC minus 7200 s, which is 18:30:00 UTC on the same day. Fewer than 14
     * chars or non-digits give 0.
     */
    private static long parseXmltvTime(String value) {
        if (value == null) {
            return 0L;
        }
        String t = value.trim();
        if (t.length() < 14) {
            return 0L;
        }
        try {
            int year = Integer.parseInt(t.substring(0, 4));
            int month = Integer.parseInt(t.substring(4, 6));
            int day = Integer.parseInt(t.substring(6, 8));
            int hour = Integer.parseInt(t.substring(8, 10));
            int minute = Integer.parseInt(t.substring(10, 12));
            int second = Integer.parseInt(t.substring(12, 14));
            int offsetSec = parseTzOffsetSec(t.substring(14).trim());
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Calendar is lenient by default, so out-of-range fields roll over instead of failing.
            cal.set(year, month - 1, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, 0);
            long utcSec = cal.getTimeInMillis() / 1000L;
            return utcSec - offsetSec;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Example: "+05:30" becomes "0530", which is 19800 s, and "-0100" gives -3600. A missing sign,
     * fewer than four digits, or bad digits yield 0, which treats the time as UTC.
     */
    private static int parseTzOffsetSec(String tz) {
        if (tz == null || tz.isEmpty()) {
            return 0;
        }
        try {
            char sign = tz.charAt(0);
            if (sign != '+' && sign != '-') {
                return 0;
            }
            String hhmm = tz.substring(1).replace(":", "");
            if (hhmm.length() < 4) {
                return 0;
            }
            int hours = Integer.parseInt(hhmm.substring(0, 2));
            int minutes = Integer.parseInt(hhmm.substring(2, 4));
            int sec = hours * 3600 + minutes * 60;
            return sign == '-' ? -sec : sec;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Looks up the trimmed id, then the raw id, then scans all keys case-insensitively. The scan
     * is linear for each unmatched programme.
     */
    private static Integer resolveStreamId(Map<String, Integer> channelMap, String epgId) {
        if (epgId == null || channelMap == null) {
            return null;
        }
        String key = epgId.trim();
        if (key.isEmpty()) {
            return null;
        }
        Integer byId = channelMap.get(key);
        if (byId != null) {
            return byId;
        }
        byId = channelMap.get(epgId);
        if (byId != null) {
            return byId;
        }
        for (Map.Entry<String, Integer> e : channelMap.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Uses the disk cache map when it is non-empty. Otherwise it hydrates live streams from disk
     * and reads DataHolder through reflection, mapping each stream's trimmed EPG channel id to its
     * stream id. Later duplicates overwrite earlier ones. A reflection failure returns whatever
     * was mapped so far.
     */
    private static Map<String, Integer> buildChannelMap(Context context) {
        Map<String, Integer> map = LiveStreamsDiskCache.buildEpgChannelMap(context);
        if (!map.isEmpty()) {
            return map;
        }
        hydrateLiveFromDisk(context);
        try {
            Class<?> dh = Class.forName("com.belbenix.unitvpro.DataHolder");
            Object holder = dh.getField("INSTANCE").get(null);
            Object listObj = holder.getClass().getMethod("getLiveStreams").invoke(holder);
            if (!(listObj instanceof List)) {
                return map;
            }
            List<?> streams = (List<?>) listObj;
            for (Object stream : streams) {
                if (stream == null) {
                    continue;
                }
                Object idObj = stream.getClass().getMethod("getStreamId").invoke(stream);
                if (!(idObj instanceof Integer)) {
                    continue;
                }
                int streamId = (Integer) idObj;
                Object epgObj = stream.getClass().getMethod("getEpgChannelId").invoke(stream);
                if (epgObj instanceof String) {
                    String epg = ((String) epgObj).trim();
                    if (!epg.isEmpty()) {
                        map.put(epg, streamId);
                    }
                }
                // A numeric key lets guides whose channel attribute is the stream id still match.
                map.put(String.valueOf(streamId), streamId);
            }
        } catch (Throwable t) {
            Log.w(TAG, "channel map fallback: " + t.getMessage());
        }
        return map;
    }

    private static void hydrateLiveFromDisk(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE);
            LiveStreamsDiskCache.hydrateIfNeeded(
                    context,
                    prefs.getString("DNS", ""),
                    prefs.getString("USER", ""),
                    prefs.getString("PASS", ""));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Midnight of the previous day in the device's time zone; Calendar.add handles month and year
     * boundaries.
     */
    private static long yesterdayMidnightSec() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTimeInMillis() / 1000L;
    }
}
