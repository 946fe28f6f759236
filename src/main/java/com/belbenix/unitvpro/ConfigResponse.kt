package com.belbenix.unitvpro

/**
 * Every field except status is nullable.
 */
data class ConfigResponse(
    val dns: List<String>?,
    val status: String,
    val app_logo: String?,
    val app_background: String?,
    val message_global: String?,
    val support_whatsapp: String?,
    val events_url: String?,
    val games_url: String?,
    val sports_api_url: String?,
    val sports_urls: SportsUrls?,
    val news_banner_url: String?,
    /** The update offer: installs below min_version_code are offered app_version from apk_url. */
    val app_version: String? = null,
    val apk_url: String? = null,
    val min_version_code: Long? = null
)
