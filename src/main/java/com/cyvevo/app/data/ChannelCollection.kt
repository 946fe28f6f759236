/*
 * Named collection with cover URL, accent hex string and a list of category ids.
 */
package com.cyvevo.app.data

data class ChannelCollection(
    val id: Int,
    val name: String,
    val coverUrl: String,
    val accentHex: String,
    val categoryIds: List<String>
)
