package com.cyvevo.app.data

/**
 * Motor de casamento entre canais da lista IPTV e o texto "onde assistir".
 * Logica pura, sem dependencias de rede/Android.
 */
object GameChannelMatch {

    /**
     * Canal candidato com score em tres eixos: total, prioridade de marca e tier.
     */
    class Candidate(
        val channel: LiveStream,
        val total: Int,
        val priority: Int,
        val tier: Int,
    )

    /** Palavras-chave (minusculas) -> rotulo do canal usado no fallback do YouTube. */
    private val YOUTUBE_KEYWORDS: LinkedHashMap<String, String> = linkedMapOf(
        "goat" to "CANAL GOAT",
        "caz" to "CAZETV",
        "nsports" to "NSPORTS",
        "xsports" to "XSPORTS",
        "cbftv" to "CBF TV",
        "nossofutebol" to "NOSSO FUTEBOL",
        "dazn" to "DAZN",
        "twitch" to "TWITCH",
    )

    /** Quebra os labels do "onde assistir" por `,`, `|`, `/`, `;` e `&`. */
    private val SPLIT_REGEX = Regex("[,|/;&]+")

    /**
     * Captura o conteudo entre parenteses para salvar canais com alias curto
     * (exemplo: "ESPN BRASIL (ESPN BR)").
     */
    private val PAREN_REGEX = Regex("\\(([^)]*)\\)")

    /**
     * Familias de marca: token forte + maior variante numerada considerada (sportv4, espn6).
     * Usada pelo [score] para decidir se dois nomes da mesma familia podem casar.
     * Variantes infantis da Disney sao tratadas em [KIDS_DISNEY].
     */
    private val BRAND_FAMILIES: List<Pair<String, Int>> = listOf(
        "SPORTV" to 4, "ESPN" to 6, "PREMIERE" to 8, "COMBATE" to 4,
        "DISNEY" to 1, "STARPLUS" to 1, "CAZE" to 1, "GLOBO" to 1, "SBT" to 1, "BAND" to 1,
    )

    /**
     * Ordem das chaves importa: vale a primeira marca contida no nome, entao
     * ESPN ganha sobre Disney.
     */
    private val BRAND_PRIORITY: LinkedHashMap<String, Int> = linkedMapOf(
        "ESPN" to 100,
        "SPORTV" to 90,
        "PREMIERE" to 80,
        "DISNEY" to 70,
        "STARPLUS" to 70,
        "COMBATE" to 60,
        "GLOBO" to 50,
        "CAZE" to 50,
        "SBT" to 50,
        "BAND" to 50,
    )

    /** Variantes infantis da Disney, que nunca casam com a familia DISNEY. */
    private val KIDS_DISNEY: List<String> =
        listOf("DISNEYCHANNEL", "DISNEYJUNIOR", "DISNEYJR", "DISNEYXD", "DISNEYCINEMA")

    /** Streamings/VOD: ficam no tier 1. PPV fica no tier 2. */
    private val STREAMING_KEYS: List<String> = listOf(
        "DISNEY", "STARPLUS", "PRIMEVIDEO", "AMAZONPRIME", "HBOMAX", "PARAMOUNTPLUS", "GLOBOPLAY", "NETFLIX", "APPLETV",
    )

    /**
     * Variante numerica do nome para a familia [key] quando ele e "KEY+num"
     * (sportv4 -> 4). Retorna 0 se a familia aparece sem numero e -1 se ela
     * nao aparece.
     */
    private fun numberedVariant(n: String, key: String, variants: Int): Int {
        // A number above [variants] is not recognised, so "ESPN7" returns 0, the same as a plain
        // "ESPN".
        if (!n.contains(key)) return -1
        for (k in variants downTo 1) {
            if (n.contains(key + k)) return k
        }
        return 0
    }

