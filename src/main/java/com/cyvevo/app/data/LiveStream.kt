/*
 * Serializable stream record: every property has a default, so decoding tolerates absent keys, and
 * the snake_case names serve as the keys.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveStream(
    val num: Int = 0,
    val name: String = "",
    val stream_id: Int = 0,
    val stream_icon: String = "",
    val category_id: String = "",
    val epg_channel_id: String? = null
)
