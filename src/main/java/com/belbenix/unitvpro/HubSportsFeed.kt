/*
 * Display text, icon and url for one sports feed entry, all optional.
 */
package com.belbenix.unitvpro

data class HubSportsFeed(
    val title: String? = null,

    val short: String? = null,

    val subtitle: String? = null,

    val icon: String? = null,

    val url: String? = null
)
