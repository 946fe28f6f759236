package com.belbenix.unitvpro

import java.util.Locale

object AdaptiveChannelHelper {

    private val qualityWords = listOf(
        "FULL HD", "FULLHD", "FHD2", "FHD", "FHDR",
        "UHD", "4K", "H265", "HEVC", "H.265",
        "HD", "SD",
        "AUTO", "VIP", "BR", "BRASIL", "BRAZIL",
        "¹", "²", "³"
    )

    /**
     * Remove sufixos de qualidade/divisão, textos entre colchetes/parênteses e marcas de qualidade.
     *
     * Exemplos:
     * GLOBO +¹ FHD -> GLOBO
     * GLOBO HD -> GLOBO
     * GLOBO FHD -> GLOBO
     * ESPORTE PLUS¹ FULL HD -> ESPORTE PLUS
     */
    fun displayName(raw: String?): String {
        var s = raw.orEmpty()

        // Runs again at 42 because removing brackets and quality words can leave a new numbered or
        // quality suffix at the end.
        s = removeDivisionSuffix(s)

        s = s.replace(Regex("\\[[^\\]]*\\]"), " ")
        s = s.replace(Regex("\\([^)]*\\)"), " ")

        for (w in qualityWords) {
            s = s.replace(
                Regex("(?i)(^|\\s|\\||-|_|\\+)${Regex.escape(w)}($|\\s|\\||-|_|\\+)"),
                " "
            )
        }

        s = s.replace(Regex("(?i)\\b(720p|1080p|2160p|480p)\\b"), " ")

        s = removeDivisionSuffix(s)

        s = s.replace(Regex("[|_\\-]+"), " ")
        s = s.replace(Regex("\\s+"), " ").trim()

        // If cleaning leaves nothing (for example "HD" alone), the raw name is kept so the channel
        // never shows blank.
        return if (s.isBlank()) raw.orEmpty() else s
    }

    private fun removeDivisionSuffix(input: String): String {
        var s = input.trim()

        // GLOBO +¹ HD, GLOBO + 1 FHD
        s = s.replace(
            Regex("(?i)(\\s|\\||-|_)*\\+\\s*([0-9]+|[¹²³⁴⁵⁶⁷⁸⁹⁰])?\\s*(HD|FHD|FULLHD|FULL HD|SD|UHD|4K|H265|HEVC|H\\.265|720P|1080P|2160P|480P)?\\s*$"),
            " "
        ).trim()

        // GLOBO ¹ HD
        s = s.replace(
            Regex("(?i)(\\s|\\||-|_)*[¹²³⁴⁵⁶⁷⁸⁹⁰]+\\s*(HD|FHD|FULLHD|FULL HD|SD|UHD|4K|H265|HEVC|H\\.265|720P|1080P|2160P|480P)?\\s*$"),
            " "
        ).trim()

        // GLOBO 1 HD / COMBATE 2 FHD
        val protectedNumberedChannel = isProtectedNumberedChannel(s)

        // Protected names keep their number: "SPORTV 2 HD" stays "SPORTV 2", but "GLOBO 1 HD"
        // becomes "GLOBO".
        if (!protectedNumberedChannel) {
            s = s.replace(
                Regex("(?i)(\\s|\\||-|_)+[0-9]+\\s*(HD|FHD|FULLHD|FULL HD|SD|UHD|4K|H265|HEVC|H\\.265|720P|1080P|2160P|480P)?\\s*$"),
                " "
            ).trim()
        }

        // GLOBO HD / GLOBO FHD / GLOBO UHD / GLOBO 4K sem separador antes
        s = stripTailQuality(s)

        // Só remove número final solto se não for canal protegido.
        if (!isProtectedNumberedChannel(s)) {
            s = s.replace(
                Regex("(?i)(\\s|\\||-|_)+[0-9]+\\s*$"),
                " "
            ).trim()
        }

        return s
    }

    /**
     * A separator is optional, so a glued tag is stripped too: "GLOBOHD" becomes "GLOBO".
     */
    private fun stripTailQuality(value: String): String {
        return value.replace(
            Regex("(?i)(\\s|\\||-|_|\\+)*(HD|FHD|FULLHD|FULL HD|SD|UHD|4K|H265|HEVC|H\\.265|720P|1080P|2160P|480P)\\s*$"),
            " "
        ).trim()
    }

    private fun isProtectedNumberedChannel(input: String): Boolean {
        val n = input
            .uppercase()
            .replace(Regex("\\s+"), " ")
            .trim()

        return Regex(
            "(?i)\\b(ESPN|SPORTV|SPO?RTV|PREMIERE|PFC|HBO|TELECINE|CINEMAX|DISNEY|WARNER|PARAMOUNT|FOX SPORTS|BANDSPORTS)\\s*[0-9]+\\b"
        ).containsMatchIn(n)
    }

    /**
     * Only a-z and 0-9 survive, so accented letters such as "ç" are dropped.
     */
    fun normalizedDisplay(raw: String?): String {
        return displayName(raw)
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "")
    }

    /**
     * Agrupa canais pelo nome limpo e categoria, mantendo a variante de melhor qualidade
     * de cada grupo, exibida com o nome limpo.
     */
    fun groupForDisplay(channels: List<LiveStream>): List<LiveStream> {
        // A null category is keyed as "0", so it groups with channels whose category is "0".
        return channels
            .groupBy { stream ->
                val catKey = stream.categoryId ?: "0"
                "$catKey|${normalizedDisplay(stream.name)}"
            }
            .mapNotNull { (_, group) ->
                group.sortedWith(compareBy<LiveStream> { qualityRank(it.name) }.thenBy { it.name.length }).firstOrNull()
            }
            .map { it.copy(displayName(it.name)) }
            .sortedWith(compareBy<LiveStream> { it.name }.thenBy { it.streamId })
    }

    /**
     * Retorna as variantes do canal com o mesmo nome limpo e categoria, ordenadas por qualidade.
     */
    fun variantsForDisplay(displayChannel: LiveStream, source: List<LiveStream>): List<LiveStream> {
        val normalized = normalizedDisplay(displayChannel.name)
        val category = displayChannel.categoryId

        return source
            .filter { stream ->
                stream.categoryId == category && normalizedDisplay(stream.name) == normalized
            }
            .sortedWith(compareBy<LiveStream> { qualityRank(it.name) }.thenBy { it.streamId })
            .ifEmpty { listOf(displayChannel) }
    }

    fun buildAutoCandidates(
        dns: String,
        user: String,
        pass: String,
        variants: List<LiveStream>
    ): List<String> {
        // URLs keep the variants' order, so the best-quality candidates come first.
        return variants
            .distinctBy { it.streamId }
            .flatMap { stream -> StreamUrlHelper.buildLiveCandidates(dns, user, pass, stream.streamId) }
            .distinct()
    }

    // Menor valor = melhor qualidade.
    private fun qualityRank(raw: String?): Int {
        val n = raw.orEmpty().uppercase()

        // Order matters because these are substring tests. "UHD" and "FHD" both contain "HD", so
        // they must be checked before the plain "HD" rule.
        return when {
            "4K" in n || "UHD" in n || "2160" in n -> 0
            "H265" in n || "HEVC" in n || "H.265" in n -> 1
            "FHD" in n || "FULL HD" in n || "FULLHD" in n || "1080" in n -> 2
            "HD" in n || "720" in n -> 3
            "SD" in n || "480" in n -> 4
            else -> 5
        }
    }
}
