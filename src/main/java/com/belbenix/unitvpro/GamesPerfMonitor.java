/*
 * Logs timing and memory checkpoints for the games section, using one static session shared by all
 * callers. begin resets the session clock and the phase map. mark and markWithContext log the time
 * since the previous mark and since begin, with main thread state and heap use, adding system
 * memory and PSS when given a Context. summary prints every recorded phase, and onPlayerState
 * turns two player states into marks. All output goes to Logcat through emit.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Monitor leve de desempenho para a secção Jogos.
 * <ul>
 *   <li>Marca tempos por fase</li>
 *   <li>Snapshot de RAM (heap + PSS quando disponível)</li>
 *   <li>Estado da thread principal ({@link Looper#getMainLooper()}) para detetar travamento</li>
 * </ul>
 * Leitura no Logcat: filtrar tag {@code UniTVGamesPerf}.
 */
public final class GamesPerfMonitor {

    private static final String TAG = "UniTVGamesPerf";

    private static String sScreen = "";
    /**
     * Both timestamps are zero until begin runs, so a mark made before begin reports dtMs and
     * totalMs as the raw wall-clock value.
     */
    private static long   sSessionStartMs;
    private static long   sLastMarkMs;
    /**
     * LinkedHashMap keeps phases in first-insertion order. Repeating a phase replaces its time but
     * keeps its original position in the summary.
     */
    private static final Map<String, Long> sMarks = new LinkedHashMap<>();

    private GamesPerfMonitor() {}

    /** Início da secção / abertura do hub. */
    public static void begin(String screen) {
        sScreen = screen != null ? screen : "";
        sSessionStartMs = System.currentTimeMillis();
        sLastMarkMs = sSessionStartMs;
        // Clearing drops the previous session's phases, so summary reports only this session.
        sMarks.clear();
        emit("begin", sScreen, ramLine(null));
    }

    /** Marco nomeado; {@code detail} opcional. */
    public static void mark(String phase, String detail) {
        long now = System.currentTimeMillis();
        long sinceBegin = now - sSessionStartMs;
        long sincePrev = now - sLastMarkMs;
        // The previous-mark time advances even for a null phase, which is logged but not stored.
        // Example: begin at t, then marks at t+120 and t+300 give dtMs=180 and totalMs=300 on the
        // second mark.
        sLastMarkMs = now;
        if (phase != null) sMarks.put(phase, sinceBegin);
        String line = "phase=" + phase
                + " dtMs=" + sincePrev
                + " totalMs=" + sinceBegin
                + " main=" + mainThreadState()
                + " " + ramLine(null)
                + (detail != null && !detail.isEmpty() ? " " + detail : "");
        emit("mark", line, null);
    }

    /** Igual a {@link #mark} com amostra de RAM do sistema (use em playerReady / buffering). */
    public static void markWithContext(Context ctx, String phase, String detail) {
        // Same steps as mark, except ctx is passed to ramLine so system memory and PSS are
        // included.
        long now = System.currentTimeMillis();
        long sinceBegin = now - sSessionStartMs;
        long sincePrev = now - sLastMarkMs;
        sLastMarkMs = now;
        if (phase != null) sMarks.put(phase, sinceBegin);
        String line = "phase=" + phase
                + " dtMs=" + sincePrev
                + " totalMs=" + sinceBegin
                + " main=" + mainThreadState()
                + " " + ramLine(ctx)
                + (detail != null && !detail.isEmpty() ? " " + detail : "");
        emit("mark", line, null);
    }

    /** Eventos comuns do player (Media3: 3 = STATE_READY, 2 = STATE_BUFFERING). */
    public static void onPlayerState(Activity a, int state) {
        // Any other state value logs nothing.
        if (state == 3) {
            markWithContext(a, "playerReady", "state=READY");
        } else if (state == 2) {
            markWithContext(a, "playerBuffering", "state=BUFFERING");
        }
    }

    /** Resumo de tempos chave. */
    public static void summary(String reason) {
        StringBuilder sb = new StringBuilder();
        sb.append("reason=").append(reason != null ? reason : "");
        for (Map.Entry<String, Long> e : sMarks.entrySet()) {
            sb.append(' ').append(e.getKey()).append('=')
                    .append(e.getValue()).append("ms");
        }
        emit("summary", sb.toString(), ramLine(null));
    }

    private static String mainThreadState() {
        try {
            // When called on the main thread this always reports RUNNABLE, because that thread is
            // the caller. From another thread it shows whether main is RUNNABLE, BLOCKED, WAITING
            // and so on.
            return Looper.getMainLooper().getThread().getState().name();
        } catch (Throwable t) {
            return "?";
        }
    }

    private static String ramLine(Context ctx) {
        Runtime rt = Runtime.getRuntime();
        // Integer division floors to whole megabytes. For example, 96 MB total minus 30.5 MB free
        // gives heap=65.
        long heapUsed = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long heapMax  = rt.maxMemory() / (1024 * 1024);
        StringBuilder sb = new StringBuilder();
        sb.append("heap=").append(heapUsed).append('/').append(heapMax).append("MB");
        if (ctx != null) {
            try {
                ActivityManager am = (ActivityManager)
                        ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    sb.append(" avail=").append(mi.availMem / (1024 * 1024)).append("MB");
                    sb.append(" low=").append(mi.lowMemory);
                }
                Debug.MemoryInfo di = new Debug.MemoryInfo();
                Debug.getMemoryInfo(di);
                // getTotalPss reports kilobytes, so dividing by 1024 gives MB. Any failure inside
                // this block leaves the line with whatever had been appended so far.
                sb.append(" pss=").append(di.getTotalPss() / 1024).append("MB");
            } catch (Throwable ignored) {}
        }
        return sb.toString();
    }

    private static void emit(String kind, String body, String extra) {
        // Each line reads "screen=<screen> <kind> <body>", with extra appended only when it is
        // non-null.
        Log.i(TAG, "screen=" + sScreen + " " + kind + " " + body
                + (extra != null ? " " + extra : ""));
    }
}
