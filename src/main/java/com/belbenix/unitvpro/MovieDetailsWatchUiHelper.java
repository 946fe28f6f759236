/*
 * Sets the movie details watch button to start or resume, and shows the saved position and
 * percentage watched. apply reads the saved position from PlaybackProgressStore. It takes the
 * total duration from the passed label, then from the stored duration, then from the suggest
 * cache, then from the second part of the subtitle text. Views are looked up by resource name, so
 * a layout without the button makes the call a no-op.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Assistir / Continuar e progresso no detalhe de filme. */
public final class MovieDetailsWatchUiHelper {

    /**
     * Hours and minutes in forms such as 1h, 30 m, 30min or 30 minutos, case-insensitive.
     */
    private static final Pattern HOURS = Pattern.compile("(\\d+)\\s*h", Pattern.CASE_INSENSITIVE);
    private static final Pattern MINS = Pattern.compile("(\\d+)\\s*m(?:in(?:utos?)?)?", Pattern.CASE_INSENSITIVE);

    /** Só mostra «parou em» se há progresso real salvo (evita 0:00 residual). */
    private static final long RESUME_MIN_MS = 10_000L;

    private MovieDetailsWatchUiHelper() {}

    public static void apply(Activity activity, int streamId, String durationLabel) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A zero or negative id is replaced by the activity's own id; if that is still not
        // positive, nothing changes.
        if (streamId <= 0) {
            streamId = readStreamId(activity);
        }
        if (streamId <= 0) {
            return;
        }
        String pkg = activity.getPackageName();
        TextView btnWatch = findTv(activity, "btn_full_screen", pkg);
        TextView tvProgress = findTv(activity, "tv_watch_progress", pkg);
        ProgressBar pbResume = findBar(activity, "pb_watch_resume", pkg);
        if (btnWatch == null) {
            return;
        }

        String vodKey = PlaybackProgressStore.INSTANCE.vodKey(streamId);
        long positionMs = PlaybackProgressStore.INSTANCE.getMs(activity, vodKey);
        long totalMs = durationToMs(durationLabel);
        if (totalMs <= 0L) {
            totalMs = resolveDurationMs(activity, streamId, vodKey);
        }
        int percent = 0;
        // Integer percent capped at 99, so a saved position never reads as finished; e.g. 30 of
        // 120 minutes gives 25. Without a known duration it stays 0.
        if (totalMs > 0 && positionMs > 0) {
            percent = (int) Math.min(99L, (positionMs * 100L) / totalMs);
        }

        // Under 10 seconds counts as not started: the label is plain Assistir, and the progress
        // text and bar are hidden.
        if (positionMs < RESUME_MIN_MS) {
            btnWatch.setText("Assistir");
            btnWatch.setMaxLines(1);
            if (tvProgress != null) {
                tvProgress.setVisibility(View.GONE);
            }
            if (pbResume != null) {
                pbResume.setVisibility(View.GONE);
            }
            return;
        }

        // Raised to at least 1 so a tiny real position, or one with unknown duration, still shows
        // as started.
        if (percent < 1) {
            percent = 1;
        }
        String posLabel = formatPosition(positionMs);
        if (tvProgress != null) {
            tvProgress.setVisibility(View.VISIBLE);
            tvProgress.setMaxLines(2);
            // The percentage is shown only when a duration was found; otherwise only the position
            // is shown.
            if (totalMs > 0) {
                tvProgress.setText(posLabel + "  ·  " + percent + "% assistido");
            } else {
                tvProgress.setText(posLabel);
            }
        }

