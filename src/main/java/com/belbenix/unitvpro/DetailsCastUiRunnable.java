/*
 * Replaces the cast placeholder text with a horizontal list built from the given names and photo
 * URLs, then shows the cast label. It changes views, so it must run on the UI thread, and it does
 * nothing once the activity is finishing.
 */
package com.belbenix.unitvpro;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Mostra o elenco (lista horizontal) na tela de detalhes, escondendo o texto de placeholder.
 */
public class DetailsCastUiRunnable implements Runnable {
    private final FragmentActivity activity;
    private final List<String> names;
    private final List<String> photoUrls;

    public DetailsCastUiRunnable(FragmentActivity activity, List<String> names, List<String> photoUrls) {
        this.activity = activity;
        this.names = names;
        this.photoUrls = photoUrls;
    }

    @Override
    public void run() {
        FragmentActivity act = this.activity;
        if (!act.isFinishing()) {
            RecyclerView cast =
                    (RecyclerView) act.findViewById(R.id.rv_cast);
            // Without the list view there is nothing to show, so the placeholder and the label are
            // left as they are.
            if (cast == null) {
                return;
            }

            TextView placeholder =
                    (TextView) act.findViewById(R.id.tv_cast);
            if (placeholder != null) {
                placeholder.setVisibility(View.GONE);
            }

            cast.setVisibility(View.VISIBLE);
            // Each run installs a new layout manager and adapter, which replace any cast list set
            // earlier.
            cast.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false));
            cast.setAdapter(new DetailsCastAdapter(this.activity, this.names, this.photoUrls));

            int labelResId = R.id.tv_cast_label;
            TextView label = (TextView) this.activity.findViewById(labelResId);
            if (label != null) {
                label.setVisibility(View.VISIBLE);
            }

        }
    }
}
