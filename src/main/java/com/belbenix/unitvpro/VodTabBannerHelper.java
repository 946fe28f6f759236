/*
 * Fills the two side poster cards on the movies tab and the two on the series tab from a panel
 * highlight list, then keeps swapping each card's item on a main-thread Handler with a
 * fade-out/fade-in transition. Each apply call may debounce or defer itself, then builds the list
 * and binds the first two items at once. It then starts two self-reposting runnables per tab: the
 * left card's first swap waits the rotate interval, and the right card's waits a fixed offset. A
 * per-tab generation counter, bumped on every stop and start, turns stale runnables and pending
 * animated binds into no-ops. Each bind finds views by resource name, picks a poster URL from the
 * panel slot or the stream icon, loads it, sets the badges and rewires the card's click.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Laterais de Filmes e Séries: duas capas do painel, com rotacao em fade.
 */
public final class VodTabBannerHelper {

    private static final String TAG = "UniTVSidePoster";
    /**
     * Shared main-looper Handler that carries every deferral, retry and rotation post, so those
     * callbacks touch views on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Delay before the right card's first swap, while the left card's first swap waits
     * sidePosterRotateMs. If that interval were 10000 ms, the left card would change at 10 s, 20 s
     * and so on, and the right card at 5 s, 15 s and so on, so the two never fade together.
     */
    private static final long ROTATE_OFFSET_MS = 5000L;
    private static final int MAX_ITEMS_DEFAULT = 16;
    private static final long ROTATE_MS_DEFAULT = 10000L;
    // Cross-fade duration (in).
    private static final long TRANSITION_IN_MS = 760L;
    // Cross-fade duration (out).
    private static final long TRANSITION_OUT_MS = 520L;

    /**
     * Window in which a repeated apply call is treated as already done, as long as a rotation is
     * running for that tab.
     */
    private static final long APPLY_DEBOUNCE_MS = 2500L;

    /**
     * The A runners drive the left cards and the B runners the right cards. They are kept so stop
     * can remove them from the Handler. They are non-null only while a rotation over at least two
     * items is running.
     */
    private static Runnable movieRunnerA;
    private static Runnable movieRunnerB;
    private static Runnable seriesRunnerA;
    private static Runnable seriesRunnerB;
    /**
     * Each runnable and each pending bind captures the counter value when it is created and does
     * nothing if the counter has moved since. This covers work that removeCallbacks cannot reach,
     * such as a bind waiting in an animation end action.
     */
    private static int movieGeneration;
    private static int seriesGeneration;

    /**
     * Uptime in milliseconds of the last apply call that got past the debounce check, one per tab.
     */
    private static long sLastMoviesApplyMs;

    private static long sLastSeriesApplyMs;

    private VodTabBannerHelper() {
    }

    /**
     * Stops both tabs' rotations and invalidates their pending binds. A later apply call will
     * start them again.
     */
    public static synchronized void stopAll() {
        stopMoviesInternal();
        stopSeriesInternal();
    }

