/*
 * Drives an animated row of five loading dots, plus a status line beneath the splash row, inside
 * any activity layout holding a LinearLayout with the given id name. show and hide post their view
 * work to the main looper; show normalises the row, attaches the status text and starts a
 * repeating tick that redraws every dot from static progress state. setProgress, setBootstrapStage
 * and setRealStage clamp that state to 0-5 filled dots and pick the status text, and
 * playFastCompleteThen steps it from 1 to 5 before posting a callback. The wave and the
 * fast-complete sequence each live in a static field, so only one of each runs at a time.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pontos de carregamento: modo bootstrap e modo sync, com mensagem de status na splash.
 */
public final class SplashLoadingDotsHelper {

    /**
     * Stored as the status TextView's tag so ensureStatus and setStatusVisible can pick out the
     * view they created among the column's children.
     */
    private static final int STATUS_TAG = 2147353345;

    /**
     * ARGB colours: active dots blend between purple and cyan, while COLOR_DIM keeps the purple
     * RGB at a lower alpha for inactive dots.
     */
    private static final int COLOR_PURPLE = 0xFF93_33EA;
    private static final int COLOR_CYAN = 0xFF22_D3EE;
    private static final int COLOR_DIM = 0x8893_33EA;

    /**
     * Main-thread handler shared by the wave tick, the fast-complete tick and every posted show
     * and hide, so their work runs on the UI thread in posting order.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int DOT_COUNT = 5;
    private static final int BOOTSTRAP_TOTAL = 5;

    /**
     * Held so stopWave and cancelFastComplete can remove the exact Runnable instances still queued
     * on MAIN.
     */
    private static Runnable tick;
    private static Runnable fastCompleteTick;
    /**
     * Animation frame counter, reset by startWave and advanced only while the row is visible.
     */
    private static int frame;
    /** Quantidade de pontos ativos (0-5). */
    private static volatile int progressCurrent;
    private static volatile int progressTotal = 5;
    /**
     * Changing this does not touch the view by itself; the text appears the next time show or hide
     * runs ensureStatus or setStatusVisible.
     */
    private static volatile String statusMessage = "Preparando seu acesso...";
    /** true = fases do bootstrap; false = progresso de sincronização. */
    private static volatile boolean bootstrapMode;

    private SplashLoadingDotsHelper() {}

    /**
     * Targets the splash row, the only row that gets a status line.
     */
    public static void show(final Activity activity) {
        show(activity, "splash_loading_dots");
    }

    /** Mostra os pontos da splash com uma mensagem curta de status. */
    public static void showStatus(final Activity activity, final String message) {
        // The message is stored first so the posted show runnable writes it into the status line.
        setStatusMessage(message);
        show(activity);
    }

    public static void hide(final Activity activity) {
        hide(activity, "splash_loading_dots");
    }

    /** Dots do loading do login. */
    public static void showLogin(final Activity activity) {
        show(activity, "login_loading_dots");
    }

    public static void hideLogin(final Activity activity) {
        hide(activity, "login_loading_dots");
    }

    /**
     * Delegates to setProgress, so login progress also replaces the shared status message with
     * sync-phase text.
     */
    public static void setProgressLogin(final int step, final int total) {
        setProgress(step, total);
    }

