/*
 * Calls TmdbMovieSearchHelper.searchTmdbId after StandIns.start for a movie title with its year, a
 * series title with year 0, and an unknown title. It expects the two catalogue TMDB ids and -1
 * when nothing matches.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TMDB ids of catalogue titles, searched through the panel's TMDB proxy. */
@RunWith(RobolectricTestRunner.class)
public class TmdbSearchTest {

    @Test
    public void catalogueTitlesFindTheirTmdbIdsAndAnUnknownTitleNone() {
        StandIns.start();
        assertEquals(1001, TmdbMovieSearchHelper.searchTmdbId(true, "O Último Voo (2023)", 2023));
        assertEquals(2001, TmdbMovieSearchHelper.searchTmdbId(false, "Cidade Sombria (2022)", 0));
        assertEquals(-1, TmdbMovieSearchHelper.searchTmdbId(true, "Filme Que Nao Existe", 0));
    }
}