    /**
     * Returns true when posters were bound, or when a recent call already has a rotation running.
     * It returns false for a null activity, a deferral, or an empty list.
     */
    public static synchronized boolean applyMoviesSidePosters(@Nullable final MainActivity activity) {
        if (activity == null) {
            return false;
        }
        // While heavy UI work should be deferred, the call reposts itself every 1200 ms with no
        // limit, until the helper allows it.
        if (LivePlaybackLowRamHelper.shouldDeferHeavyUiWork(activity)) {
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyMoviesSidePosters(activity);
                }
            }, 1200L);
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // The debounce needs movieRunnerA to be set. With a one-item list no runner exists, so
        // every call within the window still rebinds.
        if (now - sLastMoviesApplyMs < APPLY_DEBOUNCE_MS && movieRunnerA != null) {
            return true;
        }
        // The timestamp is recorded before the list is built. If the list comes back empty,
        // stopMoviesInternal clears runnerA, so the retry is not debounced away.
        sLastMoviesApplyMs = now;
        final int popMax = LowRamDeviceHelper.sidePosterMaxItems(activity);
        final List<VodStream> movies = PanelHighlightsHelper.buildVodBannerList(activity, "movie", popMax, false);
        if (movies.isEmpty()) {
            stopMoviesInternal();
            Log.w(TAG, "filmes: lista painel vazia");
            // An empty list stops any old rotation, so the cards are no longer swapped, and
            // schedules another attempt.
            scheduleSidePosterRetry(activity, true);
            return false;
        }
        Log.d(TAG, "filmes: " + movies.size() + " itens do painel");
        // Slot numbers are read by list index through slotAt. A missing or short array gives -1,
        // which falls back to the stream icon and hides the badges.
        final int[] slots = PanelHighlightsHelper.getLastBannerPanelSlots();
        final int count = movies.size();
        // Mutable pair shared with the rotation runnables: element 0 is the left card's list index
        // and element 1 the right card's. With a single item both are 0, and only the left card is
        // bound.
        final int[] indices = {0, count > 1 ? 1 : 0};
        bindMovieAt(activity, movies, slots, indices[0], true, false);
        if (count > 1) {
            bindMovieAt(activity, movies, slots, indices[1], false, false);
        }
        // Binds above run synchronously with no animation, so they use the generation value from
        // before startMoviesRotation bumps it.
        startMoviesRotation(activity, movies, slots, indices);
        return true;
    }

    /**
     * Same flow as applyMoviesSidePosters, using the series side list builder and the series
     * runners, counter and retry.
     */
    public static synchronized boolean applySeriesSidePosters(@Nullable final MainActivity activity) {
        if (activity == null) {
            return false;
        }
        if (LivePlaybackLowRamHelper.shouldDeferHeavyUiWork(activity)) {
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applySeriesSidePosters(activity);
                }
            }, 1200L);
            return false;
        }
        long now = SystemClock.uptimeMillis();
        if (now - sLastSeriesApplyMs < APPLY_DEBOUNCE_MS && seriesRunnerA != null) {
            return true;
        }
        sLastSeriesApplyMs = now;
        final int popMax = LowRamDeviceHelper.sidePosterMaxItems(activity);
        final List<VodStream> series = PanelHighlightsHelper.buildSeriesSideVodList(activity, popMax, false);
        if (series.isEmpty()) {
            stopSeriesInternal();
            Log.w(TAG, "series: lista painel vazia");
            scheduleSidePosterRetry(activity, false);
            return false;
        }
        Log.d(TAG, "series: " + series.size() + " itens do painel");
        final int[] slots = PanelHighlightsHelper.getLastBannerPanelSlots();
        final int count = series.size();
        final int[] indices = {0, count > 1 ? 1 : 0};
        bindSeriesAt(activity, series, slots, indices[0], true, false);
        if (count > 1) {
            bindSeriesAt(activity, series, slots, indices[1], false, false);
        }
        startSeriesRotation(activity, series, slots, indices);
        return true;
    }

    /**
     * Stops any earlier rotation first, so at most one A/B pair exists per tab. Lists of zero or
     * one item leave both runners null and nothing rotates.
     */
    private static void startMoviesRotation(
            @NonNull final MainActivity activity,
            @NonNull final List<VodStream> movies,
            @Nullable final int[] slots,
            @NonNull final int[] indices
    ) {
        stopMoviesInternal();
        if (movies.size() <= 1) {
            return;
        }
        // stopMoviesInternal has already incremented the counter. This second increment gives the
        // new pair a value no earlier runnable or bind holds.
        final int generation = ++movieGeneration;
        movieRunnerA = new Runnable() {
            @Override
            public void run() {
                if (generation != movieGeneration) {
                    return;
                }
                final int other = indices[1];
                // Advances the left index while avoiding the right card's current index. With 5
                // items and indices {0,1}, nextIndex(0,5,1) first gives 1, which equals the
                // excluded index, so it moves on to 2.
                indices[0] = nextIndex(indices[0], movies.size(), other);
                bindMovieAt(activity, movies, slots, indices[0], true, true);
                // The interval is read again on every tick, so a changed sidePosterRotateMs takes
                // effect from the next swap.
                MAIN.postDelayed(this, LowRamDeviceHelper.sidePosterRotateMs(activity));
            }
        };
        movieRunnerB = new Runnable() {
            @Override
            public void run() {
                if (generation != movieGeneration) {
                    return;
                }
                final int other = indices[0];
                // Mirror of runner A for the right card, avoiding the left card's index that
                // runner A may just have changed.
                indices[1] = nextIndex(indices[1], movies.size(), other);
                bindMovieAt(activity, movies, slots, indices[1], false, true);
                MAIN.postDelayed(this, LowRamDeviceHelper.sidePosterRotateMs(activity));
            }
        };
        MAIN.postDelayed(movieRunnerA, LowRamDeviceHelper.sidePosterRotateMs(activity));
        MAIN.postDelayed(movieRunnerB, ROTATE_OFFSET_MS);
    }

    private static void startSeriesRotation(
            @NonNull final MainActivity activity,
            @NonNull final List<VodStream> series,
            @Nullable final int[] slots,
            @NonNull final int[] indices
    ) {
        stopSeriesInternal();
        if (series.size() <= 1) {
            return;
        }
        // Same generation scheme as startMoviesRotation, using the series counter and runners.
        final int generation = ++seriesGeneration;
        seriesRunnerA = new Runnable() {
            @Override
            public void run() {
                if (generation != seriesGeneration) {
                    return;
                }
                final int other = indices[1];
                indices[0] = nextIndex(indices[0], series.size(), other);
                bindSeriesAt(activity, series, slots, indices[0], true, true);
                MAIN.postDelayed(this, LowRamDeviceHelper.sidePosterRotateMs(activity));
            }
        };
        seriesRunnerB = new Runnable() {
            @Override
            public void run() {
                if (generation != seriesGeneration) {
                    return;
                }
                final int other = indices[0];
                indices[1] = nextIndex(indices[1], series.size(), other);
                bindSeriesAt(activity, series, slots, indices[1], false, true);
                MAIN.postDelayed(this, LowRamDeviceHelper.sidePosterRotateMs(activity));
            }
        };
        MAIN.postDelayed(seriesRunnerA, LowRamDeviceHelper.sidePosterRotateMs(activity));
        MAIN.postDelayed(seriesRunnerB, ROTATE_OFFSET_MS);
    }

    /**
     * If the panel cache is absent, starts a blocking sync on a background thread with the
     * application context. Either way, it reruns the matching apply after 1400 ms without waiting
     * for that sync. If the list is still empty, that apply schedules yet another retry, and may
     * start another sync thread. This repeats until the list fills or the activity is finishing.
     */
    private static void scheduleSidePosterRetry(@Nullable final MainActivity activity, final boolean movies) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!PanelHighlightsHelper.hasCache(activity)) {
            final Context app = activity.getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PanelHighlightsHelper.syncForcedBlocking(app);
                }
            }, "panel-side-sync").start();
        }
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may be finishing by the time the delay ends, so it is checked again
                // here and no further posters or retries are scheduled.
                if (activity.isFinishing()) {
                    return;
                }
                if (movies) {
                    applyMoviesSidePosters(activity);
                } else {
                    applySeriesSidePosters(activity);
                }
            }
        }, 1400L);
    }

    /**
     * Bumps the counter before removing callbacks. Runnables already running and binds waiting on
     * a fade-out then see a mismatch and skip their work.
     */
    private static void stopMoviesInternal() {
        movieGeneration++;
        if (movieRunnerA != null) {
            MAIN.removeCallbacks(movieRunnerA);
            movieRunnerA = null;
        }
        if (movieRunnerB != null) {
            MAIN.removeCallbacks(movieRunnerB);
            movieRunnerB = null;
        }
    }

    private static void stopSeriesInternal() {
        seriesGeneration++;
        if (seriesRunnerA != null) {
            MAIN.removeCallbacks(seriesRunnerA);
            seriesRunnerA = null;
        }
        if (seriesRunnerB != null) {
            MAIN.removeCallbacks(seriesRunnerB);
            seriesRunnerB = null;
        }
    }

    /**
     * Steps forward one position with wrap-around and skips the excluded index once when there are
     * more than two items. Example: size 3, current 2, exclude 0 gives 0, then 1. With exactly two
     * items there is no skip, so nextIndex(0,2,1) returns 1.
     */
    private static int nextIndex(int current, int size, int exclude) {
        if (size <= 1) {
            return 0;
        }
        int next = (current + 1) % size;
        if (size > 2 && next == exclude) {
            next = (next + 1) % size;
        }
        return next;
    }

    private static void bindMovieAt(
            @NonNull final MainActivity activity,
            @NonNull final List<VodStream> movies,
            @Nullable final int[] slots,
            final int listIndex,
            final boolean left,
            final boolean animate
    ) {
        // The animated bind runs later, inside the transition's end action. It re-checks the
        // generation captured here, so a stop or restart in between leaves the card untouched.
        final int idx = normalizeIndex(listIndex, movies.size());
        final String prefix = left ? "cinema1" : "cinema2";
        final int gen = movieGeneration;
        final Runnable apply = new Runnable() {
            @Override
            public void run() {
                if (gen != movieGeneration) {
                    return;
                }
                bindMovieCard(activity, movies.get(idx), slotAt(slots, idx), left);
            }
        };
        if (animate) {
            // Transition target uses the same card_cinema1 or card_cinema2 id that wireMovieClick
            // attaches the listener to.
            transitionSideCard(activity, "card_" + prefix, apply);
        } else {
            apply.run();
        }
    }

    private static void bindSeriesAt(
            @NonNull final MainActivity activity,
            @NonNull final List<VodStream> series,
            @Nullable final int[] slots,
            final int listIndex,
            final boolean left,
            final boolean animate
    ) {
        final int idx = normalizeIndex(listIndex, series.size());
        // The left series card uses the _novelas ids and the right uses the other set. The same id
        // is reused for the click listener.
        final String cardId = left ? "card_series_novelas" : "card_series_globoplay";
        final int gen = seriesGeneration;
        final Runnable apply = new Runnable() {
            @Override
            public void run() {
                if (gen != seriesGeneration) {
                    return;
                }
                bindSeriesCard(activity, series.get(idx), slotAt(slots, idx), left);
            }
        };
        if (animate) {
            transitionSideCard(activity, cardId, apply);
        } else {
            apply.run();
        }
    }

    /**
     * With no card view found, the bind runs at once without animation. Otherwise it fades the
     * card out, binds while the card is invisible, then fades it back in.
     */
    private static void transitionSideCard(
            @NonNull final Activity activity,
            @NonNull String cardId,
            @NonNull final Runnable apply
    ) {
        final View card = findView(activity, cardId);
        if (card == null) {
            apply.run();
            return;
        }
        // Cancelling a running ViewPropertyAnimator does not run its withEndAction. If a new swap
        // interrupts a fade-out, the interrupted bind is dropped and only the new one applies.
        card.animate().cancel();
        // Reset any leftover y-axis rotation.
        card.setRotationY(0f);
        // Hardware layer for the length of the animation. It is cleared only when the fade-in ends
        // normally.
        card.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Fade + slow vertical drift: old drifts down 4dp and fades out, new rises from -3dp up
        // to 0 with slight scale recovery.
        card.animate()
                .alpha(0f)
                .scaleX(0.97f).scaleY(0.97f)
                .translationY(dp(card, 4))
                .setDuration(TRANSITION_OUT_MS)
                .setInterpolator(new DecelerateInterpolator(1.8f))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The swap happens at alpha 0, after the fade-out. Position, scale and
                        // alpha are then reset to the fade-in start values, because the old end
                        // state (+4dp, 0.97) differs from the new start (-3dp, 0.98).
                        apply.run();
                        card.setTranslationY(-dp(card, 3));
                        card.setScaleX(0.98f);
                        card.setScaleY(0.98f);
                        card.setAlpha(0f);
                        card.animate()
                                .alpha(1f)
                                .scaleX(1f).scaleY(1f)
                                .translationY(0f)
                                .setDuration(TRANSITION_IN_MS)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        card.setLayerType(View.LAYER_TYPE_NONE, null);
                                    }
                                })
                                .start();
                    }
                })
                .start();
    }

    /**
     * Keeps a list index in range: a negative index becomes 0 rather than wrapping, 7 with size 5
     * becomes 2, and size 0 gives 0. The apply methods stop on empty lists, so binds never reach
     * get(0) on one.
     */
    private static int normalizeIndex(int index, int size) {
        if (size <= 0) {
            return 0;
        }
        if (index < 0) {
            return 0;
        }
        return index % size;
    }

    /**
     * -1 marks the absence of a panel slot. decorateSide then hides the badges and
     * resolveSidePosterUrl uses the stream icon.
     */
    private static int slotAt(@Nullable int[] slots, int listIndex) {
        if (slots == null || listIndex < 0 || listIndex >= slots.length) {
            return -1;
        }
        return slots[listIndex];
    }

    /**
     * View ids come from the prefix: iv_cinema1, tv_cinema1_title and card_cinema1 for the left
     * card. A missing view only skips that part. The click listener is replaced on each bind, so a
     * tap opens the item currently shown.
     */
    private static void bindMovieCard(
            @NonNull MainActivity activity,
            @Nullable VodStream vod,
            int slot,
            boolean left
    ) {
        if (vod == null) {
            return;
        }
        final String prefix = left ? "cinema1" : "cinema2";
        final ImageView img = findIv(activity, "iv_" + prefix);
        final TextView title = findTv(activity, "tv_" + prefix + "_title");
        if (img != null) {
            final String url = resolveSidePosterUrl(activity, slot, vod);
            Log.d(TAG, prefix + " img=" + (url != null ? url : ""));
            loadPoster(activity, img, url);
        }
        if (title != null) {
            final String n = vod.getName();
            title.setText(n != null ? n : "");
        }
        decorateSide(activity, slot, prefix);
        wireMovieClick(activity, vod, "card_" + prefix);
    }

    private static void bindSeriesCard(
            @NonNull MainActivity activity,
            @Nullable VodStream vod,
            int slot,
            boolean left
    ) {
        if (vod == null) {
            return;
        }
        final String keySuffix = left ? "series_novelas" : "series_globoplay";
        final String imgId = left ? "iv_series_novelas" : "iv_series_globoplay";
        final String titleId = left ? "tv_series_novelas_title" : "tv_series_globoplay_title";
        // Badge views use a separate series_side1/series_side2 prefix that differs from the image
        // and title ids.
        final String sidePrefix = left ? "series_side1" : "series_side2";
        final ImageView img = findIv(activity, imgId);
        final TextView title = findTv(activity, titleId);
        if (img != null) {
            final String url = resolveSidePosterUrl(activity, slot, vod);
            Log.d(TAG, sidePrefix + " img=" + (url != null ? url : ""));
            loadPoster(activity, img, url);
        }
        if (title != null) {
            final String n = vod.getName();
            title.setText(n != null ? n : "");
        }
        decorateSide(activity, slot, sidePrefix);
        wireSeriesClick(activity, vod, "card_" + keySuffix);
    }

    /**
     * The meta text is hidden on every bind. Badge type, custom label and age are read for the
     * slot from three key prefixes. A negative slot hides both the badge and the age view instead.
     */
    private static void decorateSide(@NonNull Activity activity, int slot, @NonNull String prefix) {
        final TextView meta = findTv(activity, "tv_" + prefix + "_meta");
        if (meta != null) {
            meta.setVisibility(View.GONE);
        }
        if (slot < 0) {
            hide(findTv(activity, "tv_" + prefix + "_badge"), findTv(activity, "tv_" + prefix + "_age"));
            return;
        }
        final String badgeType = PanelHighlightsHelper.getHighlightString(activity, slot, "PANEL_HIGHLIGHT_BADGE_");
        final String badgeLabel = PanelHighlightsHelper.getHighlightString(activity, slot, "PANEL_HIGHLIGHT_BADGE_LABEL_");
        final String age = PanelHighlightsHelper.getHighlightString(activity, slot, "PANEL_HIGHLIGHT_AGE_");
        applyHighlightBadge(findTv(activity, "tv_" + prefix + "_badge"), badgeType, badgeLabel);
        applyAgeBadge(findTv(activity, "tv_" + prefix + "_age"), age);
    }

    /**
     * Tries the strip poster, then the highlight image, for the slot. A URL is accepted only if
     * longer than 4 characters, so very short placeholders fall through. Otherwise it uses the
     * stream icon, and returns "" instead of null.
     */
    @NonNull
    private static String resolveSidePosterUrl(@NonNull MainActivity activity, int slot, @Nullable VodStream vod) {
        if (slot >= 0) {
            String url = PanelHighlightsHelper.getHighlightStripPosterUrl(activity, slot);
            if (url == null || url.length() <= 4) {
                url = PanelHighlightsHelper.getHighlightImageUrl(activity, slot);
            }
            if (url != null && url.length() > 4) {
                return url;
            }
        }
        if (vod == null) {
            return "";
        }
        final String img = vod.getStreamIcon();
        return img != null ? img : "";
    }

    private static void hide(@Nullable TextView... views) {
        for (TextView v : views) {
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    private static void loadPoster(
            @NonNull MainActivity activity,
            @Nullable ImageView target,
            @Nullable String url
    ) {
        // Null, empty and whitespace-only URLs leave the image view as it is instead of clearing
        // it.
        if (target == null || url == null || url.length() == 0) {
            return;
        }
        final String clean = url.trim();
        if (clean.length() == 0) {
            return;
        }
        try {
            // Calls the activity's private loadImage through reflection. If the method is missing
            // or throws, the InvocationTargetException lands in the catch and the image is loaded
            // with Glide centerCrop instead. A Glide failure is swallowed.
            Method loadImage = MainActivity.class.getDeclaredMethod("loadImage", String.class, ImageView.class);
            loadImage.setAccessible(true);
            loadImage.invoke(activity, clean, target);
        } catch (Throwable ignored) {
            try {
                Glide.with((Context) activity)
                        .load(clean)
                        .centerCrop()
                        .into(target);
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Does nothing when either the card or the item is missing, so the card keeps its previous
     * listener.
     */
    private static void wireMovieClick(@NonNull final MainActivity activity, @Nullable final VodStream vod, @NonNull String cardId) {
        final View card = findView(activity, cardId);
        if (card == null || vod == null) {
            return;
        }
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMovieFromPanel(activity, vod);
            }
        });
    }

    private static void wireSeriesClick(@NonNull final MainActivity activity, @Nullable final VodStream vod, @NonNull String cardId) {
        final View card = findView(activity, cardId);
        if (card == null || vod == null) {
            return;
        }
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSeriesFromPanel(activity, vod);
            }
        });
    }

    /**
     * Looks up a fresh movie record by id, name and icon and falls back to the panel item when
     * none is found. It then invokes the activity's private openMovieDetails reflectively. Any
     * failure is logged with the panel item's id.
     */
    private static void openMovieFromPanel(@Nullable MainActivity activity, @Nullable VodStream vod) {
        if (activity == null || vod == null) {
            return;
        }
        final int id = vod.getStreamId();
        try {
            VodStream resolved = PanelHighlightsHelper.resolveMovieForOpen(activity, id, vod.getName(), vod.getStreamIcon());
            final VodStream target = resolved != null ? resolved : vod;
            Method open = MainActivity.class.getDeclaredMethod("openMovieDetails", VodStream.class);
            open.setAccessible(true);
            open.invoke(activity, target);
            Log.d(TAG, "openMovieDetails id=" + target.getStreamId());
        } catch (Throwable t) {
            Log.e(TAG, "openMovieDetails falhou id=" + id, t);
        }
    }

    /**
     * Unlike movies there is no fallback: an id not found in the series catalog is logged, and the
     * tap does nothing.
     */
    private static void openSeriesFromPanel(@Nullable MainActivity activity, @Nullable VodStream vod) {
        if (activity == null || vod == null) {
            return;
        }
        final int id = vod.getStreamId();
        try {
            SeriesStream series = PanelHighlightsHelper.resolveSeriesForOpen(activity, id);
            if (series == null) {
                Log.w(TAG, "serie nao no catalogo id=" + id);
                return;
            }
            activity.openSeriesDetails(series);
            Log.d(TAG, "openSeriesDetails id=" + id);
        } catch (Throwable t) {
            Log.e(TAG, "openSeriesDetails falhou id=" + id, t);
        }
    }

    /**
     * A custom label, trimmed and upper-cased, takes precedence over the type. For example, type
     * top2 with no label shows TOP 2. The badge is hidden when the label ends up empty, or when
     * the type is none, even if a custom label is set.
     */
    private static void applyHighlightBadge(@Nullable TextView badge, @Nullable String type, @Nullable String customLabel) {
        if (badge == null) {
            return;
        }
        String label = customLabel != null ? customLabel.trim().toUpperCase() : "";
        if (label.length() == 0 && type != null) {
            label = badgeLabelFromType(type);
        }
        if (label.length() == 0 || "none".equalsIgnoreCase(type)) {
            badge.setVisibility(View.GONE);
            return;
        }
        badge.setText(label);
        badge.setVisibility(View.VISIBLE);
        styleHighlightBadge(badge, type);
    }

    /**
     * Matches exact, case-sensitive type strings. Any other value gives "", which hides the badge
     * unless a custom label was supplied.
     */
    @NonNull
    private static String badgeLabelFromType(@Nullable String type) {
        if (type == null) {
            return "";
        }
        switch (type) {
            case "top1": return "TOP 1";
            case "top2": return "TOP 2";
            case "top3": return "TOP 3";
            case "destaque": return "DESTAQUE";
            case "em_alta": return "EM ALTA";
            case "novidades": return "NOVIDADES";
            default: return "";
        }
    }

    /**
     * The background is chosen by type alone; destaque and em_alta share one colour. Every other
     * type, including null with a custom label, gets the last colour. The corner radius is in raw
     * pixels, while the stroke and padding are converted from dp.
     */
    private static void styleHighlightBadge(@NonNull TextView badge, @Nullable String type) {
        final int bg;
        if ("top1".equals(type)) {
            bg = Color.parseColor("#E6B8860B");
        } else if ("top2".equals(type)) {
            bg = Color.parseColor("#CC757575");
        } else if ("top3".equals(type)) {
            bg = Color.parseColor("#CC8D5524");
        } else if ("destaque".equals(type) || "em_alta".equals(type)) {
            bg = Color.parseColor("#E6007A3D");
        } else {
            bg = Color.parseColor("#E6D32F2F");
        }
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bg);
        shape.setCornerRadius(6f);
        shape.setStroke(dp(badge, 1), Color.parseColor("#88FFFFFF"));
        badge.setBackground(shape);
        badge.setTextColor(Color.WHITE);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setPadding(dp(badge, 6), dp(badge, 3), dp(badge, 6), dp(badge, 3));
    }

    private static void applyAgeBadge(@Nullable TextView badge, @Nullable String ageRaw) {
        if (badge == null) {
            return;
        }
        // The label is normalised first, so the colour checks below see values like L, 16+ or 18+
        // and not the raw text.
        final String label = formatAgeLabel(ageRaw);
        if (label.length() == 0) {
            badge.setVisibility(View.GONE);
            return;
        }
        badge.setText(label);
        badge.setVisibility(View.VISIBLE);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(badge, 8), dp(badge, 4), dp(badge, 8), dp(badge, 4));
        int bg;
        int stroke;
        int text = Color.WHITE;
        final String lower = label.toLowerCase();
        // The checks run in order and the first match wins. Only the 16 branch switches to dark
        // text. A label matching none of them gets the neutral fallback colours.
        if (lower.contains("livre") || lower.equals("l")) {
            bg = Color.parseColor("#FF2E7D32");
            stroke = Color.parseColor("#FF81C784");
        } else if (lower.contains("16")) {
            bg = Color.parseColor("#FFF9A825");
            stroke = Color.parseColor("#FFFFF59D");
            text = Color.parseColor("#FF212121");
        } else if (lower.contains("18")) {
            bg = Color.parseColor("#FF111111");
            stroke = Color.parseColor("#FF616161");
        } else if (lower.contains("14")) {
            bg = Color.parseColor("#FFE65100");
            stroke = Color.parseColor("#FFFFB74D");
        } else if (lower.contains("12")) {
            bg = Color.parseColor("#FF1565C0");
            stroke = Color.parseColor("#FF64B5F6");
        } else {
            bg = Color.parseColor("#FF424242");
            stroke = Color.parseColor("#FFBDBDBD");
        }
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bg);
        shape.setCornerRadius(4f);
        shape.setStroke(dp(badge, 2), stroke);
        badge.setBackground(shape);
        badge.setTextColor(text);
    }

    /**
     * Normalises a raw rating. " Livre " and "l" become L, and "18 anos" becomes 18+, because 18
     * is checked before 16. Text already ending in + is only upper-cased. Any other text with
     * digits keeps just its digits plus +, so "A10x" becomes 10+. Digit-free text is upper-cased.
     */
    @NonNull
    private static String formatAgeLabel(@Nullable String ageRaw) {
        if (ageRaw == null) {
            return "";
        }
        final String a = ageRaw.trim();
        if (a.length() == 0) {
            return "";
        }
        final String lower = a.toLowerCase();
        if (lower.contains("livre") || lower.equals("l")) {
            return "L";
        }
        if (lower.contains("18")) {
            return "18+";
        }
        if (lower.contains("16")) {
            return "16+";
        }
        if (lower.contains("14")) {
            return "14+";
        }
        if (lower.contains("12")) {
            return "12+";
        }
        if (a.endsWith("+")) {
            return a.toUpperCase();
        }
        if (a.matches(".*\\d+.*")) {
            return a.replaceAll("[^0-9]", "") + "+";
        }
        return a.toUpperCase();
    }

    /**
     * Truncates toward zero, so 3dp at a density of 1.5 gives 4 px, not 5.
     */
    private static int dp(@NonNull View anchor, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                anchor.getResources().getDisplayMetrics());
    }

    /**
     * Returns null both when the id does not exist and when the view is not an ImageView.
     */
    @Nullable
    private static ImageView findIv(@NonNull Activity activity, @NonNull String idName) {
        final View v = findView(activity, idName);
        return v instanceof ImageView ? (ImageView) v : null;
    }

    @Nullable
    private static TextView findTv(@NonNull Activity activity, @NonNull String idName) {
        final View v = findView(activity, idName);
        return v instanceof TextView ? (TextView) v : null;
    }

    /**
     * Ids are resolved by name at runtime. A renamed or removed layout id makes getIdentifier
     * return 0, and the related step is skipped without any error.
     */
    @Nullable
    private static View findView(@NonNull Activity activity, @NonNull String idName) {
        final int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            return null;
        }
        return activity.findViewById(id);
    }
}
