package com.belbenix.unitvpro;

/**
 * Resolve o ID TMDb para a tela de detalhe, priorizando dados da API e caindo no cache por stream_id.
 */
public final class DetailsTmdbResolver {

    private DetailsTmdbResolver() {
    }

    /**
     * @param streamId id do stream do filme
     * @param info    dados do filme, pode ser null
     * @return id TMDb &gt; 0 se conhecido
     */
    public static int resolveMovieTmdbId(int streamId, VodInfo info) {
        Integer tid = info != null ? info.getTmdbId() : null;
        int unwrapped = tid != null ? tid.intValue() : -1;
        if (unwrapped <= 0 && streamId > 0) {
            return SuggestStreamMetaCache.getMovieTmdbId(streamId);
        }

        return unwrapped;
    }

    /**
     * @param seriesId  id da série no painel
     * @param info      dados da série, pode ser null
     */
    public static int resolveSeriesTmdbId(int seriesId, SeriesInfo info) {
        Integer tid = info != null ? info.getTmdbId() : null;
        int unwrapped = tid != null ? tid.intValue() : -1;
        if (unwrapped <= 0 && seriesId > 0) {
            return SuggestStreamMetaCache.getSeriesTmdbId(seriesId);
        }

        return unwrapped;
    }
}
