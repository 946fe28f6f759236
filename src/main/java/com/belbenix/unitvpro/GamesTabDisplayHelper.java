package com.belbenix.unitvpro;

import android.app.Activity;
import android.view.View;

/**
 * Dimens Jogos: aplica o display fixo de TV, as dimensões de navegação e o
 * espaçamento da lista, e refaz o layout da grade quando visível.
 */
public final class GamesTabDisplayHelper {

    private GamesTabDisplayHelper() {}

    public static void applyScreenSizing(Activity activity) {
        if (activity == null) return;
        // Display, dimensions and spacing are all applied before the grid is asked to re-layout.
        FixedTvDisplay.apply(activity);
        TvVisualKit.applyBrowseDimens(activity);
        TvVisualKit.applyGameListSpacing(activity);
        View grid = findView(activity, "games_grid");
        // A hidden or missing grid is left alone.
        if (grid != null && grid.getVisibility() == View.VISIBLE) grid.requestLayout();
    }

    private static View findView(Activity activity, String name) {
        // The id is resolved by name at runtime. Zero means it is absent, and findViewById is then
        // skipped.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id != 0 ? activity.findViewById(id) : null;
    }
}
