/*
 * Builds a bottom bar over the fullscreen game player and uses it to switch between quality
 * variants of the current live channel. onEnterFullscreen inflates the bar once into the given
 * root and fills it; handleKey routes remote keys to show, hide, chip navigation or confirm. The
 * current stream and game are read from the host activity by reflection on the fields channels,
 * currentSpinnerIndex and gameMatch. Picking a quality saves a preference and replays the channel
 * through playChannelAtSpinnerIndex. setupQualityRow caches the variant list as a tag on the bar
 * root for later clicks, and one static runnable on the main looper hides the bar five seconds
 * after the last interaction.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** OSD de stream na tela cheia do jogo — usa layout e botões da TV. */
public final class GameMatchOsdHelper {

    /**
     * Marks the inflated bar so ensureAttached finds it on a later call and never adds a second
     * copy to the same root.
     */
    private static final String TAG_ATTACHED = "game_match_osd";
    /**
     * Auto-hide delay; every scheduleHide restarts the full 5000 ms.
     */
    private static final long HIDE_MS = 5000L;

    /**
     * Raw resource IDs looked up on the activity; they must match views in the inflated bar, or
     * refresh, show, hide and isVisible find nothing and return early.
     */
    private static final int ID_OSD_ROOT = 2131362848;
    private static final int ID_OSD_CHANNEL_NAME = 2131362851;
    private static final int ID_OSD_CLOCK = 2131362852;
    private static final int ID_OSD_QUALITY_ROW = 2131362858;
    /** Chave de tag na raiz do OSD com a lista de variantes do canal. */
    private static final int ID_OSD_VARIANT = 2131362863;
    private static final int LAYOUT_OSD_BAR = 2131558571;

    /**
     * Parallel arrays: QUALITY_IDS[i] is the chip view name whose label is QUALITY_LABELS[i], so
     * both must keep the same length and order.
     */
    private static final String[] QUALITY_IDS = {
            "tv_osd_q_sd", "tv_osd_q_hd", "tv_osd_q_fhd", "tv_osd_q_uhd", "tv_osd_q_alt"
    };
    private static final String[] QUALITY_LABELS = { "SD", "HD", "FHD", "UHD", "ALT" };

    /**
     * Posts to the main looper, so the delayed hide touches views on the UI thread whichever
     * thread scheduled it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The pending auto-hide, or null; at most one is pending because scheduleHide cancels the
     * previous one first.
     */
    private static Runnable sHideRunnable;

    private GameMatchOsdHelper() {}

    /**
     * Attaches and fills the bar only when canUseOsd passes; it does not change the bar's
     * visibility, which show does.
     */
    public static void onEnterFullscreen(Activity act, ViewGroup root) {
        if (act == null || root == null || !canUseOsd(act)) return;
        ensureAttached(act, root);
        refresh(act);
    }

    public static void onExitFullscreen(Activity act) {
        hide(act);
    }

    /**
     * The return value tells the caller whether the event was consumed by closing the bar.
     */
    public static boolean hideIfVisible(Activity act) {
        if (!isVisible(act)) return false;
        hide(act);
        return true;
    }

