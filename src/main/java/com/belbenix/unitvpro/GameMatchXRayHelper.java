/*
 * Shows and hides an overlay on the match player: a dim layer plus a right-hand panel with the
 * score, team shields, and either match stats or team lineups. onKeyDown and toggleTouch open and
 * close it, handleNavKey switches mode and scrolls while it is open, and refresh redraws it with
 * new data. All state is static and shared across activities: the visible flag, the current mode,
 * the stats scroll view, and a pending auto-hide runnable on a main-thread handler. Each show that
 * finds the player's parent view clears and rebuilds the overlay and restarts the auto-hide timer.
 * hide resets this state and sets the overlay to GONE without detaching it. The game JSON comes
 * from the activity's gameMatch field, read by reflection.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * X-Ray do player: OK abre/fecha o painel · ←/→ alternam Stats/Jogadores · ↑/↓ rolam o conteúdo.
 */
public final class GameMatchXRayHelper {

    /**
     * Tag used to find the overlay again, both under the player's parent and under the window's
     * decor view.
     */
    private static final String TAG_OVERLAY = "xray_overlay";
    /**
     * Colors are ARGB ints with alpha in the top byte, so COLOR_DIM and COLOR_PANEL are partly
     * transparent.
     */
    private static final int COLOR_DIM = 0x50000000;
    private static final int COLOR_PANEL = 0xCC101520;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFFB0BEC5;
    private static final int COLOR_HOME = 0xFFFF5252;
    private static final int COLOR_AWAY = 0xFF64B5F6;

    /**
     * sMode holds one of these; MODE_PLAYERS is drawn only while the game has lineups.
     */
    public static final int MODE_STATS = 0;
    public static final int MODE_PLAYERS = 1;

    /**
     * 18 seconds, counted from the most recent show or refresh.
     */
    private static final long AUTO_HIDE_MS = 18000L;
    /**
     * Bound to the main looper, so the auto-hide runnable always runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean sVisible;
    private static volatile int sMode = MODE_STATS;
    private static Runnable sAutoHide;
    /**
     * Scroll view from the latest stats render, scrolled by DPAD up/down in stats mode; hide sets
     * it to null.
     */
    private static ScrollView sStatsScroll;

    private GameMatchXRayHelper() {}

    public static boolean isVisible() {
        return sVisible;
    }