        btnWatch.setText("Continuar");
        btnWatch.setMaxLines(1);
        btnWatch.setEllipsize(null);
        if (pbResume != null) {
            pbResume.setVisibility(View.VISIBLE);
            pbResume.setMax(100);
            pbResume.setProgress(Math.max(1, percent));
            // Brought forward, and on API 21+ raised in Z, so the bar draws above its sibling
            // views.
            pbResume.bringToFront();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pbResume.setTranslationZ(4f);
            }
        }
    }

    public static void applyFromActivity(Activity activity) {
        apply(activity, readStreamId(activity), null);
    }

    /**
     * Fallback order: the duration stored with the progress, the label from
     * SuggestStreamMetaCache, then the subtitle view; 0 when none of them parses.
     */
    private static long resolveDurationMs(Activity activity, int streamId, String vodKey) {
        long totalMs = PlaybackProgressStore.INSTANCE.getDurationMs(activity, vodKey);
        if (totalMs > 0) {
            return totalMs;
        }
        String label = SuggestStreamMetaCache.getMovieDurationLabel(streamId);
        long fromLabel = durationToMs(label);
        if (fromLabel > 0) {
            return fromLabel;
        }
        TextView tvSub = findTv(activity, "tv_subtitle", activity.getPackageName());
        if (tvSub != null) {
            String dur = parseDurationFromSubtitle(tvSub.getText().toString());
            long fromSub = durationToMs(dur);
            if (fromSub > 0) {
                return fromSub;
            }
        }
        return 0L;
    }

    /** Subtítulo separado por "|": a duração é o segundo trecho. */
    static String parseDurationFromSubtitle(String subtitle) {
        if (subtitle == null || subtitle.isEmpty()) {
            return "";
        }
        // For example, '2020 | 1h 30min | Drama' gives '1h 30min'; text with no '|' is returned
        // whole, trimmed.
        String[] parts = subtitle.split("\\|");
        if (parts.length >= 2) {
            return parts[1].trim();
        }
        return subtitle.trim();
    }

    /**
     * Reads the private currentStreamId first. The STREAM_ID extra is used only when reflection
     * throws, and -1 is returned if there is no intent.
     */
    private static int readStreamId(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("currentStreamId");
            f.setAccessible(true);
            return f.getInt(activity);
        } catch (Exception e) {
            if (activity.getIntent() != null) {
                return activity.getIntent().getIntExtra("STREAM_ID", -1);
            }
        }
        return -1;
    }

    private static String formatPosition(long ms) {
        // Hours appear only from one hour up. For example, 3,725,000 ms is 3725 s and shows as
        // Parou em 1:02:05, while 125,000 ms shows Parou em 2:05.
        long totalSec = ms / 1000L;
        long h = totalSec / 3600L;
        long m = (totalSec % 3600L) / 60L;
        long s = totalSec % 60L;
        if (h > 0) {
            return String.format(Locale.US, "Parou em %d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "Parou em %d:%02d", m, s);
    }

    static long durationToMs(String duration) {
        if (duration == null) {
            return 0L;
        }
        duration = duration.trim();
        if (duration.isEmpty()) {
            return 0L;
        }
        // Text forms are tried first: '1h 30min' becomes 90 minutes, or 5,400,000 ms.
        long humanMs = parseHumanDurationMs(duration);
        if (humanMs > 0) {
            return humanMs;
        }
        try {
            // Clock forms: '1:30:00' gives 5400 s and '95:30' gives 5730 s, each times 1000.
            if (duration.contains(":")) {
                String[] parts = duration.split(":");
                if (parts.length >= 3) {
                    int h = Integer.parseInt(parts[0].trim());
                    int m = Integer.parseInt(parts[1].trim());
                    int s = Integer.parseInt(parts[2].trim());
                    return ((h * 3600L) + (m * 60L) + s) * 1000L;
                }
                if (parts.length == 2) {
                    int m = Integer.parseInt(parts[0].trim());
                    int s = Integer.parseInt(parts[1].trim());
                    return ((m * 60L) + s) * 1000L;
                }
            }
            // A plain number up to 600 is taken as minutes and one above 600 as seconds; e.g. '95'
            // gives 5,700,000 ms and '7200' gives 7,200,000 ms. A comma decimal such as '1,5' is
            // read as 1.5.
            double mins = Double.parseDouble(duration.replace(',', '.'));
            if (mins > 600) {
                return (long) (mins * 1000);
            }
            return (long) (mins * 60.0 * 1000);
        } catch (Exception ignored) {
            // Unparseable text gives 0, which callers treat as an unknown duration.
            return 0;
        }
    }

    /** "3h 15min", "1h 30 min" → ms. */
    private static long parseHumanDurationMs(String duration) {
        // Only the first match of each pattern counts. A total of 0 minutes returns 0, so
        // durationToMs goes on to the other formats.
        long totalMin = 0;
        Matcher hm = HOURS.matcher(duration);
        if (hm.find()) {
            totalMin += Long.parseLong(hm.group(1)) * 60L;
        }
        Matcher mm = MINS.matcher(duration);
        if (mm.find()) {
            totalMin += Long.parseLong(mm.group(1));
        }
        if (totalMin <= 0) {
            return 0;
        }
        return totalMin * 60_000L;
    }

    private static TextView findTv(Activity activity, String name, String pkg) {
        // An id of 0 means no such resource; a view of another type also yields null.
        int id = activity.getResources().getIdentifier(name, "id", pkg);
        View v = id != 0 ? activity.findViewById(id) : null;
        return v instanceof TextView ? (TextView) v : null;
    }

    private static ProgressBar findBar(Activity activity, String name, String pkg) {
        int id = activity.getResources().getIdentifier(name, "id", pkg);
        View v = id != 0 ? activity.findViewById(id) : null;
        return v instanceof ProgressBar ? (ProgressBar) v : null;
    }
}
