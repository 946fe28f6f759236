/*
 * Loads the catalogue, starts the kids screen and checks that its list holds only the single movie
 * of the kids category. It then clicks that movie and expects an intent for MovieDetailsActivity
 * with STREAM_ID 204.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The kids screen lists the movies of the kids category only, and opens the one picked. */
@RunWith(RobolectricTestRunner.class)
public class KidsCategoryTest {

    @Test
    public void kidsScreenShowsOnlyTheKidsCategoryAndOpensTheMovie() throws Exception {
        StandInCatalogue.load();
        KidsCategoryActivity kids = Robolectric.buildActivity(KidsCategoryActivity.class).setup().get();
        // Runs posted work so the adapter count is final when read.
        ShadowLooper.idleMainLooper();
        RecyclerView rv = kids.findViewById(R.id.rv_kids_movies);
        assertEquals(1, rv.getAdapter().getItemCount());
        TextView name = rv.getChildAt(0).findViewById(R.id.tv_name);
        assertEquals("A Turma da Floresta (2022)", name.getText().toString());

        rv.getChildAt(0).performClick();
        Intent details = shadowOf(kids).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        // 0 is the default, so a missing STREAM_ID extra fails here.
        assertEquals(204, details.getIntExtra("STREAM_ID", 0));
    }
}
