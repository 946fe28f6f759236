/*
 * Serializable live category record whose two fields have defaults, so either key may be absent.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LiveCategory(
    val category_id: String = "",
    val category_name: String = "",
)
