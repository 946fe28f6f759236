/*
 * Shows a full-screen grid of items from AdultContentHelper with two tabs, live channels and
 * movies, by pointing one RecyclerView adapter at whichever list the mode field selects. onCreate
 * resolves the layout and views by resource name, wires the tabs, attaches the layout manager and
 * adapter by reflection, loads the live list synchronously and starts a background movie fetch
 * whose result returns through runOnUiThread. The adapter reads mode and currentItems() on every
 * call, so mode must change before the adapter is notified. Entry and exit are bracketed by
 * HotPlaybackIsolationHelper calls in onCreate, onResume and onDestroy.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class HotContentActivity extends Activity {

    /**
     * MODE_* selects which list currentItems returns; VIEW_TYPE_* tells the adapter which row
     * layout and which view id names to use.
     */
    private static final int MODE_LIVE = 0;
    private static final int MODE_MOVIES = 1;
    private static final int VIEW_TYPE_LIVE = 0;
    private static final int VIEW_TYPE_MOVIE = 1;

    /**
     * Changed only in switchMode and read by the adapter, the title logic and the focus chain.
     */
    private int mode = MODE_LIVE;

    private View btnBack;
    private TextView tabCanais;
    private TextView tabFilmes;
    private TextView titleView;
    private View grid;

    private HotGridAdapter adapter;
    /**
     * Items are only touched through reflective getters, so their element type is left open; both
     * lists start empty so size checks never see null.
     */
    private List<?> liveItems = new ArrayList<>();
    private List<?> movieItems = new ArrayList<>();

    /**
     * Prevents a second movie fetch from starting; it is set before the worker starts and cleared
     * in the UI-thread callback, even when the activity is finishing.
     */
    private volatile boolean moviesLoading;

    /**
     * True only when both the layout manager and the adapter were attached; otherwise
     * safeNotifyAdapterChanged does nothing.
     */
    private boolean gridReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These run before any layout work; enterHotScreen raises the shared hot-screen flag and
        // stops the main live preview.
        FixedTvDisplay.apply(this);
        AdultCategoryConfig.ensureLoaded(this);
        HotPlaybackIsolationHelper.enterHotScreen(this);

        // The layout is looked up by name, and an id of 0 means it does not exist, so the activity
        // ends instead of calling setContentView with it.
        int layoutId = getResources().getIdentifier("layout_hot_content", "layout", getPackageName());
        if (layoutId == 0) {
            finish();
            return;
        }
        setContentView(layoutId);

        // Each lookup returns null when the id name is absent, which is why every view below is
        // null-checked.
        btnBack = findByName("hot_btn_back");
        tabCanais = (TextView) findByName("hot_tab_canais");
        tabFilmes = (TextView) findByName("hot_tab_filmes");
        titleView = (TextView) findByName("hot_title");
        grid = findByName("hot_grid");

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }
        if (tabCanais != null) {
            tabCanais.setOnClickListener(v -> switchMode(MODE_LIVE));
        }
        if (tabFilmes != null) {
            tabFilmes.setOnClickListener(v -> switchMode(MODE_MOVIES));
        }

        // Any exception during grid setup leaves gridReady false, so later refreshes are skipped
        // instead of throwing.
        try {
            // Lets child rows draw outside their own bounds and into the grid's padding.
            if (grid instanceof ViewGroup) {
                ((ViewGroup) grid).setClipChildren(false);
                ((ViewGroup) grid).setClipToPadding(false);
            }

            if (grid != null) {
                // Starts with five columns, the same count switchMode uses for live mode.
                gridReady = setupGridLayoutManager(5);
                adapter = new HotGridAdapter(this);
                // The && short-circuits, so the adapter is never attached when the layout manager
                // failed.
                gridReady = gridReady && attachGridAdapter(adapter);
            }
        } catch (Throwable ignored) {
            gridReady = false;
        }

        // The live list is loaded before switchMode so its refresh shows channels; wireTabFocus
        // comes after so its focus request lands last, and the movie fetch starts at the end.
        loadLiveFromCache();
        switchMode(MODE_LIVE);
        wireTabFocus();
        loadMoviesAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to the foreground raises the hot-screen flag again, stops any main preview
        // and rereads the live cache.
        HotPlaybackIsolationHelper.enterHotScreen(this);
        loadLiveFromCache();
        // Retries the movie fetch when an earlier one produced an empty list and none is running.
        if (movieItems.isEmpty() && !moviesLoading) {
            loadMoviesAsync();
        }
        safeNotifyAdapterChanged();
    }

    /**
     * The refresh is posted to the grid's queue rather than run inline; both the post and the
     * notify swallow errors.
     */
    private void safeNotifyAdapterChanged() {
        if (!gridReady || adapter == null || grid == null) {
            return;
        }

        try {
            grid.post(() -> {
                try {
                    adapter.notifyDataSetChanged();
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // The parental unlock is reset through reflection, and a missing class or method is
        // ignored.
        clearParentalSessionUnlock();
        HotPlaybackIsolationHelper.exitHotScreen(this);
        super.onDestroy();
    }

    private void clearParentalSessionUnlock() {
        try {
            Class<?> helper = Class.forName("com.belbenix.unitvpro.ParentalLockHelper");
            helper.getMethod("clearSessionUnlock").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the cache synchronously on the calling thread and does not notify the adapter; callers
     * do that.
     */
    private void loadLiveFromCache() {
        liveItems = AdultContentHelper.getAdultLiveStreams();
    }

    /**
     * At most one fetch runs at a time; callers are on the main thread, so the flag check and set
     * do not race.
     */
    private void loadMoviesAsync() {
        if (moviesLoading) {
            return;
        }
        moviesLoading = true;
        new Thread(() -> {
            List<?> results = AdultContentHelper.getAdultMovies();
            runOnUiThread(() -> {
                // A result that arrives while finishing is dropped, but the flag is still cleared.
                if (isFinishing()) {
                    moviesLoading = false;
                    return;
                }
                movieItems = results;
                moviesLoading = false;
                // The adapter is refreshed only while the movies tab is showing; otherwise the new
                // list appears on the next switchMode.
                if (mode == MODE_MOVIES) {
                    if (titleView != null) {
                        titleView.setText("Hot > Filmes");
                    }
                    safeNotifyAdapterChanged();
                }
            });
        }, "UniTVHotMovies").start();
    }

    /**
     * Order matters: mode is set first because the styles, the title, the span count, the focus
     * chain and the adapter all read it.
     */
    private void switchMode(int newMode) {
        mode = newMode;
        updateTabStyles();

        if (titleView != null) {
            if (mode == MODE_LIVE) {
                titleView.setText("Hot > Canais");
            } else if (moviesLoading && movieItems.isEmpty()) {
                titleView.setText("Hot > Filmes (carregando...)");
            } else {
                titleView.setText("Hot > Filmes");
            }
        }

        if (mode == MODE_MOVIES && movieItems.isEmpty() && !moviesLoading) {
            loadMoviesAsync();
        }

        // Live mode uses five columns and movies four, changed on the existing layout manager.
        updateGridSpanCount(mode == MODE_LIVE ? 5 : 4);
        updateHeaderFocusChain();
        safeNotifyAdapterChanged();

        // Focus goes back to the active tab after every switch.
        if (tabCanais != null && mode == MODE_LIVE) {
            TvFocusKit.requestFocusSafe(tabCanais);
        } else if (tabFilmes != null && mode == MODE_MOVIES) {
            TvFocusKit.requestFocusSafe(tabFilmes);
        }
    }

    private void updateTabStyles() {
        styleTab(tabCanais, mode == MODE_LIVE);
        styleTab(tabFilmes, mode == MODE_MOVIES);
    }

    /**
     * A selected tab is bold at full opacity with a 2dp stroke; an unselected one is normal at
     * 0.65 alpha with a 1dp stroke. A new drawable is built on each call.
     */
    private void styleTab(TextView tab, boolean selected) {
        if (tab == null) {
            return;
        }
        tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        tab.setAlpha(selected ? 1f : 0.65f);

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        if (selected) {
            bg.setColor(Color.parseColor("#55FF4081"));
            bg.setStroke(dp(2), Color.parseColor("#FFFF4081"));
        } else {
            bg.setColor(Color.parseColor("#33000000"));
            bg.setStroke(dp(1), Color.parseColor("#44FFFFFF"));
        }
        tab.setBackground(bg);
    }

    /**
     * Links the tabs left and right and points both down into the grid, then refreshes the header
     * chain and focuses the live tab.
     */
    private void wireTabFocus() {
        if (tabCanais != null && tabFilmes != null) {
            tabCanais.setNextFocusRightId(tabFilmes.getId());
            tabFilmes.setNextFocusLeftId(tabCanais.getId());

            if (grid != null) {
                tabCanais.setNextFocusDownId(grid.getId());
                tabFilmes.setNextFocusDownId(grid.getId());
            }
        }

        updateHeaderFocusChain();

        if (tabCanais != null) {
            TvFocusKit.requestFocusSafe(tabCanais);
        }
    }

    /**
     * Links back and the live tab both ways, sends the grid's up to the active tab and that tab's
     * up to back; it is re-run on each switch because the active tab changes.
     */
    private void updateHeaderFocusChain() {
        if (btnBack != null && tabCanais != null) {
            btnBack.setNextFocusRightId(tabCanais.getId());
            tabCanais.setNextFocusLeftId(btnBack.getId());
            btnBack.setNextFocusDownId(tabCanais.getId());
        }
        if (grid != null) {
            View activeTab = mode == MODE_LIVE ? tabCanais : tabFilmes;
            if (activeTab != null) {
                grid.setNextFocusUpId(activeTab.getId());
                if (btnBack != null) {
                    activeTab.setNextFocusUpId(btnBack.getId());
                }
            }
        }
    }

    /**
     * GridLayoutManager is built through reflection and installed; any missing class or method
     * returns false.
     */
    private boolean setupGridLayoutManager(int spanCount) {
        if (grid == null) {
            return false;
        }

        try {
            Class<?> rvClass = Class.forName("androidx.recyclerview.widget.RecyclerView");
            Class<?> managerClass = Class.forName("androidx.recyclerview.widget.GridLayoutManager");
            Object manager = managerClass.getConstructor(Context.class, int.class)
                    .newInstance(this, spanCount);
            rvClass.getMethod("setLayoutManager", Class.forName("androidx.recyclerview.widget.RecyclerView$LayoutManager"))
                    .invoke(grid, manager);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Changes the column count on the grid's current manager; it does nothing when there is no
     * manager or a call fails.
     */
    private void updateGridSpanCount(int spanCount) {
        if (grid == null) {
            return;
        }

        try {
            Object manager = grid.getClass().getMethod("getLayoutManager").invoke(grid);
            if (manager != null) {
                manager.getClass().getMethod("setSpanCount", int.class).invoke(manager, spanCount);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Installs the adapter through reflection and returns false on any failure or null argument.
     */
    private boolean attachGridAdapter(HotGridAdapter gridAdapter) {
        if (grid == null || gridAdapter == null) {
            return false;
        }

        try {
            Class<?> rvClass = Class.forName("androidx.recyclerview.widget.RecyclerView");
            Class<?> adapterClass = Class.forName("androidx.recyclerview.widget.RecyclerView$Adapter");
            rvClass.getMethod("setAdapter", adapterClass).invoke(grid, gridAdapter);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null for an unknown name, or whatever findViewById returns, which can also be null.
     */
    private View findByName(String name) {
        int id = getResources().getIdentifier(name, "id", getPackageName());
        return id != 0 ? findViewById(id) : null;
    }

    /**
     * Converts dp to pixels and rounds; at density 2.0, dp(8) gives 16.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back keys, as BackKeyKit defines them, end the activity directly instead of using
        // default handling.
        if (BackKeyKit.isBackKey(keyCode)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds no list of its own and swaps between the two fields on each call, so a list replaced
     * elsewhere is seen at once.
     */
    private List<?> currentItems() {
        return mode == MODE_LIVE ? liveItems : movieItems;
    }

    /**
     * Holds no data of its own; every method reads the outer mode and currentItems(), so a notify
     * after switchMode rebinds the whole grid from the other list.
     */
    private final class HotGridAdapter extends RecyclerView.Adapter<HotGridAdapter.VH> {

        private final Context context;

        HotGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type, chosen by mode, so a mode switch makes
            // RecyclerView build rows from the other layout.
            return mode == MODE_LIVE ? VIEW_TYPE_LIVE : VIEW_TYPE_MOVIE;
        }

        @Override
        public int getItemCount() {
            return currentItems().size();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            boolean live = viewType == VIEW_TYPE_LIVE;
            // When the named row layout is missing, a platform single-text row is used instead.
            String layoutName = live ? "item_channel_grid" : "item_kids_movie";
            int layoutId = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
            if (layoutId == 0) {
                layoutId = android.R.layout.simple_list_item_1;
            }
            View row = LayoutInflater.from(context).inflate(layoutId, parent, false);
            row.setFocusable(true);
            row.setClickable(true);
            return new VH(row, live);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            List<?> items = currentItems();
            // Skips positions outside the current list, which can happen when a list is replaced
            // between layout and bind.
            if (position < 0 || position >= items.size()) {
                return;
            }
            Object item = items.get(position);
            String title = readName(item);

            if (holder.title != null) {
                holder.title.setText(title);
            }

            // The click handler keeps the item bound here, and onItemClick checks the mode at
            // click time.
            holder.itemView.setOnClickListener(v -> onItemClick(item));
            // Image loading is posted to the row's queue instead of running inside the bind.
            holder.itemView.post(() -> bindRowImages(holder, item));
        }

        private void bindRowImages(VH holder, Object item) {
            if (holder.icon == null) {
                return;
            }

            // Live logos are fitted whole and loaded with the stream id; movie posters are cropped
            // to fill.
            if (holder.live) {
                holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                loadChannelGridLogo(holder.icon, readIcon(item), readStreamId(item));
            } else {
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                loadHotMoviePoster(holder.icon, readMoviePosterUrl(item));
            }
        }

        private void onItemClick(Object item) {
            if (mode == MODE_LIVE) {
                AdultContentHelper.openLiveChannel(HotContentActivity.this, item);
            } else {
                AdultContentHelper.openMovieDetails(HotContentActivity.this, item);
            }
        }

        /**
         * A null URL becomes an empty string; the loader is reached by reflection and any failure
         * leaves the image unchanged.
         */
        private void loadChannelGridLogo(ImageView target, String logoUrl, int streamId) {
            String normalized = logoUrl != null ? logoUrl.trim() : "";
            try {
                Class<?> glide = Class.forName("com.belbenix.unitvpro.GlideImageHelper");
                glide.getMethod("loadChannelGridLogo", Context.class, ImageView.class, String.class, int.class)
                        .invoke(null, context, target, normalized, streamId);
            } catch (Throwable ignored) {
            }
        }

        private void loadHotMoviePoster(ImageView target, String posterUrl) {
            String normalized = posterUrl != null ? posterUrl.trim() : "";
            try {
                Class<?> glide = Class.forName("com.belbenix.unitvpro.GlideImageHelper");
                glide.getMethod("loadHotMoviePoster", Context.class, ImageView.class, String.class)
                        .invoke(null, context, target, normalized);
            } catch (Throwable ignored) {
            }
        }

        private String readMoviePosterUrl(Object item) {
            String icon = readIcon(item);
            if (isValidPosterUrl(icon)) {
                return icon.trim();
            }
            try {
                Object backdrops = item.getClass().getMethod("getBackdropPath").invoke(item);
                if (backdrops instanceof List<?>) {
                    for (Object v : (List<?>) backdrops) {
                        if (v instanceof String && isValidPosterUrl((String) v)) {
                            return ((String) v).trim();
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return icon != null ? icon.trim() : "";
        }

        private boolean isValidPosterUrl(String url) {
            if (url == null) {
                return false;
            }
            String u = url.trim();
            return u.length() > 8 && (u.startsWith("http://") || u.startsWith("https://"));
        }

        private String readName(Object item) {
            try {
                Object value = item.getClass().getMethod("getName").invoke(item);
                return value instanceof String ? (String) value : "";
            } catch (Throwable ignored) {
                return "";
            }
        }

        /**
         * Both a missing getter and an empty value give "".
         */
        private String readIcon(Object item) {
            try {
                Object value = item.getClass().getMethod("getStreamIcon").invoke(item);
                if (value instanceof String && !((String) value).isEmpty()) {
                    return (String) value;
                }
            } catch (Throwable ignored) {
            }
            return "";
        }

        /**
         * Gives -1 when the getter is missing or does not return an Integer; the logo loader
         * receives this value.
         */
        private int readStreamId(Object item) {
            try {
                Object value = item.getClass().getMethod("getStreamId").invoke(item);
                return value instanceof Integer ? (Integer) value : -1;
            } catch (Throwable ignored) {
                return -1;
            }
        }

        /**
         * Row views are looked up by name: channel_icon and channel_title for live rows, iv_poster
         * and tv_name for movie rows, and each is null when its name is not found.
         */
        final class VH extends RecyclerView.ViewHolder {

            final boolean live;
            final ImageView icon;
            final TextView title;

            VH(View itemView, boolean live) {
                super(itemView);
                this.live = live;

                int iconId = context.getResources().getIdentifier(
                        live ? "channel_icon" : "iv_poster",
                        "id",
                        context.getPackageName());
                int titleId = context.getResources().getIdentifier(
                        live ? "channel_title" : "tv_name",
                        "id",
                        context.getPackageName());

                icon = iconId != 0 ? (ImageView) itemView.findViewById(iconId) : null;
                title = titleId != 0 ? (TextView) itemView.findViewById(titleId) : null;
            }
        }
    }
}
