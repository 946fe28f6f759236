/*
 * Opens the details screen for the series given at construction, by passing it to the activity's
 * openSeriesDetails on each click.
 */
package com.belbenix.unitvpro;

import android.view.View;

public final class ExploreSeriesClick implements View.OnClickListener {

    public final MainActivity activity;
    public final SeriesStream series;

    public ExploreSeriesClick(MainActivity activity, SeriesStream series) {
        this.activity = activity;
        this.series = series;
    }

    @Override
    public final void onClick(View v) {
        this.activity.openSeriesDetails(this.series);
    }
}