    /**
     * Returns true when the key was consumed. Keys pass through outside fullscreen or while the
     * X-ray overlay is visible; an open key shows the bar or, if already open, restarts the timer,
     * and every other key is handled only while the bar is visible.
     */
    public static boolean handleKey(Activity act, int keyCode) {
        if (act == null || !GameMatchPlayerFullscreenHelper.isFullscreen(act)) return false;
        if (GameMatchXRayHelper.isVisible()) return false;
        if (PlayerOsdKit.isOsdOpenKey(keyCode)) {
            if (!isVisible(act)) {
                show(act);
                return true;
            }
            scheduleHide(act);
            return true;
        }
        if (!isVisible(act)) return false;
        if (PlayerOsdKit.isOsdConfirmKey(keyCode)) {
            return tryConfirmQuality(act);
        }
        // The timer restarts only when the kit reports the move handled, so an unhandled press
        // leaves the countdown running.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            boolean handled = PlayerOsdKit.navigateQualityChips(act, keyCode, false);
            if (handled) scheduleHide(act);
            return handled;
        }
        // Up closes at once, while down only keeps the bar open another five seconds.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            hide(act);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            scheduleHide(act);
            return true;
        }
        return false;
    }

    /** Só o carrossel de qualidade — não troca de jogo neste OSD. */
    public static boolean tryConfirmQuality(Activity act) {
        if (!isVisible(act)) return false;
        return PlayerOsdKit.tryConfirmFocusedChip(act);
    }

    /**
     * Shared gate for onEnterFullscreen and show: the game must pass GameMatchPlaybackGateHelper,
     * a current stream must exist, and more than one variant must be found, since with a single
     * one there is nothing to choose.
     */
    private static boolean canUseOsd(Activity act) {
        JSONObject match = readGame(act);
        if (match == null || !GameMatchPlaybackGateHelper.shouldAllowIptvPlayback(match)) return false;
        LiveStream current = currentStream(act);
        if (current == null) return false;
        List<LiveStream> variants = LiveChannelQualityHelper.findVariants(allStreams(), current);
        return variants != null && variants.size() > 1;
    }

    /**
     * Idempotent per root through the tag check; Gravity.BOTTOM on FrameLayout params pins the
     * full-width bar to the bottom edge.
     */
    private static void ensureAttached(Activity act, ViewGroup root) {
        if (root.findViewWithTag(TAG_ATTACHED) != null) return;
        View bar = LayoutInflater.from(act).inflate(LAYOUT_OSD_BAR, root, false);
        bar.setTag(TAG_ATTACHED);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        root.addView(bar, lp);
        // Trims the TV controls, wires chip clicks and styling, then hands the quality row to the
        // kit for key navigation.
        simplifyGameOsd(bar);
        wireQualityClicks(act, bar);
        TvVisualKit.applyToOsdBar(act, bar);
        PlayerOsdKit.wireQualityChipRow(act, bar.findViewById(ID_OSD_QUALITY_ROW));
    }

    /**
     * Hides the favourite, menu, logo, programme time and title lines and channel number views,
     * and rewrites the two hint labels for the game bar.
     */
    private static void simplifyGameOsd(final View root) {
        setGone(root, "tv_osd_btn_fav");
        setGone(root, "tv_osd_btn_menu");
        setGone(root, "tv_osd_logo");
        setGone(root, "tv_osd_progress");
        setGone(root, "tv_osd_now_time");
        setGone(root, "tv_osd_now_end");
        setGone(root, "tv_osd_now_title");
        setGone(root, "tv_osd_next_line");
        setGone(root, "tv_osd_channel_num");
        // getIdentifier returns 0 for an unknown name, and the null check covers a lookup that
        // finds nothing.
        TextView hintFn = root.findViewById(id(root, "tv_osd_hint_fn"));
        if (hintFn != null) hintFn.setText("←→ Resolução");
        TextView hintOk = root.findViewById(id(root, "tv_osd_hint_ok"));
        if (hintOk != null) hintOk.setText("OK  Aplicar");
    }

    /**
     * Each listener captures its label, so a click selects by quality label rather than by chip
     * position; chips absent from the layout are skipped.
     */
    private static void wireQualityClicks(final Activity act, View root) {
        for (int i = 0; i < QUALITY_IDS.length; i++) {
            final String label = QUALITY_LABELS[i];
            TextView chip = root.findViewById(id(root, QUALITY_IDS[i]));
            if (chip == null) continue;
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQualitySelected(act, label);
                }
            });
        }
    }

    /**
     * Uses the list cached by setupQualityRow; with no cached list or no variant for the label the
     * click does nothing. The preference is keyed by the normalized name of the current stream,
     * falling back to the picked one, then the channel is replayed, the row rebuilt so the check
     * mark moves, the chip refocused and the timer restarted.
     */
    private static void onQualitySelected(Activity act, final String label) {
        View root = act.findViewById(ID_OSD_ROOT);
        if (root == null) return;
        Object variantsObj = root.getTag(ID_OSD_VARIANT);
        if (!(variantsObj instanceof List)) return;
        @SuppressWarnings("unchecked")
        List<LiveStream> variants = (List<LiveStream>) variantsObj;
        LiveStream picked = LiveChannelQualityHelper.streamForQualityLabel(variants, label);
        if (picked == null) return;
        LiveStream current = currentStream(act);
        LiveChannelQualityHelper.saveQualityPreference(act,
                LiveChannelQualityHelper.normalizeBaseName(current != null ? current.getName() : picked.getName()),
                label);
        replayCurrentChannel(act);
        refresh(act);
        focusChipForLabel(act, label);
        scheduleHide(act);
    }

    /**
     * The index is read, the field set to -1, then that same index is replayed, so
     * playChannelAtSpinnerIndex is called while the stored index differs from the requested one;
     * any reflection failure is swallowed and nothing is replayed.
     */
    private static void replayCurrentChannel(Activity act) {
        try {
            Field fi = act.getClass().getDeclaredField("currentSpinnerIndex");
            fi.setAccessible(true);
            int idx = fi.getInt(act);
            fi.setInt(act, -1);
            act.getClass().getMethod("playChannelAtSpinnerIndex", int.class).invoke(act, idx);
        } catch (Throwable ignored) {}
    }

    /**
     * Re-reads the current stream on every call; the channel name is left unchanged without one,
     * and the clock is formatted as HH:mm once per refresh, not ticking while the bar is shown.
     */
    private static void refresh(Activity act) {
        View root = act.findViewById(ID_OSD_ROOT);
        if (root == null) return;
        LiveStream current = currentStream(act);
        TextView channelName = act.findViewById(ID_OSD_CHANNEL_NAME);
        if (channelName != null && current != null) {
            channelName.setText(LiveChannelQualityHelper.displayName(current));
        }
        TextView clock = act.findViewById(ID_OSD_CLOCK);
        if (clock != null) {
            clock.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        }
        setupQualityRow(act, current, root);
    }

    /**
     * With zero or one variant the row is hidden and the cached list cleared, which also turns
     * chip clicks into no-ops. Otherwise each chip shows only if some variant carries its label,
     * e.g. variants labelled HD and FHD show those two chips and hide SD, UHD and ALT.
     */
    private static void setupQualityRow(Activity act, LiveStream current, View root) {
        View row = act.findViewById(ID_OSD_QUALITY_ROW);
        if (row == null) return;
        List<LiveStream> variants = LiveChannelQualityHelper.findVariants(allStreams(), current);
        if (variants == null || variants.size() <= 1) {
            row.setVisibility(View.GONE);
            root.setTag(ID_OSD_VARIANT, null);
            return;
        }
        root.setTag(ID_OSD_VARIANT, variants);
        row.setVisibility(View.VISIBLE);
        String activeLabel = activeQualityLabel(act, current);
        for (int i = 0; i < QUALITY_IDS.length; i++) {
            TextView chip = act.findViewById(id(act, QUALITY_IDS[i]));
            if (chip == null) continue;
            if (LiveChannelQualityHelper.streamForQualityLabel(variants, QUALITY_LABELS[i]) == null) {
                chip.setVisibility(View.GONE);
                continue;
            }
            chip.setVisibility(View.VISIBLE);
            applyChipStyle(chip, QUALITY_LABELS[i], activeLabel);
        }
        focusChipForLabel(act, activeLabel);
        PlayerOsdKit.wireQualityChipRow(act, row);
    }

    /**
     * A saved preference wins over the label derived from the stream name; with no stream the
     * result is empty, so no chip is marked or focused.
     */
    private static String activeQualityLabel(Activity act, LiveStream current) {
        if (current == null) return "";
        String saved = LiveChannelQualityHelper.loadQualityPreference(act,
                LiveChannelQualityHelper.normalizeBaseName(current.getName()));
        if (saved != null && saved.length() > 0) return saved;
        return LiveChannelQualityHelper.qualityLabel(current.getName());
    }

    /**
     * Case-insensitive, so label "HD" with active "hd" is selected and shown as "HD ✓".
     */
    private static void applyChipStyle(TextView chip, String label, String activeLabel) {
        boolean active = label.equalsIgnoreCase(activeLabel);
        chip.setSelected(active);
        chip.setText(active ? label + " ✓" : label);
    }

    /**
     * Stops at the first matching label; a hidden chip is not focused, and an empty or null label
     * does nothing.
     */
    private static void focusChipForLabel(Activity act, String label) {
        if (label == null || label.length() == 0) return;
        for (int i = 0; i < QUALITY_LABELS.length; i++) {
            if (!QUALITY_LABELS[i].equalsIgnoreCase(label)) continue;
            TextView chip = act.findViewById(id(act, QUALITY_IDS[i]));
            if (chip != null && chip.getVisibility() == View.VISIBLE) {
                PlayerOsdKit.focusQualityChip(act, chip);
            }
            return;
        }
    }

    private static void focusCurrentChip(Activity act, LiveStream current) {
        focusChipForLabel(act, activeQualityLabel(act, current));
    }

    /**
     * Repeats canUseOsd so a game outside its playback window, or a channel with one variant,
     * never opens the bar; the bar must already be attached. The data is refreshed before the bar
     * becomes visible.
     */
    public static void show(Activity act) {
        if (!canUseOsd(act)) return;
        View root = act.findViewById(ID_OSD_ROOT);
        if (root == null) return;
        refresh(act);
        root.setVisibility(View.VISIBLE);
        TvVisualKit.applyToOsdBar(act, root);
        PlayerOsdKit.wireQualityChipRow(act);
        focusCurrentChip(act, currentStream(act));
        scheduleHide(act);
    }

    /**
     * Cancels the pending timer first so an old runnable cannot fire later; a null activity only
     * cancels.
     */
    public static void hide(Activity act) {
        cancelHide();
        View view = act != null ? act.findViewById(ID_OSD_ROOT) : null;
        if (view != null) view.setVisibility(View.GONE);
    }

    public static boolean isVisible(Activity act) {
        View view = act != null ? act.findViewById(ID_OSD_ROOT) : null;
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * The runnable keeps a reference to the activity until it runs or is cancelled.
     */
    private static void scheduleHide(final Activity act) {
        cancelHide();
        sHideRunnable = new Runnable() {
            @Override
            public void run() {
                hide(act);
            }
        };
        MAIN.postDelayed(sHideRunnable, HIDE_MS);
    }

    private static void cancelHide() {
        if (sHideRunnable != null) {
            MAIN.removeCallbacks(sHideRunnable);
            sHideRunnable = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<LiveStream> allStreams() {
        return DataHolder.INSTANCE.getLiveStreams();
    }

    /**
     * Returns null when the fields are missing, channels is not a List, the index is out of range,
     * or the element is not a LiveStream, because the cast throws inside the catch-all.
     */
    @SuppressWarnings("unchecked")
    private static LiveStream currentStream(Activity act) {
        try {
            Field fChannels = act.getClass().getDeclaredField("channels");
            fChannels.setAccessible(true);
            Object channels = fChannels.get(act);
            if (!(channels instanceof List)) return null;
            List<Object> list = (List<Object>) channels;
            int idx = currentSpinnerIndex(act);
            return idx >= 0 && idx < list.size() ? (LiveStream) list.get(idx) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Falls back to 0 when the field cannot be read, so currentStream then returns the first
     * channel.
     */
    private static int currentSpinnerIndex(Activity act) {
        try {
            Field fi = act.getClass().getDeclaredField("currentSpinnerIndex");
            fi.setAccessible(true);
            return fi.getInt(act);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Null when the field is missing or holds anything other than a JSONObject, which makes
     * canUseOsd refuse.
     */
    private static JSONObject readGame(Activity act) {
        try {
            Field fGame = act.getClass().getDeclaredField("gameMatch");
            fGame.setAccessible(true);
            Object match = fGame.get(act);
            return match instanceof JSONObject ? (JSONObject) match : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static int id(View root, String resName) {
        return id(root.getContext(), resName);
    }

    private static int id(Activity act, String resName) {
        return id((Context) act, resName);
    }

    /**
     * Looks the name up among id resources of the app's own package.
     */
    private static int id(Context ctx, String resName) {
        return ctx.getResources().getIdentifier(resName, "id", ctx.getPackageName());
    }

    /**
     * Names not found in the bar are skipped without error.
     */
    private static void setGone(View root, String resName) {
        View v = root.findViewById(id(root, resName));
        if (v != null) v.setVisibility(View.GONE);
    }

}
