/*
 * Holds one immutable configuration record that kotlinx.serialization can encode and decode, with
 * a default for every field.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, so any key missing from the input falls back to its
 * default; vod_hide_xui alone starts at 1.
 */
@Serializable
data class AppConfig(
    val dns: List<String> = emptyList(),
    val app_logo: String = "",
    val app_background: String = "",
    val message_global: String = "",
    val support_whatsapp: String = "",
    val app_version: String = "",
    val apk_url: String = "",
    val status: String = "",
    val adult_live_category_ids: String = "",
    val adult_vod_category_ids: String = "",
    val adult_series_category_ids: String = "",
    val tvspr_canary_pct: Int = 0,
    val tvspr_strict: Int = 0,
    val hide_xui_catalog: Int = 0,
    val vod_hide_xui: Int = 1,
    val min_version_code: Long = 0,
)
