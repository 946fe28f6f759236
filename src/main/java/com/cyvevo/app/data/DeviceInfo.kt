/*
 * Serializable device record; every field has a default, so keys absent from the input decode to
 * zero or an empty string.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val id: Int = 0,
    val mac: String = "",
    val display_name: String = "",
    val device_type_label: String = "",
    val last_seen_br: String = ""
)
