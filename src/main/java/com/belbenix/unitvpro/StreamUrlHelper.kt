package com.belbenix.unitvpro

import android.net.Uri

/**
 * Normaliza URLs candidatas para live/VOD de forma repetível.
 */
object StreamUrlHelper {

    /** Gera até 4 candidatos de URL ao vivo preservando a ordem de tentativa. */
    fun buildLiveCandidates(dns: String, user: String, pass: String, streamId: Int): List<String> {
        val base = dns.trimEnd('/')
        val candidates = linkedSetOf(
            "$base/live/$user/$pass/$streamId.ts",
            "$base/live/$user/$pass/$streamId.m3u8",
            "$base/live/$user/$pass/$streamId/index.m3u8",
            "$base/live/$user/$pass/$streamId.mpd"
        )
        return candidates.toList()
    }

    /**
     * Gera candidatos VOD trocando a extensão da URL por containers alternativos.
     * Mantém sempre a URL original na primeira posição.
     */
    fun buildVodCandidates(primaryUrl: String, preferredContainer: String? = null): List<String> {
        if (primaryUrl.isBlank()) return emptyList()
        val candidates = linkedSetOf<String>()
        candidates.add(primaryUrl)

        val uri = Uri.parse(primaryUrl)
        val rawPath = uri.encodedPath ?: return candidates.toList()
        val lastSegment = rawPath.substringAfterLast('/')

        // Sem extensão no último segmento não há container para trocar.
        val dot = lastSegment.lastIndexOf('.')
        // This also rejects names that start with a dot, such as ".mp4".
        if (dot <= 0) return candidates.toList()

        val prefix = rawPath.removeSuffix(lastSegment)
        val base = lastSegment.substring(0, dot)
        val fallbackContainers = linkedSetOf<String>().apply {
            // A trimmed, lowercased preferred container is tried before the defaults, and the set
            // drops its later duplicate.
            preferredContainer?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let(::add)
            addAll(listOf("mp4", "mkv", "avi", "ts", "m3u8"))
        }

        // The set skips the original's own extension, so "a.mp4" adds only a.mkv, a.avi, a.ts and
        // a.m3u8.
        fallbackContainers.forEach { ext ->
            candidates.add(uri.buildUpon().encodedPath("$prefix$base.$ext").build().toString())
        }
        return candidates.toList()
    }
}