    /** @return true se consumiu o evento. */
    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        if (activity == null || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Closing needs no checks, so an open panel always closes on OK.
                if (sVisible) {
                    hide(activity);
                    return true;
                }
                // canShowXRay resolves the game itself, but the result is fetched again here
                // because show needs it.
                if (!canShowXRay(activity)) {
                    return false;
                }
                JSONObject game = resolveGame(activity);
                if (game == null) {
                    return false;
                }
                sMode = MODE_STATS;
                show(activity, game);
                return true;
            default:
                return false;
        }
    }

    /** Toggle via clique no palco. */
    public static boolean toggleTouch(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (sVisible) {
            hide(activity);
            return true;
        }
        if (!canShowXRay(activity)) {
            return false;
        }
        JSONObject game = resolveGame(activity);
        if (game == null) {
            return false;
        }
        sMode = MODE_STATS;
        show(activity, game);
        return true;
    }

    /**
     * Returns false while the panel is hidden, so the caller keeps normal DPAD behavior then.
     */
    public static boolean handleNavKey(Activity activity, int keyCode) {
        if (activity == null || !sVisible) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                JSONObject game = resolveGame(activity);
                if (game == null) {
                    return false;
                }
                // With lineups, either arrow moves between the two modes: stats goes to players
                // and players goes to stats. Without lineups, both arrows stay on stats and the
                // panel is only redrawn.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    sMode = nextMode(sMode, game);
                } else {
                    sMode = prevMode(sMode, game);
                }
                show(activity, game);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP: {
                // Scrolls 64dp per press, for example 128px at density 2.0; a negative step
                // scrolls up.
                int step = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? dp(activity, 64) : -dp(activity, 64);
                if (sMode == MODE_PLAYERS) {
                    // The lineup helper keeps its own scroll references for the player lists.
                    GameMatchXRayLineupHelper.scrollLists(activity, step);
                    return true;
                }
                if (sMode == MODE_STATS && sStatsScroll != null) {
                    sStatsScroll.smoothScrollBy(0, step);
                    return true;
                }
                // Returns false when stats mode has no scroll view yet.
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Lets a caller close the panel and learn whether that consumed the action.
     */
    public static boolean hideIfVisible(Activity activity) {
        if (activity != null && sVisible) {
            hide(activity);
            return true;
        }
        return false;
    }

    /**
     * Redraws only when the panel is already open, and restarts its auto-hide timer through show.
     */
    public static void refresh(Activity activity, JSONObject game) {
        if (activity == null || !sVisible || game == null) {
            return;
        }
        show(activity, game);
    }

    /**
     * Goes to players only from stats and only with lineups; anything else returns stats.
     */
    private static int nextMode(int mode, JSONObject game) {
        if (mode == MODE_STATS && GameMatchXRayLineupHelper.hasLineups(game)) {
            return MODE_PLAYERS;
        }
        return MODE_STATS;
    }

    /**
     * From stats, goes to players when lineups exist, so left and right both toggle the same two
     * modes.
     */
    private static int prevMode(int mode, JSONObject game) {
        if (mode == MODE_PLAYERS) {
            return MODE_STATS;
        }
        if (GameMatchXRayLineupHelper.hasLineups(game)) {
            return MODE_PLAYERS;
        }
        return MODE_STATS;
    }

    /**
     * Allows the panel when the md_player_overlay view exists but is not VISIBLE, when the player
     * is fullscreen, or when the playback gate allows IPTV for the game. A missing overlay view
     * falls through to the next checks.
     */
    private static boolean canShowXRay(Activity activity) {
        View mp = activity.findViewById(R.id.md_player_overlay);
        if (mp != null && mp.getVisibility() != View.VISIBLE) {
            return true;
        }
        if (GameMatchPlayerFullscreenHelper.isFullscreen(activity)) {
            return true;
        }
        JSONObject game = resolveGame(activity);
        return game != null && GameMatchPlaybackGateHelper.shouldAllowIptvPlayback(game);
    }

    private static void show(Activity activity, JSONObject game) {
        ViewGroup shell = findPlayerShell(activity);
        if (shell == null) {
            return;
        }
        // The overlay is reused by tag and emptied, so each call rebuilds the content instead of
        // stacking it.
        FrameLayout overlay = ensureOverlay(shell, activity);
        overlay.removeAllViews();

        // Added first so it draws beneath the panel, because a FrameLayout draws later children on
        // top.
        View dim = new View(activity);
        dim.setBackgroundColor(COLOR_DIM);
        overlay.addView(dim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Falls back to stats if lineups are gone and writes that back to sMode, so the key
        // handlers see the mode actually shown.
        if (sMode == MODE_PLAYERS && GameMatchXRayLineupHelper.hasLineups(game)) {
            showPlayersOverlay(overlay, activity, game);
        } else {
            sMode = MODE_STATS;
            showStatsOverlay(overlay, activity, game);
        }

        // The flag becomes true only after the content is built, and each show restarts the
        // auto-hide countdown.
        overlay.setVisibility(View.VISIBLE);
        sVisible = true;
        scheduleAutoHide(activity);
    }

    private static void showStatsOverlay(FrameLayout overlay, Activity activity, JSONObject game) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(panelBg());
        int pad = dp(activity, 12);
        panel.setPadding(pad, pad, pad, pad);

        // The panel is 42% of the screen width and is truncated by the cast, for example 1920px
        // becomes 806px. It is pinned to the end edge at full height.
        int panelW = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.42f);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(panelW, ViewGroup.LayoutParams.MATCH_PARENT);
        panelLp.gravity = Gravity.END;
        overlay.addView(panel, panelLp);

        addHeader(panel, activity, game, "X-RAY · STATS");

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFocusable(true);
        scroll.setFocusableInTouchMode(true);
        // Kept so DPAD up/down can scroll the stats while the panel is open.
        sStatsScroll = scroll;

        LinearLayout statsHost = new LinearLayout(activity);
        statsHost.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(statsHost, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // populateXRay reports whether it filled the host; on false, a placeholder message is
        // shown instead.
        boolean statsOk = GameMatchStatsHelper.populateXRay(statsHost, activity, game);
        if (!statsOk) {
            TextView empty = new TextView(activity);
            empty.setText("Estatísticas indisponíveis no momento.");
            empty.setTextColor(COLOR_MUTED);
            empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(activity, 16), 0, dp(activity, 8));
            statsHost.addView(empty);
        }

        // Height 0 with weight 1 makes the scroll take the space left between the header and the
        // hint.
        panel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        panel.addView(buildHint(activity, game));
    }

    private static void showPlayersOverlay(FrameLayout overlay, Activity activity, JSONObject game) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(panelBg());
        int pad = dp(activity, 12);
        panel.setPadding(pad, pad, pad, pad);

        int panelW = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.42f);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(panelW, ViewGroup.LayoutParams.MATCH_PARENT);
        panelLp.gravity = Gravity.END;
        overlay.addView(panel, panelLp);

        addHeader(panel, activity, game, "X-RAY · JOGADORES");

        // Horizontal row that the lineup helper fills with team columns; weight 1 stretches it
        // between the header and the hint.
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        GameMatchXRayLineupHelper.populatePanelColumns(body, activity, game);
        panel.addView(buildHint(activity, game));
    }

    /**
     * The hint text depends on whether lineups exist and, if they do, on the current mode.
     */
    private static TextView buildHint(Activity activity, JSONObject game) {
        TextView hint = new TextView(activity);
        if (GameMatchXRayLineupHelper.hasLineups(game)) {
            hint.setText(sMode == MODE_PLAYERS
                    ? "↑↓ lista · ↓ OSD · ← Stats · Jogadores → · OK X-Ray · BACK sai"
                    : "↑↓ stats · ↓ OSD · ← Stats · Jogadores → · OK X-Ray · BACK sai");
        } else {
            hint.setText("↓ OSD resolução · OK X-Ray · BACK sai");
        }
        hint.setTextColor(COLOR_MUTED);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        hint.setGravity(Gravity.CENTER);
        hint.setBackgroundColor(0xCC0A0E14);
        hint.setPadding(dp(activity, 8), dp(activity, 6), dp(activity, 8), dp(activity, 8));
        return hint;
    }

    /**
     * Builds a hero row of home column, centre block and away column, then a divider. The side
     * columns have width 0 and weight 1, so they split the leftover width equally and keep the
     * score centred.
     */
    private static void addHeader(LinearLayout panel, Activity activity, JSONObject game, String modeLabel) {
        TextView tag = new TextView(activity);
        tag.setText(modeLabel);
        tag.setTextColor(COLOR_WHITE);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tag.setTypeface(Typeface.DEFAULT_BOLD);
        tag.setLetterSpacing(0.08f);
        tag.setBackground(badgeBg());
        int tp = dp(activity, 10);
        tag.setPadding(tp, dp(activity, 4), tp, dp(activity, 4));
        LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagLp.gravity = Gravity.CENTER_HORIZONTAL;
        tagLp.bottomMargin = dp(activity, 8);

        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.HORIZONTAL);
        hero.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout scoreBlock = new LinearLayout(activity);
        scoreBlock.setOrientation(LinearLayout.VERTICAL);
        scoreBlock.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams scoreBlockLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scoreBlockLp.setMargins(dp(activity, 4), 0, dp(activity, 4), 0);
        scoreBlock.setLayoutParams(scoreBlockLp);
        scoreBlock.addView(tag, tagLp);

        TextView score = new TextView(activity);
        // A missing side shows "-", for example "2  x  -".
        score.setText(scorePart(game, "placar_time1") + "  x  " + scorePart(game, "placar_time2"));
        score.setTextColor(COLOR_WHITE);
        score.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        score.setTypeface(Typeface.DEFAULT_BOLD);
        score.setGravity(Gravity.CENTER);
        score.setPadding(0, dp(activity, 4), 0, dp(activity, 2));
        scoreBlock.addView(score);

        LinearLayout leftCol = buildShieldColumn(activity, game, true);
        LinearLayout.LayoutParams leftColLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // The home column hugs the score from the left (END), and the away column hugs it from the
        // right (START).
        leftColLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        leftCol.setLayoutParams(leftColLp);
        leftCol.setGravity(Gravity.END);
        leftCol.setPadding(0, 0, dp(activity, 10), 0);

        LinearLayout rightCol = buildShieldColumn(activity, game, false);
        LinearLayout.LayoutParams rightColLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        rightColLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        rightCol.setLayoutParams(rightColLp);
        rightCol.setGravity(Gravity.START);
        rightCol.setPadding(dp(activity, 10), 0, 0, 0);

        hero.addView(leftCol);
        hero.addView(scoreBlock);
        hero.addView(rightCol);

        panel.addView(hero);

        View divider = new View(activity);
        divider.setBackgroundColor(0x33FFFFFF);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1));
        divLp.topMargin = dp(activity, 10);
        divLp.bottomMargin = dp(activity, 8);
        divider.setLayoutParams(divLp);
        panel.addView(divider);
    }

    /**
     * Builds one team column: a 40dp shield above a one-line abbreviated name, colored red for
     * home and blue for away. The home or away flag picks the time1/time2 keys.
     */
    private static LinearLayout buildShieldColumn(Activity activity, JSONObject game, boolean home) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView shield = new ImageView(activity);
        int shieldSize = dp(activity, 40);
        shield.setLayoutParams(new LinearLayout.LayoutParams(shieldSize, shieldSize));
        shield.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(shield);
        String imgKey = home ? "img_time1" : "img_time2";
        String nameKey = home ? "time1" : "time2";
        GameShieldLoader.loadShield(activity, shield,
                GameShieldLoader.resolveFromGame(game, imgKey, nameKey));

        TextView name = new TextView(activity);
        name.setText(shortTeamName(activity, home ? R.id.md_tv_home : R.id.md_tv_away, game, nameKey));
        name.setTextColor(home ? COLOR_HOME : COLOR_AWAY);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(1);
        name.setSingleLine(true);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = dp(activity, 4);
        nameLp.gravity = Gravity.CENTER_HORIZONTAL;
        name.setLayoutParams(nameLp);
        content.addView(name);

        col.addView(content);
        return col;
    }

    /**
     * Cancels the timer first so a pending auto-hide cannot run again later, then resets the mode
     * and drops the scroll references held here and in the lineup helper.
     */
    private static void hide(Activity activity) {
        cancelAutoHide();
        sMode = MODE_STATS;
        sStatsScroll = null;
        GameMatchXRayLineupHelper.clearScrollRefs();
        ViewGroup shell = findPlayerShell(activity);
        if (shell != null) {
            View overlay = shell.findViewWithTag(TAG_OVERLAY);
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
        }
        // Also hides any tagged overlay found under the decor view, which covers the case where
        // the player's parent can't be found now.
        View decor = activity.getWindow().getDecorView();
        if (decor instanceof ViewGroup) {
            View o = ((ViewGroup) decor).findViewWithTag(TAG_OVERLAY);
            if (o != null) {
                o.setVisibility(View.GONE);
            }
        }
        sVisible = false;
    }

    /**
     * Reuses the tagged view only if it is a FrameLayout; otherwise it adds a new full-size
     * overlay to the parent.
     */
    private static FrameLayout ensureOverlay(ViewGroup shell, Activity activity) {
        View existing = shell.findViewWithTag(TAG_OVERLAY);
        if (existing instanceof FrameLayout) {
            return (FrameLayout) existing;
        }
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag(TAG_OVERLAY);
        // Clickable and focusable, so touches on the overlay are taken by it instead of reaching
        // views below.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        shell.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    /**
     * Returns md_player's parent ViewGroup, or null when the view is not found or its parent is
     * not a ViewGroup. Callers then skip drawing.
     */
    private static ViewGroup findPlayerShell(Activity activity) {
        View mp = activity.findViewById(R.id.md_player);
        if (!(mp instanceof View)) {
            return null;
        }
        ViewGroup shell = mp.getParent() instanceof ViewGroup ? (ViewGroup) mp.getParent() : null;
        if (shell != null) {
            return shell;
        }
        View root = activity.getWindow().getDecorView();
        if (root instanceof ViewGroup) {
            View found = root.findViewById(R.id.md_player);
            return found != null && found.getParent() instanceof ViewGroup
                    ? (ViewGroup) found.getParent() : null;
        }
        return null;
    }

    /**
     * getDeclaredField only sees fields declared on the activity's own class. Any failure, or a
     * value that is not a JSONObject, gives null, and callers treat null as no game.
     */
    private static JSONObject resolveGame(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("gameMatch");
            f.setAccessible(true);
            Object resolved = f.get(activity);
            return resolved instanceof JSONObject ? (JSONObject) resolved : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String scorePart(JSONObject game, String key) {
        // An empty value or the literal text "null" becomes "-".
        String v = GameStatusHelper.optTrim(game, key);
        return v.isEmpty() || "null".equalsIgnoreCase(v) ? "-" : v;
    }

    /**
     * Prefers the name already shown on screen, unless it is empty or the "—" placeholder. Next it
     * tries the nested team object's "nome", then falls back to "Casa" for time1 or "Visit." for
     * any other key.
     */
    private static String shortTeamName(Activity activity, int viewId, JSONObject game, String fallbackKey) {
        TextView tv = activity.findViewById(viewId);
        if (tv != null) {
            CharSequence t = tv.getText();
            if (t != null && t.length() > 0 && !"—".contentEquals(t)) {
                return abbreviate(t.toString().trim(), 14);
            }
        }
        JSONObject nested = game.optJSONObject(fallbackKey);
        if (nested != null) {
            String name = nested.optString("nome", "").trim();
            if (name.length() > 0) {
                return abbreviate(name, 14);
            }
        }
        return fallbackKey.equals("time1") ? "Casa" : "Visit.";
    }

    /**
     * Cuts to max - 1 characters, trims, and adds an ellipsis. For example, "Internacional de
     * Limeira" (24 characters, max 14) becomes "Internacional…". Math.max keeps the cut from going
     * negative when max is 0.
     */
    private static String abbreviate(String s, int max) {
        if (s.length() <= max) {
            return s;
        }
        return s.substring(0, Math.max(0, max - 1)).trim() + "…";
    }

    /**
     * Cancels the earlier runnable so only one is pending. The new runnable skips hiding if the
     * activity is finishing.
     */
    private static void scheduleAutoHide(Activity activity) {
        cancelAutoHide();
        sAutoHide = () -> {
            if (activity != null && !activity.isFinishing()) {
                hide(activity);
            }
        };
        MAIN.postDelayed(sAutoHide, AUTO_HIDE_MS);
    }

    private static void cancelAutoHide() {
        if (sAutoHide != null) {
            MAIN.removeCallbacks(sAutoHide);
            sAutoHide = null;
        }
    }

    /**
     * Creates a new drawable on each call, so no two panels share one.
     */
    private static GradientDrawable panelBg() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(COLOR_PANEL);
        return d;
    }

    private static GradientDrawable badgeBg() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xCCFF5252);
        // A radius far above the badge height gives fully rounded ends.
        d.setCornerRadius(999);
        return d;
    }

    /**
     * Converts dp to pixels and rounds, for example 12dp at density 1.5 becomes 18px.
     */
    private static int dp(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
