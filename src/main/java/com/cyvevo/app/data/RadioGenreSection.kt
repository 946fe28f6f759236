/*
 * Pairs a section title with its list of radio stations.
 */
package com.cyvevo.app.data

data class RadioGenreSection(
    val title: String,
    val stations: List<RadioStation>,
)