    public static void show(final Activity activity, final String rowIdName) {
        // Null or empty arguments are ignored quietly and nothing is posted.
        if (activity == null || rowIdName == null || rowIdName.isEmpty()) return;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; if the layout has no LinearLayout with this id nothing
                // changes and no wave starts.
                LinearLayout row = findDots(activity, rowIdName);
                if (row == null) return;
                ensureDotCount(row);
                // Only the splash row gets a status line; login rows show dots alone.
                if ("splash_loading_dots".equals(rowIdName)) {
                    ensureStatus(row);
                }
                row.setVisibility(View.VISIBLE);
                if ("splash_loading_dots".equals(rowIdName)) {
                    setStatusVisible(row, View.VISIBLE);
                }
                // startWave stops any running wave first, so showing one row stops the animation
                // of a row shown earlier.
                startWave(row);
            }
        });
    }

    public static void hide(final Activity activity, final String rowIdName) {
        // Stopping here on the caller's thread halts a running wave at once, even when the
        // arguments are invalid and nothing else is posted.
        stopWave();
        if (activity == null || rowIdName == null || rowIdName.isEmpty()) return;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Stopped again inside the posted runnable because a show queued on MAIN ahead of
                // this hide would otherwise start a new wave after the first stop.
                stopWave();
                LinearLayout row = findDots(activity, rowIdName);
                if (row != null) {
                    row.setVisibility(View.GONE);
                    if ("splash_loading_dots".equals(rowIdName)) {
                        setStatusVisible(row, View.GONE);
                    }
                }
            }
        });
    }

    private static LinearLayout findDots(Activity activity, String idName) {
        // getIdentifier yields 0 when no id with this name exists; a missing view or one that is
        // not a LinearLayout also gives null.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) return null;
        View view = activity.findViewById(id);
        if (view instanceof LinearLayout) {
            return (LinearLayout) view;
        }
        return null;
    }

    private static LinearLayout findDots(Activity activity) {
        return findDots(activity, "splash_loading_dots");
    }

    /** Modo sync: mapeia step/total para 0-5 pontos, arredondando para cima. */
    public static void setProgress(final int step, final int total) {
        bootstrapMode = false;
        int realTotal = total > 0 ? total : 5;
        // Ceiling of step*5/total: step 1 of 3 gives (5+2)/3 = 2 dots, step 3 of 3 gives 17/3 = 5,
        // step 0 gives 0. A total of 0 or less falls back to 5, so steps map one-to-one onto dots.
        int mapped = (step * BOOTSTRAP_TOTAL + realTotal - 1) / realTotal;
        // Steps beyond total clamp to 5 dots and negative steps to 0.
        progressCurrent = Math.max(0, Math.min(mapped, BOOTSTRAP_TOTAL));
        progressTotal = BOOTSTRAP_TOTAL;
        // The text follows the filled-dot count rather than the raw step, so any total shares the
        // five sync messages.
        setStatusMessage(syncMessage(progressCurrent));
    }

    /** Modo bootstrap: fase 0-5. */
    public static void setBootstrapStage(int stage) {
        bootstrapMode = true;
        progressTotal = BOOTSTRAP_TOTAL;
        // The stage is clamped directly with no scaling; stage 0 or below selects the default
        // text.
        progressCurrent = Math.max(0, Math.min(stage, BOOTSTRAP_TOTAL));
        setStatusMessage(bootstrapMessage(progressCurrent));
    }

    /** Progresso real (step de total) mapeado para 0-5 pontos, com mensagem própria. */
    public static void setRealStage(int step, int total, String message) {
        bootstrapMode = false;
        int realTotal = total > 0 ? total : 5;
        // Same ceiling mapping as setProgress, e.g. step 2 of 4 gives (10+3)/4 = 3 dots.
        int mapped = (step * BOOTSTRAP_TOTAL + realTotal - 1) / realTotal;
        progressCurrent = Math.max(0, Math.min(mapped, BOOTSTRAP_TOTAL));
        progressTotal = BOOTSTRAP_TOTAL;
        // The caller's message replaces the phase text; a null or blank message falls back to the
        // default.
        setStatusMessage(message);
    }

    public static void setStatusMessage(String message) {
        // Null and whitespace-only messages both end up as the default text.
        String trimmed = message != null ? message.trim() : "";
        statusMessage = trimmed.length() <= 0 ? "Preparando seu acesso..." : trimmed;
    }

    /** Roda o callback na UI e cancela qualquer animação rápida pendente. */
    public static void runImmediatelyWhenReady(final Activity activity, final Runnable onReady) {
        // With no usable activity the callback runs synchronously on the caller's thread and any
        // fast-complete sequence is left alone.
        if (activity == null || activity.isFinishing()) {
            if (onReady != null) onReady.run();
            return;
        }
        // Removing the pending fast-complete tick means that sequence's onDone will not run.
        cancelFastComplete();
        // Posted rather than run so it executes on the main thread, after work already queued on
        // MAIN.
        if (onReady != null) MAIN.post(onReady);
    }

    /**
     * Avança 1→5 rápido e então roda o callback.
     */
    public static void playFastCompleteThen(final Activity activity, final Runnable onDone) {
        if (activity == null || activity.isFinishing()) {
            if (onDone != null) onDone.run();
            return;
        }
        // View and handler work below happens only on the main thread; off-main callers re-enter
        // through a post, where the activity check runs again.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    playFastCompleteThen(activity, onDone);
                }
            });
            return;
        }
        // A sequence already in progress is dropped, along with its callback, before this one
        // starts.
        cancelFastComplete();
        // show is posted before fastCompleteTick, so the row is visible and animating before the
        // first step lands.
        show(activity);
        // Starts from 0 filled dots and the default status text.
        setProgress(0, 5);
        // A one-element array gives the anonymous Runnable a counter it can change across its
        // repeated runs.
        final int[] step = { 0 };
        fastCompleteTick = new Runnable() {
            @Override
            public void run() {
                // If the activity finishes mid-sequence the ticks stop and onDone is never called.
                if (activity.isFinishing()) {
                    cancelFastComplete();
                    return;
                }
                step[0]++;
                // Each tick fills one more dot: step 1 of 5 maps to (5+4)/5 = 1 dot, up to 5 dots
                // on the fifth tick.
                setProgress(Math.min(step[0], 5), 5);
                // The first tick is posted with no delay, so the fifth comes after four 65 ms
                // delays, about 260 ms.
                if (step[0] >= 5) {
                    cancelFastComplete();
                    // Posted so onDone runs after this tick returns, with fastCompleteTick already
                    // cleared.
                    if (onDone != null) MAIN.post(onDone);
                    return;
                }
                MAIN.postDelayed(this, 65L);
            }
        };
        MAIN.post(fastCompleteTick);
    }

    private static void cancelFastComplete() {
        if (fastCompleteTick != null) {
            MAIN.removeCallbacks(fastCompleteTick);
            fastCompleteTick = null;
        }
    }

    private static void ensureDotCount(LinearLayout row) {
        // Extra children are removed from the end until exactly five remain.
        while (row.getChildCount() > DOT_COUNT) {
            row.removeViewAt(row.getChildCount() - 1);
        }
        while (row.getChildCount() < DOT_COUNT) {
            View dot = new View(row.getContext());
            // New dots take the id splash_dot_N for their index, so a row holding two children
            // gains dots 2, 3 and 4; id and background are skipped when the resource is not
            // defined.
            int dotId = row.getResources().getIdentifier(
                    "splash_dot_" + row.getChildCount(), "id", row.getContext().getPackageName());
            if (dotId != 0) dot.setId(dotId);
            int bg = row.getResources().getIdentifier(
                    "splash_loading_dot", "drawable", row.getContext().getPackageName());
            if (bg != 0) dot.setBackgroundResource(bg);
            // Each added dot is 8 dp square with 5 dp of margin on each side.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(row, 8), dp(row, 8));
            int margin = dp(row, 5);
            lp.setMargins(margin, 0, margin, 0);
            row.addView(dot, lp);
        }
    }

    private static void ensureStatus(LinearLayout dots) {
        // The status line is a sibling of the dot row, so it can only be placed when the row's
        // parent is a LinearLayout.
        if (!(dots.getParent() instanceof LinearLayout)) return;
        LinearLayout column = (LinearLayout) dots.getParent();
        TextView status = null;
        // Reuses a status view made by an earlier call so repeated show calls do not stack copies.
        for (int i = 0; i < column.getChildCount(); i++) {
            View child = column.getChildAt(i);
            if (child instanceof TextView && child.getTag() instanceof Integer
                    && ((Integer) child.getTag()).intValue() == STATUS_TAG) {
                status = (TextView) child;
                break;
            }
        }
        if (status == null) {
            status = new TextView(column.getContext());
            status.setTag(Integer.valueOf(STATUS_TAG));
            status.setTextColor(0xCCFFFFFF);
            status.setTextSize(13);
            status.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dp(dots, 10), 0, 0);
            // Coloca abaixo dos dots, não no topo da coluna.
            column.addView(status, Math.min(column.indexOfChild(dots) + 1, column.getChildCount()), lp);
        }
        // Runs for both new and reused views, so each show refreshes the text from statusMessage.
        status.setText(statusMessage);
    }

    private static void setStatusVisible(LinearLayout dots, int visibility) {
        if (!(dots.getParent() instanceof LinearLayout)) return;
        LinearLayout column = (LinearLayout) dots.getParent();
        // Every tagged TextView in the column gets the current message and the requested
        // visibility.
        for (int i = 0; i < column.getChildCount(); i++) {
            View child = column.getChildAt(i);
            if (child instanceof TextView && child.getTag() instanceof Integer
                    && ((Integer) child.getTag()).intValue() == STATUS_TAG) {
                ((TextView) child).setText(statusMessage);
                child.setVisibility(visibility);
            }
        }
    }

    private static String syncMessage(int stage) {
        // Stage 0 or any value outside 1-5 gets the default text.
        switch (stage) {
            case 1: return "Validando acesso...";
            case 2: return "Carregando canais...";
            case 3: return "Sincronizando catalogo...";
            case 4: return "Preparando imagens...";
            case 5: return "Finalizando...";
            default: return "Preparando seu acesso...";
        }
    }

    private static String bootstrapMessage(int stage) {
        switch (stage) {
            case 1: return "Carregando categorias...";
            case 2: return "Preparando novidades...";
            case 3: return "Preparando imagens...";
            case 4: return "Sincronizando programacao...";
            case 5: return "Quase pronto...";
            default: return "Preparando seu acesso...";
        }
    }

    private static int dp(LinearLayout row, int value) {
        // Converts dp to pixels, rounding to nearest: 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
        return (int) (value * row.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static void startWave(final LinearLayout row) {
        stopWave();
        frame = 0;
        tick = new Runnable() {
            @Override
            public void run() {
                // While the row is hidden nothing is drawn and frame stays put, but the tick keeps
                // rescheduling until stopWave removes it.
                if (row.getVisibility() == View.VISIBLE) {
                    boolean bootstrap = bootstrapMode;
                    // Bounded by both the child count and five so a row changed since show is
                    // never indexed past its end.
                    int total = Math.min(row.getChildCount(), DOT_COUNT);
                    for (int i = 0; i < total; i++) {
                        View dot = row.getChildAt(i);
                        if (dot == null) continue;
                        if (bootstrap && i >= BOOTSTRAP_TOTAL) {
                            dot.setAlpha(0f);
                            dot.setScaleX(0.01f);
                            dot.setScaleY(0.01f);
                            continue;
                        }
                        dot.setVisibility(View.VISIBLE);
                        // Each dot lags its left neighbour by 0.85 frames and the phase advances
                        // 0.55 radians per frame, giving a travelling wave; wave maps the sine
                        // into 0..1.
                        double phase = (frame + i * 0.85) * 0.55;
                        float wave = (float) ((Math.sin(phase) + 1.0) * 0.5);
                        int filled = i + 1;
                        // Dots at index 0 through progressCurrent-1 are active: with
                        // progressCurrent 2, dots 0 and 1 are bright and dots 2-4 dim.
                        boolean active = filled <= progressCurrent;
                        float alphaBase = active ? 0.92f : 0.28f;
                        // Active alpha spans 0.506-0.92 and inactive 0.154-0.28; at frame 0 dot 0
                        // has wave 0.5, so an active dot gets 0.92 × 0.775 ≈ 0.713.
                        float alpha = alphaBase * (0.45f * wave + 0.55f);
                        float scaleBase = active ? 0.88f : 0.72f;
                        float scaleRange = active ? 0.28f : 0.12f;
                        // Active dots pulse between scale 0.88 and 1.16, inactive ones between
                        // 0.72 and 0.84; active dot 0 at wave 0.5 gets 1.02.
                        float scale = scaleBase + scaleRange * wave;
                        dot.setAlpha(alpha);
                        dot.setScaleX(scale);
                        dot.setScaleY(scale);
                        // The pivot is centred only once the dot has been laid out, since its
                        // width is 0 before that.
                        if (dot.getWidth() > 0) {
                            dot.setPivotX(dot.getWidth() * 0.5f);
                            dot.setPivotY(dot.getHeight() * 0.5f);
                        }
                        tintDot(dot, active ? waveColor(wave) : COLOR_DIM);
                    }
                    frame++;
                }
                // Redraws every 110 ms; the next run is queued even when this one drew nothing.
                MAIN.postDelayed(this, 110L);
            }
        };
        MAIN.post(tick);
    }

    private static int waveColor(float wave) {
        // t runs from 0.25 at the wave's low point to 1.0 at its peak, so active dots are never
        // pure purple and reach pure cyan at the top.
        return blend(COLOR_PURPLE, COLOR_CYAN, 0.25f + 0.75f * wave);
    }

    private static int blend(int from, int to, float t) {
        // t outside 0..1 returns an endpoint unchanged.
        if (t <= 0f) return from;
        if (t >= 1f) return to;
        float inv = 1f - t;
        // Each 8-bit channel, alpha included, is interpolated linearly and truncated: a 0x93
        // channel moving toward 0x22 at t 0.25 gives 147×0.75 + 34×0.25 = 118.75, stored as 118.
        int a = (int) (((from >> 24) & 0xFF) * inv + ((to >> 24) & 0xFF) * t);
        int r = (int) (((from >> 16) & 0xFF) * inv + ((to >> 16) & 0xFF) * t);
        int g = (int) (((from >> 8) & 0xFF) * inv + ((to >> 8) & 0xFF) * t);
        int b = (int) ((from & 0xFF) * inv + (to & 0xFF) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static void tintDot(View dot, int color) {
        Drawable bg = dot.getBackground();
        // Dots without a background, e.g. when the drawable resource is missing, are left
        // untinted.
        if (bg == null) return;
        // mutate gives this dot its own drawable state so the colour filter does not spread to
        // other views using the same drawable resource.
        Drawable mutable = bg.mutate();
        // SRC_IN paints the colour only where the drawable is opaque, keeping the dot's shape.
        mutable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        if (mutable != bg) {
            dot.setBackground(mutable);
        }
    }

    private static void stopWave() {
        // Clearing the field after removal lets the next startWave create a fresh Runnable.
        if (tick != null) {
            MAIN.removeCallbacks(tick);
            tick = null;
        }
    }
}
