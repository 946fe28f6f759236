/*
 * Groups live streams that are the same channel under one canonical key, so that quality, backup
 * and source variants of a name collapse together. canonicalName runs each name through
 * normalizeBase, normalizeAliases, cleanupCommon and removeFinalBackupNumber, and group,
 * variantsFor and findByReferences all compare streams by that key. qualityLabel classifies a name
 * separately from the key, and sortForAuto orders variants by the rank of that label and then by
 * name. The two ConcurrentHashMap caches, keyed by the raw name string, are the only mutable
 * state.
 */
package com.belbenix.unitvpro

import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object ChannelGrouping {
    /**
     * Maps a raw name to its canonical key; getOrPut on a concurrent map may run the lambda twice
     * under a race, but the same value is stored either way.
     */
    private val keyCache = ConcurrentHashMap<String, String>()
    private val displayCache = ConcurrentHashMap<String, String>()

    /**
     * Drops whole bracketed segments of any of the three bracket kinds, e.g. "ESPN [ALT]" becomes
     * "ESPN ".
     */
    private val bracketRegex = Regex("\\[[^\\]]*\\]|\\([^)]*\\)|\\{[^}]*\\}")
    /**
     * Strips only a list number at the very start, e.g. "12 - ESPN" or "3) ESPN".
     */
    private val leadingNumberRegex = Regex("^[0-9]+\\s*[-.:)]\\s*")
    private val separatorsRegex = Regex("[_/|+\\-]+")
    private val multipleSpaceRegex = Regex("\\s+")
    /**
     * The optional trailing number means a tag and its counter vanish together, e.g. "FHD 2" or
     * "HD-1"; the lookarounds stop "HD" matching inside a longer word.
     */
    private val qualityRegex = Regex(
        "(?<![A-Z0-9])(?:FULL\\s*HD|FHD\\+?|H\\.?\\s?265|H\\s?265|X265|HEVC|UHD|4K|2K|QHD|HDR|1080P?|720P?|480P?|360P?|60\\s*FPS|50\\s*FPS|HD|SD|AUTO|AUTOMATICO|AUTOMÁTICO|LOW|MEDIUM|HIGH)(?:\\s*[-_.]?\\s*\\d{1,3})?(?![A-Z0-9])",
        RegexOption.IGNORE_CASE
    )
    /**
     * Anchored at both ends, so it tests a whole compacted token rather than searching inside one.
     */
    private val exactQualityTokenRegex = Regex(
        "^(?:FULLHD|FHD\\+?|H265|X265|HEVC|UHD|4K|2K|QHD|HDR|1080P?|720P?|480P?|360P?|HD|SD|AUTO|AUTOMATICO|LOW|MEDIUM|HIGH)\\d{0,3}$",
        RegexOption.IGNORE_CASE
    )
    /**
     * Includes the lone letter "L", so "L2" or "L 2" is removed along with the other source tags.
     */
    private val noiseRegex = Regex(
        "(?<![A-Z0-9])(?:CDN|CND|VIP|BACKUP|BKP|ALT|ALTERNATIVO|ALTERNATIVA|OPC[AÃ]O|OPCAO|LINK|L|SERVIDOR|SERVER|SOURCE|TESTE|P2P|RAW|PLUS)(?:\\s*\\d{0,3})?(?![A-Z0-9])",
        RegexOption.IGNORE_CASE
    )
    private val countryNoiseRegex = Regex(
        "(?<![A-Z0-9])(?:BR|PT|PORTUGUES|PORTUGUÊS|BRAZIL|BRASIL|LOCAL)(?![A-Z0-9])",
        RegexOption.IGNORE_CASE
    )

    /**
     * Uppercases first, then folds look-alike punctuation and invisible spaces to ASCII, and folds
     * super- and subscript digits to plain digits.
     */
    private fun normalizeBase(value: String): String {
        var normalized = value.uppercase(Locale.getDefault())
            .replace('｜', '|')
            .replace('–', '-')
            .replace('—', '-')
            .replace('：', ':')
            .replace("\u00A0", " ")
            .replace("\u200B", " ")
            .replace("\u200C", " ")
            .replace("\u200D", " ")

        normalized = normalized
            .replace('⁰', '0')
            .replace('¹', '1')
            .replace('²', '2')
            .replace('³', '3')
            .replace('⁴', '4')
            .replace('⁵', '5')
            .replace('⁶', '6')
            .replace('⁷', '7')
            .replace('⁸', '8')
            .replace('⁹', '9')
            .replace('₀', '0')
            .replace('₁', '1')
            .replace('₂', '2')
            .replace('₃', '3')
            .replace('₄', '4')
            .replace('₅', '5')
            .replace('₆', '6')
            .replace('₇', '7')
            .replace('₈', '8')
            .replace('₉', '9')

        // NFD splits accented letters into base plus combining mark, and removing \p{Mn} keeps the
        // base, e.g. "SÃO" becomes "SAO".
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")

        return normalized
    }

    /**
     * Expects normalizeBase output, which is uppercase and accent-free; replacements run in
     * sequence, so "GLOBO R.J" is handled before "GLOBO RJ", and later rules see earlier results.
     */
    private fun normalizeAliases(value: String): String {
        var normalized = value
        normalized = normalized.replace("TV GLOBO", "GLOBO")
        normalized = normalized.replace("REDE GLOBO", "GLOBO")
        normalized = normalized.replace("GLOBO TV", "GLOBO")
        normalized = normalized.replace("GLOBO R.J", "GLOBO RIO")
        normalized = normalized.replace("GLOBO RJ", "GLOBO RIO")
        normalized = normalized.replace("GLOBO RIO DE JANEIRO", "GLOBO RIO")
        normalized = normalized.replace("GLOBO RIO JANEIRO", "GLOBO RIO")
        normalized = normalized.replace("GLOBO BSB", "GLOBO BRASILIA")
        normalized = normalized.replace("GLOBO DF", "GLOBO BRASILIA")
        normalized = normalized.replace("GLOBO BRASILIA DF", "GLOBO BRASILIA")
        normalized = normalized.replace("GLOBO SAO PAULO", "GLOBO SP")
        normalized = normalized.replace("GLOBO S PAULO", "GLOBO SP")

        // RJ e RIO DE JANEIRO isolados viram RIO.
        normalized = normalized.replace(Regex("\\bRJ\\b"), "RIO")
        normalized = normalized.replace(Regex("\\bRIO DE JANEIRO\\b"), "RIO")
        return normalized
    }

    /**
     * Removes dots, dashes, underscores and spaces before the anchored match, so a token like
     * "1080P" or "HEVC2" is caught as a whole.
     */
    private fun isRemovableToken(token: String): Boolean {
        val compact = token.uppercase(Locale.getDefault())
            .replace(".", "")
            .replace("-", "")
            .replace("_", "")
            .replace(" ", "")
        return exactQualityTokenRegex.matches(compact)
    }

    private fun stripTokenNoise(value: String): String {
        return value.split(multipleSpaceRegex)
            .filter { it.isNotBlank() }
            .filterNot { isRemovableToken(it) }
            .joinToString(" ")
    }

    private fun cleanupCommon(value: String): String {
        var s = value
        s = s.replace(bracketRegex, " ")
        s = s.replace(leadingNumberRegex, " ")
        s = s.replace(separatorsRegex, " ")
        s = s.replace(qualityRegex, " ")
        s = s.replace(noiseRegex, " ")
        s = s.replace(countryNoiseRegex, " ")
        s = s.replace(Regex("[^A-Z0-9& ]+"), " ")
        s = s.trim()
        s = s.replace(multipleSpaceRegex, " ")
        // A second, token-based pass catches quality tokens the contextual regexes left behind;
        // the space collapse is repeated because removals can leave double gaps.
        s = stripTokenNoise(s).trim()
        s = s.replace(multipleSpaceRegex, " ")
        return s
    }

    /**
     * Applies only to keys starting with "GLOBO ", e.g. "GLOBO SP 2" becomes "GLOBO SP"; other
     * channels keep trailing numbers such as "SPORTV 2".
     */
    private fun removeFinalBackupNumber(value: String): String {
        val s = value.trim()
        return if (s.startsWith("GLOBO ")) {
            s.replace(Regex("\\s+[0-9]{1,3}$"), "").trim()
        } else {
            s
        }
    }

    /**
     * Example: "Globo RJ FHD 2" becomes "GLOBO RIO FHD 2" after aliasing and "GLOBO RIO" after
     * cleanup. If cleanup leaves nothing, e.g. for "HD", the key falls back to the normalized name
     * "HD".
     */
    fun canonicalName(name: String): String {
        return keyCache.getOrPut(name) {
            var s = normalizeAliases(normalizeBase(name))
            s = cleanupCommon(s)
            s = removeFinalBackupNumber(s)
            s.ifBlank { normalizeBase(name).trim() }
        }
    }

    private fun humanizeCanonical(key: String): String {
        val clean = key.trim().replace(multipleSpaceRegex, " ")
        if (clean.isBlank()) return clean
        return clean.uppercase(Locale.getDefault())
    }

    /**
     * Falls back to the trimmed, uppercased raw name only when the key is blank.
     */
    fun displayName(name: String): String {
        return displayCache.getOrPut(name) {
            val key = canonicalName(name)
            humanizeCanonical(key).ifBlank { name.trim().uppercase(Locale.getDefault()) }
        }
    }

    /**
     * Branches are tested in order, so a name carrying both "4K" and "HEVC" is labelled "UHD". The
     * lookbehind stops the "HD" branch matching inside "FHD".
     */
    fun qualityLabel(name: String): String {
        val s = normalizeBase(name)
        return when {
            hasQualityPattern(s, "4K|UHD") -> "UHD"
            hasQualityPattern(s, "H\\.?\\s?265|H\\s?265|HEVC|X265") -> "H265"
            hasQualityPattern(s, "FULL\\s*HD|FHD\\+?|1080P?|1080") -> "FHD"
            hasQualityPattern(s, "HD|720P?|720") -> "HD"
            hasQualityPattern(s, "SD|480P?|480|360P?|360") -> "SD"
            hasQualityPattern(s, "AUTO|AUTOMATICO|AUTOMÁTICO") -> "AUTO"
            else -> "ORIGINAL"
        }
    }

    /**
     * Builds the same tag-plus-optional-number shape as qualityRegex around the given
     * alternatives, compiled anew on every call.
     */
    private fun hasQualityPattern(s: String, pattern: String): Boolean {
        val regex = Regex(
            "(?<![A-Z0-9])(?:" + pattern + ")(?:\\s*[-_.]?\\s*\\d{0,3})?(?![A-Z0-9])",
            RegexOption.IGNORE_CASE
        )
        return regex.containsMatchIn(s)
    }

    /**
     * Lower ranks sort first: HD, then FHD, H265, UHD, SD, AUTO, ORIGINAL, and anything unknown
     * last.
     */
    private fun qualityRank(label: String): Int {
        return when (label) {
            "UHD" -> 3
            "FHD" -> 1
            "H265" -> 2
            "HD" -> 0
            "SD" -> 4
            "AUTO" -> 5
            "ORIGINAL" -> 6
            else -> 7
        }
    }

    fun sortForAuto(variants: List<LiveStream>): List<LiveStream> {
        // distinctBy keeps the first stream for each streamId before sorting; ties in rank are
        // ordered by uppercased name.
        return variants.distinctBy { it.streamId }.sortedWith(
            compareBy<LiveStream> { qualityRank(qualityLabel(it.name)) }
                .thenBy { it.name.uppercase(Locale.getDefault()) }
        )
    }

    fun bestDisplayVariant(variants: List<LiveStream>): LiveStream {
        // A non-empty input always yields a first element; an empty list reaches variants.first()
        // and throws NoSuchElementException.
        return sortForAuto(variants).firstOrNull() ?: variants.first()
    }

    fun group(channels: List<LiveStream>): List<ChannelGroup> {
        if (channels.isEmpty()) return emptyList()

        // Streams with blank names are skipped, so no group is keyed on them.
        val map = LinkedHashMap<String, MutableList<LiveStream>>()
        channels.asSequence()
            .filter { it.name.isNotBlank() }
            .forEach { stream ->
                val key = canonicalName(stream.name)
                map.getOrPut(key) { mutableListOf() }.add(stream)
            }

        return map.map { (key, streams) ->
            val sortedStreams = sortForAuto(streams)
            // Takes the first non-blank icon in sorted variant order, so the preferred quality
            // supplies the icon when it has one; the icon is null when no variant has one.
            val icon = sortedStreams.firstOrNull { !it.streamIcon.isNullOrBlank() }?.streamIcon
            ChannelGroup(
                key = key,
                displayName = humanizeCanonical(key),
                icon = icon,
                variants = sortedStreams
            )
        }.sortedWith(compareBy { it.displayName.uppercase(Locale.getDefault()) })
    }

    /**
     * Example: names "X HD", "X FHD" and "X" give labels HD, FHD and ORIGINAL; ORIGINAL is
     * dropped, giving "AUTO • HD • FHD".
     */
    fun qualitySummary(variants: List<LiveStream>): String {
        val labels = sortForAuto(variants)
            .map { qualityLabel(it.name) }
            .filter { it != "ORIGINAL" && it != "AUTO" }
            .distinct()

        return if (labels.isEmpty()) {
            "QUALIDADE: AUTO"
        } else {
            "AUTO • " + labels.joinToString(" • ")
        }
    }

    fun variantsFor(channel: LiveStream, allChannels: List<LiveStream>): List<LiveStream> {
        val key = canonicalName(channel.name)
        val variants = allChannels.filter { canonicalName(it.name) == key }
        // If no stream in allChannels shares the key, the channel itself is returned as its only
        // variant.
        return sortForAuto(variants.ifEmpty { listOf(channel) })
    }

    fun findByReference(reference: String?, allChannels: List<LiveStream>): List<LiveStream> {
        return findByReferences(listOfNotNull(reference), allChannels)
    }

    /**
     * Tries three passes, each returning as soon as it finds anything: exact streamId for numeric
     * references, then equal canonical keys, then containment of whole keys in either direction.
     */
    fun findByReferences(references: List<String>, allChannels: List<LiveStream>): List<LiveStream> {
        val cleanReferences = references
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        if (cleanReferences.isEmpty()) return emptyList()

        // Primeiro tenta acerto exato por stream_id.
        cleanReferences.forEach { reference ->
            val id = reference.toIntOrNull() ?: return@forEach
            val exact = allChannels.filter { it.streamId == id }
            if (exact.isNotEmpty()) return sortForAuto(exact)
        }

        val wantedKeys = cleanReferences
            .map { canonicalName(it) }
            .filter { it.isNotBlank() }
            .distinct()

        val byKey = allChannels.filter { wantedKeys.contains(canonicalName(it.name)) }
        if (byKey.isNotEmpty()) return sortForAuto(byKey)

        // Último recurso: parcial por chave inteira, nunca por token isolado.
        val partial = allChannels.filter { stream ->
            val key = canonicalName(stream.name)
            wantedKeys.any { target -> key.contains(target) || target.contains(key) }
        }
        // May be empty when no key relates to any reference.
        return sortForAuto(partial)
    }
}