    /**
     * Ranking de marca usado como desempate: quanto maior, melhor. Nomes com
     * PPV perdem 1000.
     */
    private fun priorityRank(n: String): Int {
        val rank = BRAND_PRIORITY.entries.firstOrNull { n.contains(it.key) }?.value ?: 20
        // Subtracting 1000 always ranks PPV below any non-PPV brand. A name with no listed brand
        // gets 20.
        return if ("PPV" in n) rank - 1000 else rank
    }

    /**
     * Score entre o nome normalizado do canal [n] e um label normalizado [ch]:
     * igualdade exata ganha 1000; marcas de [BRAND_FAMILIES] so casam quando os
     * dois lados a citam e as variantes numeradas sao compativeis; fora das
     * familias vale substring. -1 quando nao combina.
     */
    private fun score(n: String, ch: String): Int {
        if (n == ch) return 1000

        // Only the first family in list order that either side mentions decides the result, since
        // every path below returns. Reordering BRAND_FAMILIES changes results for names that carry
        // two brands.
        for ((key, variants) in BRAND_FAMILIES) {
            val asky = n.contains(key)
            val chy = ch.contains(key)
            if (!asky && !chy) continue // familia irrelevante
            if (!asky || !chy) return -1 // apenas um lado declara a marca => nao combina

            // Para Disney, canal infantil nunca substitui o canal generico pedido.
            if (key == "DISNEY" && KIDS_DISNEY.any { n.contains(it) }) return -1

            // Label numerado e numero diferente no canal => canais distintos (sportv3 != sportv4).
            val askNum = numberedVariant(n, key, variants)
            val chNum = numberedVariant(ch, key, variants)
            // An unnumbered label accepts any numbered channel: label "SPORTV" against "SPORTV3"
            // scores 800, and against "SPORTV1" scores 900.
            if (chNum > 0 && askNum != chNum) return -1
            if (chNum == 0 && askNum == 1) return 900 // label sem numero contra "marca 1"
            return 800
        }

        // Substring; so chega aqui fora das familias de marca.
        if (ch.length >= 3 && n.contains(ch)) return 650
        if (n.length >= 3 && ch.contains(n)) return 500

        return -1
    }

    /** Tier por tipo de transmissao: 0 canal, 1 streaming, 2 PPV. */
    private fun tier(n: String): Int = when {
        "PPV" in n -> 2
        STREAMING_KEYS.any { it in n } -> 1
        else -> 0
    }

    /**
     * Casa os labels do "onde assistir" com os canais do [catalog], ordenados por
     * tier, score total e prioridade de marca.
     */
    fun matchChannels(
        whereWatch: String?,
        catalog: List<LiveStream>,
        categories: List<LiveCategory> = emptyList(),
        aliasMap: Map<String, String> = emptyMap(),
        officialBroadcast: String? = null,
    ): List<LiveStream> {
        // A non-blank officialBroadcast replaces whereWatch entirely, and aliases are not applied
        // to it.
        val source = if (officialBroadcast.isNullOrBlank()) {
            applyAliases(whereWatch, aliasMap)
        } else {
            officialBroadcast
        }
        // The return inside ifEmpty exits matchChannels when no label survives parsing.
        val espn = parseLabels(source).ifEmpty { return emptyList() }

        // IDs das categorias cujo nome contem algum label; canais nelas ganham bonus.
        val sportCatIds = categories.filter { category ->
            val category2 = GameChannelMatch.normalize(category.category_name)
            espn.any { category2.contains(it) }
        }.map { it.category_id }.toSet()

        return catalog.asSequence()
            .filter { it.name.isNotBlank() }
            .distinctBy { it.stream_id }
            .mapNotNull { channel ->
                val n = normalize(channel.name)
                if (n.length < 2) return@mapNotNull null
                // Best label score plus a 300 bonus for a matching category. A channel in such a
                // category is kept even when no label matches, because -1 + 300 = 299 is not
                // negative.
                val s = espn.maxOf { score(n, it) } +
                    (if (sportCatIds.contains(channel.category_id)) 300 else 0)
                if (s < 0) null else
                Candidate(
                    channel = channel,
                    total = s,
                    priority = priorityRank(n),
                    tier = tier(n),
                )
            }
            // Tier manda antes do score; a prioridade de marca so desempata.
            .sortedWith(
                compareBy<Candidate> { it.tier }
                    .thenByDescending { it.total }
                    .thenByDescending { it.priority },
            )
            .map { it.channel }
            .toList()
    }

