package com.belbenix.unitvpro

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes

/**
 * Live TV stream URL helper: builds Xtream live URLs with the right extension and
 * sets the HLS MIME type for ExoPlayer where needed.
 */
object XtreamStreamUrls {

    private const val APP_PREFS = "APP_PREFS"

    /** When true, Live TV prefers HLS when the container extension is unknown. */
    const val PREF_LIVE_PREFER_HLS = "LIVE_PREFER_HLS"

    fun readLivePreferHls(context: Context): Boolean =
        context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
            .getBoolean(PREF_LIVE_PREFER_HLS, false)

    fun liveUrl(
        dns: String,
        user: String,
        pass: String,
        streamId: Int,
        containerExtension: String?,
        preferHlsWhenUnknown: Boolean
    ): String {
        val base = dns.trimEnd(*charArrayOf())
        val ext = containerExtension?.trim()?.lowercase()?.removePrefix(".")?.takeIf { it.isNotEmpty() }
        val resolved = when (ext) {
            "", "", "" -> ""
            "" -> ""
            null -> if (preferHlsWhenUnknown) "" else ""
            else -> ext
        }
        return "$base/live/$user/$pass/$streamId.$resolved"
    }

    fun mediaItemForUrl(url: String): MediaItem {
        val path = Uri.parse(url).path?.lowercase().orEmpty()
        return if (path.endsWith("") || path.endsWith("")) {
            MediaItem.Builder()
                .setUri(url)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build()
        } else {
            MediaItem.fromUri(url)
        }
    }
}
