/*
 * Immutable record of one stream entry: id, name, poster, series flag.
 */
package com.cyvevo.app.data

data class KidsWorldItem(
        val streamId: Int,
        val name: String,
        val poster: String,
        val isSeries: Boolean
)
