/*
 * Reduces channel names to a base key so quality and backup variants group together, and ranks
 * each group by a tier read from the name; buildAdaptiveCandidates turns that ranking into ordered
 * playback URLs.
 */
package com.belbenix.unitvpro

import java.text.Normalizer
import java.util.Locale

/**
 * Normaliza o nome do canal para que variacoes como "Globo HD", "Globo FHD",
 * "Globo 4K" e "Globo H265" apareçam uma unica vez na lista.
 */
object ChannelQualityHelper {

    fun normalizeBaseName(name: String?): String {
        val safe = (name ?: "")
        // Accents are stripped by NFD decomposition plus removal of combining marks, so OPÇÃO
        // becomes OPCAO.
        val upper = Normalizer.normalize(safe.uppercase(Locale.getDefault()), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")

        var s = upper
        // Applied in order: quality tags, then source or backup labels, then suffix tags only at
        // the very end. Example: GLOBO FHD BR becomes GLOBO, with BR removed only because it ends
        // the string.
        val tokenPatterns = listOf(
            "\\b(8K|4K|UHD|FHD|FULL HD|FULLHD|HD|SD|H265|HEVC|H\\.265|H264|H\\.264|60FPS|50FPS|30FPS)\\b",
            "\\b(LINK ?\\d+|OPC[AÃ]O ?\\d+|OP\\.? ?\\d+|BACKUP|BKP|CDN|AUTO|ALTERNATIVO|ALT|SERVER ?\\d+|SERVIDOR ?\\d+)\\b",
            "\\b(BR|BRA|PT|PLUS|PREMIUM)\\b(?=\\s*$)"
        )
        for (pattern in tokenPatterns) {
            s = s.replace(Regex(pattern), " ")
        }
        s = s.replace(Regex("[¹²³⁴⁵⁶⁷⁸⁹⁰]"), " ")
        s = s.replace(Regex("[^A-Z0-9+ ]"), " ")
        s = s.replace(Regex("\\s+"), " ").trim()

        // A name made only of tags, such as HD, would become empty; the fallback keeps the
        // uppercased original, accents intact.
        if (s.isBlank()) {
            s = (name ?: "").uppercase(Locale.getDefault()).trim()
        }

        return s
    }

    fun displayName(name: String?): String = normalizeBaseName(name)

    fun detectQuality(name: String?): String {
        val upper = (name ?: "").uppercase(Locale.getDefault())
        // Checks run top-down, so 4K HEVC yields UHD/4K and FULL HD never reaches the bare HD
        // test.
        return when {
            upper.contains("8K") -> "8K"
            upper.contains("4K") || upper.contains("UHD") -> "UHD/4K"
            upper.contains("H265") || upper.contains("HEVC") || upper.contains("H.265") -> "H265"
            upper.contains("FHD") || upper.contains("FULL HD") || upper.contains("FULLHD") -> "FHD"
            Regex("\\bHD\\b").containsMatchIn(upper) -> "HD"
            Regex("\\bSD\\b").containsMatchIn(upper) -> "SD"
            else -> "AUTO"
        }
    }

    fun groupVariants(selected: LiveStream, allChannels: List<LiveStream>): List<LiveStream> {
        val base = normalizeBaseName(selected.name)
        val grouped = allChannels
            .filter { normalizeBaseName(it.name) == base }
            .distinctBy { it.streamId }

        if (grouped.isEmpty()) return listOf(selected)

        // Ascending rank puts AUTO and SD before HD and higher tiers; ties fall back to name
        // order.
        return grouped.sortedWith(compareBy<LiveStream> { qualityOrder(detectQuality(it.name)) }.thenBy { it.name })
    }

    fun groupChannelsForDisplay(channels: List<LiveStream>): List<LiveStream> {
        val groups = linkedMapOf<String, MutableList<LiveStream>>()
        channels.forEach { channel ->
            val key = normalizeBaseName(channel.name)
            groups.getOrPut(key) { mutableListOf() }.add(channel)
        }

        // first() keeps the lowest-ranked variant of each group; the result is sorted by base key,
        // not by first appearance.
        return groups.values.map { variants ->
            variants.sortedWith(compareBy<LiveStream> { qualityOrder(detectQuality(it.name)) }.thenBy { it.name }).first()
        }.sortedBy { normalizeBaseName(it.name) }
    }

    private fun qualityOrder(q: String): Int = when (q) {
        "FHD" -> 3
        "H265" -> 4
        "UHD/4K" -> 5
        "8K" -> 6
        "HD" -> 2
        "SD" -> 1
        "AUTO" -> 0
        else -> 9
    }

    fun buildAdaptiveCandidates(
        dns: String,
        user: String,
        pass: String,
        selected: LiveStream,
        allChannels: List<LiveStream>
    ): List<String> {
        // Insertion-ordered set: the selected stream's URLs stay first, and URLs repeated by later
        // variants are kept once.
        val candidates = linkedSetOf<String>()

        candidates.addAll(StreamUrlHelper.buildLiveCandidates(dns, user, pass, selected.streamId))

        groupVariants(selected, allChannels).forEach { variant ->
            candidates.addAll(StreamUrlHelper.buildLiveCandidates(dns, user, pass, variant.streamId))
        }

        return candidates.toList()
    }
}
