package com.belbenix.unitvpro;

/**
 * Resolve TMDB ID para título/sinopse do detalhe.
 * Prioridade: Xtream → cache sugerido.
 */
public final class MovieDetailsTmdbResolver {

    private MovieDetailsTmdbResolver() {}

    /**
     * Resolve TMDB id na ordem:
     * 1. TMDB id do detalhe (Xtream);
     * 2. {@link SuggestStreamMetaCache}.
     */
    public static int resolveXtreamOrCacheTmdbId(int streamId, VodInfo info) {
        // A positive Xtream id wins. The cache is consulted only for a positive stream id. If
        // neither gives a positive value, the Xtream value is returned, which is -1 when absent.
        int fromXtream = info != null && info.getTmdbId() != null ? info.getTmdbId() : -1;
        if (fromXtream > 0) {
            return fromXtream;
        }
        if (streamId > 0) {
            int fromSuggestCache = SuggestStreamMetaCache.getMovieTmdbId(streamId);
            if (fromSuggestCache > 0) {
                return fromSuggestCache;
            }
        }
        return fromXtream;
    }
}
