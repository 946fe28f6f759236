/*
 * Drives the player's on-screen display through static helpers that take the activity and keep
 * their shared state as tags on the OSD root view: the hide runnable, the progress runnable, the
 * current variant list and the stored programme start/stop pair. attach must run first, because it
 * wires the click listeners and stores the two runnables that the schedule and cancel methods look
 * up. show fills the panel and starts two timers on the activity's OSD handler, a 30 s progress
 * tick and a 5 s auto-hide; hide removes both. On a channel change, onChannelPlayed refreshes the
 * channel info and quality row and requests EPG data, which comes back through applyEpg.
 */
package com.belbenix.unitvpro;

import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.text.Charsets;

/**
 * OSD do player: auto-hide ~5s; EPG local via callback.
 */
public final class TvPlayerOsdController {
    /**
     * Auto-hide delay. scheduleHide posts the stored hide runnable with it after show, after a
     * favorite click and after a channel change while visible.
     */
    private static final long OSD_HIDE_MS = 5000L;

    private TvPlayerOsdController() {
    }

    /**
     * A null response or an empty listing list shows the no-schedule state. Otherwise binding is
     * handed to the activity, and the bar is then recomputed from whatever start/stop pair is
     * stored on the root tag.
     */
    static void applyEpg(@NonNull TvPlayerActivity activity, @Nullable ShortEpgResponse response, int expectedEpgId) {
        if (activity == null) return;
        if (response == null) {
            setOsdEpgUnavailable(activity);
            return;
        }
        List<EpgListing> listings = response.getEpgListings();
        if (listings == null || listings.isEmpty()) {
            setOsdEpgUnavailable(activity);
            return;
        }
        TvPlayerActivity.bindOsdFromEpg(activity, response);
        refreshProgressFromStored(activity);
    }

    /**
     * Only visible chips are styled; hidden chips belong to labels with no variant. The text is
     * rebuilt from the id on every call, so check marks never pile up. With selected "HD", the HD
     * chip reads "HD ✓" and is selected, and the SD chip reads "SD".
     */
    private static void applyQualityChipStyle(@Nullable TextView chip, @NonNull String qualityId, @NonNull String selected) {
        if (chip == null || chip.getVisibility() != View.VISIBLE) return;
        boolean isSelected = selected.equals(qualityId);
        chip.setSelected(isSelected);
        StringBuilder t = new StringBuilder(qualityId);
        if (isSelected) {
            t.append(" ✓");
        }
        chip.setText(t.toString());
    }

    /**
     * Without the OSD root nothing is wired. The method ends by calling hide, so the OSD starts
     * hidden with no callbacks pending.
     */
    public static void attach(@NonNull TvPlayerActivity a) {
        View root = a.findViewById(R.id.tv_osd_root);
        if (root == null) return;

        // Each chip is given a fixed label. bindQualityChip and highlightQuality map the same five
        // labels back to these views.
        TextView qSd = a.findViewById(R.id.tv_osd_q_sd);
        qSd.setOnClickListener(new OsdQualityClick(a, "SD"));
        TextView qHd = a.findViewById(R.id.tv_osd_q_hd);
        qHd.setOnClickListener(new OsdQualityClick(a, "HD"));
        TextView qFhd = a.findViewById(R.id.tv_osd_q_fhd);
        qFhd.setOnClickListener(new OsdQualityClick(a, "FHD"));
        TextView qUhd = a.findViewById(R.id.tv_osd_q_uhd);
        qUhd.setOnClickListener(new OsdQualityClick(a, "UHD"));
        TextView qAlt = a.findViewById(R.id.tv_osd_q_alt);
        qAlt.setOnClickListener(new OsdQualityClick(a, "ALT"));

        // The favorite and menu buttons may be absent from the layout, hence the null checks.
        View fav = a.findViewById(R.id.tv_osd_btn_fav);
        if (fav != null) {
            fav.setOnClickListener(new OsdFavClick(a));
        }

        View menu = a.findViewById(R.id.tv_osd_btn_menu);
        if (menu != null) {
            menu.setOnClickListener(new OsdMenuClick(a));
        }

        // A single instance of each runnable is stored per attach. Handler.removeCallbacks matches
        // by instance, so cancelling only works on the exact object that was posted.
        Runnable hideR = new OsdHideRunnable(a);
        root.setTag(R.id.tv_osd_hide_tag, hideR);

        Runnable progressR = new OsdProgressRefreshRunnable(a);
        root.setTag(R.id.tv_osd_progress_tag, progressR);

        hide(a);
    }

