/*
 * A process-wide singleton holds the loaded live, movie and series lists along with branding and
 * config strings, so any screen can read them. The dataLoaded flag records whether the lists are
 * filled. clearStreamingData empties only the lists and the flag, and leaves the URLs and messages
 * unchanged.
 */
package com.belbenix.unitvpro

object DataHolder {
    var liveCategories: List<Category> = emptyList()
    var liveStreams: List<LiveStream> = emptyList()

    var vodCategories: List<Category> = emptyList()
    var allMovies: List<VodStream> = emptyList()

    var seriesCategories: List<Category> = emptyList()
    var allSeries: List<SeriesStream> = emptyList()

    var dataLoaded = false
    fun isDataLoaded(): Boolean = dataLoaded
    var appLogoUrl: String? = null
    var appBackgroundUrl: String? = null
    var globalMessage: String? = null
    var supportWhatsapp: String? = null
    var eventsUrl: String? = null
    var gamesUrl: String? = null
    var newsBannerUrl: String? = null


    fun clearStreamingData() {
        liveCategories = emptyList()
        liveStreams = emptyList()
        vodCategories = emptyList()
        allMovies = emptyList()
        seriesCategories = emptyList()
        allSeries = emptyList()
        dataLoaded = false
    }
}