    fun youtubeFallbackLabel(channelLabel: String?): String {
        val lower = channelLabel.orEmpty().lowercase()
        // The first keyword found, in map order, picks the label. With no match the result is
        // "YouTube - YouTube".
        val canal = YOUTUBE_KEYWORDS.entries
            .firstOrNull { it.key in lower }
            ?.value
            ?: "YouTube"
        return "YouTube - $canal"
    }

    fun youtubeSearchQuery(homeName: String, awayName: String): String = "$homeName x $awayName ao vivo"

    private fun applyAliases(
        whereWatch: String?,
        aliasMap: Map<String, String>,
    ): String? {
        if (whereWatch.isNullOrBlank() || aliasMap.isEmpty()) return whereWatch
        // Keys are compared uppercased and trimmed. If two keys collide after that, the later one
        // wins.
        val aliasByToken = aliasMap.mapKeys { it.key.uppercase().trim() }
        // Only commas split tokens here, so "ESPN / SPORTV" is looked up as one token.
        return whereWatch.split(',')
            .map { rawToken ->
                val token = rawToken.trim()
                val matchedAlias = aliasByToken[token.uppercase()]
                matchedAlias ?: token
            }
            .joinToString(", ")
    }

    private fun parseLabels(whereWatch: String?): List<String> {
        if (whereWatch.isNullOrBlank()) return emptyList()
        // Removes duplicate labels while keeping their first-seen order.
        val labels = LinkedHashSet<String>()
        SPLIT_REGEX.split(whereWatch).forEach { rawToken ->
            val token = rawToken.trim()
            if (token.isEmpty()) return@forEach

            // Only the first parenthesised group supplies aliases. Later groups are removed
            // without being used.
            val explicitAliases = PAREN_REGEX.find(token)
            explicitAliases?.groupValues?.get(1)
                ?.split(SPLIT_REGEX)
                ?.forEach { alias ->
                    val normalized = normalize(alias)
                    if (normalized.length >= 2) labels += normalized
                }

            val withoutAliases = PAREN_REGEX.replace(token, " ")
            val normalizedBase = normalize(withoutAliases)
            if (normalizedBase.length >= 2) labels += normalizedBase
        }
        return labels.toList()
    }

    /** Tier (0 canal, 1 streaming, 2 PPV) pelo nome do canal. */
    fun tierOf(channelName: String): Int = tier(normalize(channelName))

    /**
     * Spaces and punctuation are dropped after the accents are folded, so "SporTV 2" and "SPORT TV
     * 2" both become "SPORTV2". Letters not listed here, such as Ñ, are kept unchanged.
     */
    private fun normalize(s: String): String = s.uppercase()
        .replace('É', 'E').replace('È', 'E').replace('Ê', 'E').replace('Ë', 'E')
        .replace('Á', 'A').replace('À', 'A').replace('Â', 'A').replace('Ã', 'A').replace('Ä', 'A')
        .replace('Í', 'I').replace('Ì', 'I').replace('Î', 'I').replace('Ï', 'I')
        .replace('Ó', 'O').replace('Ò', 'O').replace('Ô', 'O').replace('Õ', 'O').replace('Ö', 'O')
        .replace('Ú', 'U').replace('Ù', 'U').replace('Û', 'U').replace('Ü', 'U')
        .replace('Ç', 'C')
        .filter { it.isLetterOrDigit() }
        // invariante explicito: SPORTTV tem que colapsar em SPORTV
        .replace("SPORTTV", "SPORTV")
}
