package com.cyvevo.app.data

/** Mundo infantil. */
data class KidsWorld(
        val id: String,
        val name: String,
        val avatarUrl: String,
        val bgUrl: String,
        val accent: Long,
        val keywords: List<String>
)
