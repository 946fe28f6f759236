/*
 * Builds and shows a full-screen modal that lists the activity's seasons beside the episodes of
 * one season. show() inflates the layout, sets up both RecyclerViews and binds the first season's
 * episodes before the dialog appears. After that, each season picked in the seasons adapter calls
 * bindEpisodesForSeason, which installs a fresh episodes adapter and updates the meta line. Each
 * adapter is handed the other RecyclerView, and an episode click plays the episode through the
 * activity and dismisses the modal. dismiss() has nothing to close until show() has run.
 */
package com.belbenix.unitvpro;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.Unit;

public final class SeriesSeasonsDialog {

    /**
     * Package-visible because EpisodeClickListener reaches through it to start playback.
     */
    final SeriesDetailsActivity activity;

    /**
     * Null until show() runs; dismiss() and the root click handler both check for that.
     */
    private Dialog dialog;
    private TextView tvSeasonMeta;
    private RecyclerView rvModalSeasons, rvModalEpisodes;

    public SeriesSeasonsDialog(SeriesDetailsActivity activity) {
        this.activity = activity;
    }

    public final void show() {
        SeriesDetailsActivity activity = this.activity;
        // Inflated without a parent; the AlertDialog becomes its host through setView.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_series_seasons, null);
        dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .create();

        View modalRoot = view.findViewById(R.id.layout_series_modal_root);
        if (modalRoot != null) {
            // A click that reaches the root view closes the modal.
            modalRoot.setOnClickListener((v) -> {
                if (dialog != null) {
                    dialog.dismiss();
                }
            });
        }

        // Consumes clicks on the panel so they don't reach the root and dismiss the dialog
        View modalPanel = view.findViewById(R.id.layout_series_modal_panel);
        if (modalPanel != null) {
            modalPanel.setOnClickListener((v) -> {});
        }

        android.widget.TextView title = view.findViewById(R.id.tv_modal_series_title);
        // The series title is copied from the activity's own title view; if either view is
        // missing, the modal title keeps its layout text.
        android.widget.TextView pageTitle = activity.findViewById(R.id.tv_title);
        if (title != null && pageTitle != null) {
            title.setText(pageTitle.getText());
        }

        tvSeasonMeta = view.findViewById(R.id.tv_modal_season_meta);

        rvModalSeasons = view.findViewById(R.id.rv_modal_seasons);
        if (rvModalSeasons != null) {
            rvModalSeasons.setLayoutManager(new LinearLayoutManager(activity));
        }
        rvModalEpisodes = view.findViewById(R.id.rv_modal_episodes);
        if (rvModalEpisodes != null) {
            rvModalEpisodes.setLayoutManager(new LinearLayoutManager(activity));
        }

        // A null season list is replaced by an empty one, so the adapter still receives a list and
        // no episodes get bound.
        java.util.List<String> seasons = activity.seasons != null ? activity.seasons : java.util.Collections.emptyList();

        // Each season picked in the adapter rebinds the episodes list; rvModalEpisodes is passed
        // even when the layout lacks it and it is null.
        SeriesDetailsActivity.SeasonsAdapter seasonsAdapter = activity.new SeasonsAdapter(seasons, (s) -> {
            bindEpisodesForSeason(s);
            return Unit.INSTANCE;
        }, true, rvModalEpisodes);
        if (rvModalSeasons != null) rvModalSeasons.setAdapter(seasonsAdapter);

        // Fills the episodes list with the first season before the dialog is shown.
        if (!seasons.isEmpty()) {
            bindEpisodesForSeason(seasons.get(0));
        }

        Dialog dialogRef = this.dialog;
        android.view.Window win = dialogRef.getWindow();
        if (win != null) {
            // A full-size window with a transparent background lets the layout draw its own
            // backdrop; a dimAmount of 0.5 halves the brightness of what lies behind.
            win.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            win.setBackgroundDrawableResource(android.R.color.transparent);
            android.view.WindowManager.LayoutParams params = win.getAttributes();
            params.dimAmount = 0.5f;
            win.setAttributes(params);
        }
        dialogRef.show();

        if (rvModalSeasons != null) {
            // The 150 ms delay gives the shown dialog time to lay out its rows; before that there
            // may be no child to focus.
            rvModalSeasons.postDelayed(new RequestSeasonFocusRunnable(rvModalSeasons), 150L);
        }
    }

    /**
     * Installs a new episodes adapter for the season rather than updating the old one, then writes
     * the name and count to the meta line, e.g. season "2" with 10 episodes gives Temporada 2 • 10
     * episódios.
     */
    private void bindEpisodesForSeason(String season) {
        List<Episode> eps = activity.resolveEpisodesForSeason(season);

        if (rvModalEpisodes == null) return;

        // The seasons RecyclerView goes to the episodes adapter, mirroring rvModalEpisodes being
        // passed to the seasons adapter.
        SeriesDetailsActivity.EpisodesAdapter adapter = activity.new EpisodesAdapter(eps, new EpisodeClickListener(this), true, rvModalSeasons);

        rvModalEpisodes.setAdapter((RecyclerView.Adapter) adapter);

        if (tvSeasonMeta != null) {
            tvSeasonMeta.setText("Temporada " + season + " • " + eps.size() + " episódios");
        }
    }

    /**
     * Does nothing before show() has created the dialog.
     */
    public final void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
