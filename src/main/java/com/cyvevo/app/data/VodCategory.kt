/*
 * Serializable category of an id and a name, each empty when absent.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VodCategory(
    val category_id: String = "",
    val category_name: String = ""
)
