/*
 * Holds one saved playback position and duration, identified by key.
 */
package com.belbenix.unitvpro

/**
 * updatedAt defaults to construction time in epoch milliseconds, but copy() keeps the existing
 * value.
 */
data class PlaybackProgress(
    val key: String,
    val position: Long,
    val duration: Long,
    val updatedAt: Long = System.currentTimeMillis(),
    val title: String? = null
)