    /**
     * Writes "Próximo: HH:mm  title" for listings[index], or "Próximo: title" when the start is
     * missing. An index at or past the end leaves the line as it was.
     */
    static void bindNextListing(TvPlayerActivity a, List<EpgListing> listings, int index) {
        if (index >= listings.size()) return;
        EpgListing l = listings.get(index);
        String title = decodeEpgTitle(l.getTitle());
        StringBuilder info = new StringBuilder();
        info.append("Próximo: ");
        Long start = l.getStartTimestamp();
        if (start != null) {
            info.append(formatEpoch(start)).append("  ");
        }
        info.append(title);
        ((TextView) a.findViewById(R.id.tv_osd_next_line)).setText(info.toString());
    }

    /**
     * Sets the title and the start and end times. The pair is stored, and the bar set, only when
     * both timestamps exist.
     */
    static void bindNowListing(TvPlayerActivity a, EpgListing l) {
        String title = decodeEpgTitle(l.getTitle());
        ((TextView) a.findViewById(R.id.tv_osd_now_title)).setText("Atual: " + title);
        Long st = l.getStartTimestamp();
        Long en = l.getStopTimestamp();
        if (st != null) {
            ((TextView) a.findViewById(R.id.tv_osd_now_time)).setText(formatEpoch(st));
        }
        if (en != null) {
            ((TextView) a.findViewById(R.id.tv_osd_now_end)).setText(formatEpoch(en));
        }
        if (st != null && en != null) {
            // EPG timestamps are epoch seconds, so the clock is converted to seconds before the
            // subtraction.
            long now = System.currentTimeMillis() / 1000L;
            storeEpgTimes(a, new long[]{st, en});
            long dur = en - st;
            if (dur > 0) {
                ProgressBar pb = a.findViewById(R.id.tv_osd_progress);
                pb.setMax(1000);
                // Elapsed fraction scaled to 0..1000. With start 1000, stop 4600 and now 1900,
                // this gives 900 / 3600 * 1000 = 250. A time before the start or after the stop
                // gives a value outside that range.
                int p = (int) (((float) (now - st) / dur) * 1000f);
                pb.setProgress(p);
            }
        }
    }

    /**
     * The chip for qid is shown only when the variant list has a stream for that label. Any label
     * other than the first four maps to the ALT chip.
     */
    private static void bindQualityChip(@NonNull TvPlayerActivity a, @NonNull String qid, @NonNull List<LiveStream> variants) {
        LiveStream twin = LiveChannelQualityHelper.streamForQualityLabel(variants, qid);
        int resId;
        if (qid.equals("SD")) resId = R.id.tv_osd_q_sd;
        else if (qid.equals("HD")) resId = R.id.tv_osd_q_hd;
        else if (qid.equals("FHD")) resId = R.id.tv_osd_q_fhd;
        else if (qid.equals("UHD")) resId = R.id.tv_osd_q_uhd;
        else resId = R.id.tv_osd_q_alt;
        TextView b = a.findViewById(resId);
        if (twin == null) {
            b.setVisibility(View.GONE);
        } else {
            b.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The instanceof check makes this a no-op before attach has stored the runnable.
     */
    private static void cancelHide(@NonNull TvPlayerActivity a) {
        View root = a.findViewById(R.id.tv_osd_root);
        if (root == null) return;
        Object tag = root.getTag(R.id.tv_osd_hide_tag);
        if (tag instanceof Runnable) {
            a.getOsdHandler().removeCallbacks((Runnable) tag);
        }
    }

    private static void cancelProgressRefresh(@NonNull TvPlayerActivity a) {
        View root = a.findViewById(R.id.tv_osd_root);
        if (root == null) return;
        Object tag = root.getTag(R.id.tv_osd_progress_tag);
        if (tag instanceof Runnable) {
            a.getOsdHandler().removeCallbacks((Runnable) tag);
        }
    }

    /**
     * Titles are read as Base64-encoded UTF-8. If decoding throws, the raw text is shown
     * unchanged. Null or empty input gives "".
     */
    @NonNull
    private static String decodeEpgTitle(String raw) {
        if (raw == null || raw.length() == 0) return "";
        try {
            byte[] bytes = Base64.decode(raw, Base64.DEFAULT);
            return new String(bytes, Charsets.UTF_8);
        } catch (Exception e) {
            return raw;
        }
    }

    /**
     * The request is keyed by the channel's resolved EPG id, the same value OsdEpgCallback
     * compares against the playing channel.
     */
    private static void fetchEpg(@NonNull TvPlayerActivity a, @NonNull LiveStream ch) {
        int epgStreamId = ch.resolveEpgStreamId();
        EpgLocalFacade.serveTvPlayerOsdEpg(a, epgStreamId);
    }

    /**
     * Returns the first listing whose [start, stop) range contains the current epoch second,
     * skipping entries that lack either time. For now=1500 with [1000,1200) and [1200,1800), it
     * returns 1. When nothing matches, including an empty list, it returns 0, so callers must
     * check the size themselves.
     */
    static int findOnAirIndex(@NonNull List<EpgListing> listings) {
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < listings.size(); i++) {
            EpgListing l = listings.get(i);
            Long st = l.getStartTimestamp();
            Long en = l.getStopTimestamp();
            if (st == null || en == null) continue;
            if (st <= now && now < en) return i;
        }
        return 0; // fallback: primeiro item
    }

    /**
     * Converts seconds to milliseconds for Date and formats as 24-hour HH:mm in the default locale
     * and time zone.
     */
    private static String formatEpoch(long epochSeconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(new Date(epochSeconds * 1000L));
    }

    /**
     * @return true se BACK foi consumido (OSD escondido)
     */
    public static boolean handleBack(@NonNull TvPlayerActivity a) {
        if (isVisible(a)) {
            hide(a);
            return true;
        }
        return false;
    }

    /**
     * Removing both pending runnables also stops the progress loop, not just the auto-hide.
     */
    public static void hide(@NonNull TvPlayerActivity a) {
        View root = a.findViewById(R.id.tv_osd_root);
        if (root == null) return;
        root.setVisibility(View.GONE);
        cancelHide(a);
        cancelProgressRefresh(a);
    }

    /**
     * Styles all five chips against one selected label.
     */
    private static void highlightQuality(@NonNull TvPlayerActivity a, @NonNull String qualityId) {
        applyQualityChipStyle((TextView) a.findViewById(R.id.tv_osd_q_sd), "SD", qualityId);
        applyQualityChipStyle((TextView) a.findViewById(R.id.tv_osd_q_hd), "HD", qualityId);
        applyQualityChipStyle((TextView) a.findViewById(R.id.tv_osd_q_fhd), "FHD", qualityId);
        applyQualityChipStyle((TextView) a.findViewById(R.id.tv_osd_q_uhd), "UHD", qualityId);
        applyQualityChipStyle((TextView) a.findViewById(R.id.tv_osd_q_alt), "ALT", qualityId);
    }

    /**
     * Returns false when the layout has no OSD root, so every visibility-gated path stays
     * inactive.
     */
    public static boolean isVisible(@NonNull TvPlayerActivity a) {
        View root = a.findViewById(R.id.tv_osd_root);
        return root != null && root.getVisibility() == View.VISIBLE;
    }

    /**
     * The loading text is set before the fetch, so it stays until applyEpg replaces it. This
     * method does not make the OSD visible; when it is already visible, the 5 s countdown is
     * restarted.
     */
    public static void onChannelPlayed(@NonNull TvPlayerActivity a, @NonNull LiveStream ch) {
        updateChannelUi(a, ch);
        setupQualityRow(a, ch);
        refreshFavButton(a);
        setOsdEpgLoading(a);
        fetchEpg(a, ch);
        if (isVisible(a)) {
            scheduleHide(a);
        }
    }

    public static void onOverlayShown(@NonNull TvPlayerActivity a) {
        hide(a);
    }

    /**
     * Reads the variant list that setupQualityRow stored. It does nothing when that tag is null
     * (one or no variants) or when no stream matches the label. Otherwise it plays the pick, saves
     * the label as the preference under the normalized base name, and shows the OSD again.
     */
    static void onQualitySelected(@NonNull TvPlayerActivity a, @NonNull String qualityId) {
        View root = a.findViewById(R.id.tv_osd_root);
        if (root == null) return;
        @SuppressWarnings("unchecked")
        List<LiveStream> variants = (List<LiveStream>) root.getTag(R.id.tv_osd_variant_tag);
        if (variants == null) return;
        LiveStream pick = LiveChannelQualityHelper.streamForQualityLabel(variants, qualityId);
        if (pick == null) return;
        a.playChannelFromOsd(pick);
        String base = LiveChannelQualityHelper.normalizeBaseName(pick.getName());
        LiveChannelQualityHelper.saveQualityPreference(a, base, qualityId);
        show(a);
    }

    /**
     * Wall-clock HH:mm, refreshed on show, on each progress tick and on each channel update.
     */
    public static void refreshClock(@NonNull TvPlayerActivity a) {
        TextView clock = a.findViewById(R.id.tv_osd_clock);
        if (clock == null) return;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        clock.setText(sdf.format(new Date()));
    }

    /**
     * Picks the icon from the favorite state of the current stream id. Nothing changes when the
     * button or the current stream is missing.
     */
    public static void refreshFavButton(@NonNull TvPlayerActivity a) {
        ImageButton fav = a.findViewById(R.id.tv_osd_btn_fav);
        if (fav == null) return;
        LiveStream ch = a.getCurrentLiveStream();
        if (ch == null) return;
        boolean isFav = FavoriteManager.INSTANCE.isFavorite(a, ch.getStreamId());
        fav.setImageResource(isFav ? android.R.drawable.ic_menu_more
                : android.R.drawable.ic_menu_my_calendar);
    }

    /**
     * Called by show, so every time the OSD opens, the EPG is fetched again for the stream playing
     * at that moment.
     */
    private static void refreshOsdEpg(@NonNull TvPlayerActivity a) {
        LiveStream ch = a.getCurrentLiveStream();
        if (ch == null) return;
        setOsdEpgLoading(a);
        fetchEpg(a, ch);
    }

    /**
     * Uses the same 0..1000 formula as bindNowListing, applied to the stored pair. It does nothing
     * before any pair is stored or when stop ≤ start.
     */
    public static void refreshProgressFromStored(@NonNull TvPlayerActivity a) {
        View root = a.findViewById(R.id.tv_osd_root);
        if (root == null) return;
        Object tag = root.getTag(R.id.tv_osd_epg_times_tag);
        if (!(tag instanceof long[])) return;
        long[] times = (long[]) tag;
        long st = times[0];
        long dur = times[1] - st;
        if (dur <= 0) return;
        long now = System.currentTimeMillis() / 1000L;
        int p = (int) (((float) (now - st) / dur) * 1000f);
        ProgressBar pb = a.findViewById(R.id.tv_osd_progress);
        if (pb != null) {
            pb.setMax(1000);
            pb.setProgress(p);
        }
    }

    /**
     * Cancelling first means repeated calls restart the 5 s countdown instead of stacking several
     * posts.
     */
    public static void scheduleHide(@NonNull TvPlayerActivity a) {
        cancelHide(a);
        View root = a.findViewById(R.id.tv_osd_root);
        if (root == null) return;
        Runnable r = (Runnable) root.getTag(R.id.tv_osd_hide_tag);
        if (r == null) return;
        a.getOsdHandler().postDelayed(r, OSD_HIDE_MS);
    }

    /**
     * Same cancel-then-post pattern with a 30 s delay. Because OsdProgressRefreshRunnable calls
     * this after each tick, the ticks form a loop.
     */
    public static void scheduleProgressRefresh(@NonNull TvPlayerActivity a) {
        cancelProgressRefresh(a);
        View root = a.findViewById(R.id.tv_osd_root);
        if (root == null) return;
        Runnable r = (Runnable) root.getTag(R.id.tv_osd_progress_tag);
        if (r == null) return;
        a.getOsdHandler().postDelayed(r, 30_000L);
    }

    private static void setOsdEpgLoading(@NonNull TvPlayerActivity a) {
        TextView nowTitle = a.findViewById(R.id.tv_osd_now_title);
        if (nowTitle != null) {
            nowTitle.setText("Carregando programa…");
        }
    }

    /**
     * Clears the time fields and the next line along with the title, so a previous channel's
     * schedule does not linger next to "Sem programação".
     */
    private static void setOsdEpgUnavailable(@Nullable TvPlayerActivity a) {
        if (a == null) return;
        TextView nowTitle = a.findViewById(R.id.tv_osd_now_title);
        if (nowTitle != null) {
            nowTitle.setText("Sem programação");
        }
        TextView nowTime = a.findViewById(R.id.tv_osd_now_time);
        if (nowTime != null) {
            nowTime.setText("");
        }
        TextView nowEnd = a.findViewById(R.id.tv_osd_now_end);
        if (nowEnd != null) {
            nowEnd.setText("");
        }
        TextView nxt = a.findViewById(R.id.tv_osd_next_line);
        if (nxt != null) {
            nxt.setText("");
        }
    }

    /**
     * With at most one variant, the row is hidden and the tag cleared, which makes
     * onQualitySelected a no-op. Otherwise the variants are stored, the chips with a matching
     * stream are shown, and the label derived from the current name is highlighted.
     */
    private static void setupQualityRow(@NonNull TvPlayerActivity a, @NonNull LiveStream cur) {
        View row = a.findViewById(R.id.tv_osd_quality_row);
        if (row == null) return;
        View root = a.findViewById(R.id.tv_osd_root);
        if (root == null) {
            row.setVisibility(View.GONE);
            return;
        }
        List<LiveStream> variants = LiveChannelQualityHelper.findVariants(a.getOsdAllChannels(), cur);
        if (variants.size() <= 1) {
            row.setVisibility(View.GONE);
            root.setTag(R.id.tv_osd_variant_tag, null);
            return;
        }
        row.setVisibility(View.VISIBLE);
        root.setTag(R.id.tv_osd_variant_tag, variants);
        bindQualityChip(a, "SD", variants);
        bindQualityChip(a, "HD", variants);
        bindQualityChip(a, "FHD", variants);
        bindQualityChip(a, "UHD", variants);
        bindQualityChip(a, "ALT", variants);
        String curQuality = LiveChannelQualityHelper.qualityLabel(cur.getName());
        highlightQuality(a, curQuality);
    }

    /**
     * The unavailable-channel overlay takes precedence: after syncing it, show returns early if it
     * is visible. Otherwise it refreshes the contents, restarts the 30 s progress loop and
     * restarts the 5 s hide timer.
     */
    public static void show(@NonNull TvPlayerActivity a) {
        LiveChannelUnavailableHelper.syncOverlayWithPlayerIfReady(a);
        if (LiveChannelUnavailableHelper.isOverlayVisible()) {
            return;
        }
        View root = a.findViewById(R.id.tv_osd_root);
        if (root == null) return;
        root.setVisibility(View.VISIBLE);
        refreshClock(a);
        refreshOsdEpg(a);
        refreshFavButton(a);
        refreshProgressFromStored(a);
        scheduleProgressRefresh(a);
        scheduleHide(a);
    }

    /**
     * Expects {start, stop} in epoch seconds. A null argument is ignored, so the previous pair
     * stays in place.
     */
    public static void storeEpgTimes(@NonNull TvPlayerActivity a, @Nullable long[] times) {
        if (times == null) return;
        View root = a.findViewById(R.id.tv_osd_root);
        if (root == null) return;
        root.setTag(R.id.tv_osd_epg_times_tag, times);
    }

    /**
     * @return true se OSD agora visível após toggle
     */
    public static boolean toggle(@NonNull TvPlayerActivity a) {
        if (isVisible(a)) {
            hide(a);
            return false;
        }
        LiveChannelUnavailableHelper.syncOverlayWithPlayerIfReady(a);
        if (LiveChannelUnavailableHelper.isOverlayVisible()) {
            return false;
        }
        show(a);
        return true;
    }

    /**
     * The channel number is the 1-based position of the first stream with the same id in the
     * channel list; index 4 shows "5". It stays empty when the list is null or the id is absent.
     */
    private static void updateChannelUi(@NonNull TvPlayerActivity a, @Nullable LiveStream ch) {
        if (ch == null) return;
        TextMarqueeHelper.showAlways((TextView) a.findViewById(R.id.tv_osd_channel_name), LiveChannelQualityHelper.displayName(ch));
        TextView num = a.findViewById(R.id.tv_osd_channel_num);
        List<LiveStream> all = a.getOsdAllChannels();
        String numStr = "";
        if (all != null) {
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).getStreamId() == ch.getStreamId()) {
                    numStr = String.valueOf(i + 1); // números começam em 1 para o usuário
                    break;
                }
            }
        }
        num.setText(numStr);
        ImageView logo = a.findViewById(R.id.tv_osd_logo);
        ((RequestBuilder) Glide.with(a).load(ch.getStreamIcon()).placeholder(android.R.drawable.ic_menu_report_image)).into(logo);
        refreshClock(a);
    }
}
