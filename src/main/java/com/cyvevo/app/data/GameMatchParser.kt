/*
 * Turns a match's raw JSON object into screen data: one side's lineup, its starters grouped by
 * tactical line, stat rows and incidents. Each public parser reads one top-level key and returns
 * null or an empty list when that key or its expected shape is missing, so callers need no extra
 * checks. All field reads go through the private str, int, double and bool helpers. linesFor works
 * on a parsed TeamLineup rather than on JSON.
 */
package com.cyvevo.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Parsers puros sobre a resposta da API (match / lineups / live_stats /
 * incidents). Sem estado, sem Android.
 */
object GameMatchParser {

    /** Escalação de um lado (home/away) a partir de raw.lineups.
     *  Os jogadores (players/bench/substitutes) trazem replaced_by_player_id;
     *  o nome do substituto vem casando esse id com os jogadores de players e bench. */
    fun parseLineup(raw: JsonObject, side: String): TeamLineup? {
        // A missing lineups object, or a missing side such as "home", yields null rather than an
        // empty lineup.
        val lineups = raw["lineups"] as? JsonObject ?: return null
        val sideObj = lineups[side] as? JsonObject ?: return null
        val formation = sideObj.str("formation").orEmpty()
        val players = sideObj["players"] as? JsonArray
        // The substitutes array is read only when bench is absent or is not an array.
        val bench = (sideObj["bench"] as? JsonArray) ?: (sideObj["substitutes"] as? JsonArray)

        // player_id -> nome, para resolver o substituto nos titulares.
        val nameById = (players.orEmpty() + bench.orEmpty())
            .mapNotNull { (it as? JsonObject)?.let { o -> o.int("player_id")?.let { id -> id to o.str("name").orEmpty() } } }
            .toMap()

        // Starters and substitutes share nameById, which is built from both lists, so a starter
        // replaced by a bench player gets that player's name. When two entries share a player_id,
        // toMap keeps the later one, which is the bench entry.
        val starters = players?.mapNotNull { (it as? JsonObject)?.toPlayer(nameById) }.orEmpty()
        val subs = bench?.mapNotNull { (it as? JsonObject)?.toPlayer(nameById) }.orEmpty()
        // A side that has a formation but no parsable players still returns null.
        if (starters.isEmpty() && subs.isEmpty()) return null
        return TeamLineup(formation, starters, subs)
    }

    /**
     * Any present sub_out value marks the player as subbed out. replacedByName stays null when the id
     * is not in nameById.
     */
    private fun JsonObject.toPlayer(nameById: Map<Int, String>): MatchPlayer = MatchPlayer(
        name = str("name").orEmpty(),
        number = str("jersey_number").orEmpty(),
        position = str("position").orEmpty(),
        photoUrl = str("img_url").orEmpty(),
        yellowCard = bool("yellow_card"),
        redCard = bool("red_card"),
        subbedOut = str("sub_out") != null,
        goals = int("goals") ?: 0,
        replacedByName = int("replaced_by_player_id")?.let { nameById[it] },
    )

    /** Agrupa os titulares por linha tática (G, D, M, F). */
    fun linesFor(lineup: TeamLineup): List<List<MatchPlayer>> =
        listOf("G", "D", "M", "F").mapNotNull { pos ->
            lineup.starters.filter { it.position == pos }.takeIf { it.isNotEmpty() }
        }

    /** Estatísticas de partida de raw.live_stats (home/away). */
    fun parseStats(raw: JsonObject): List<MatchStat> {
        // Every row needs both home and away, so the whole list is empty if either one is missing.
        val live = raw["live_stats"] as? JsonObject ?: return emptyList()
        val home = live["home"] as? JsonObject ?: return emptyList()
        val away = live["away"] as? JsonObject ?: return emptyList()

        // A row is dropped when either side lacks the key, so a row never shows a value for only
        // one team. For example, possession 55 and 45 gives "55%" and "45%".
        fun row(label: String, key: String, suffix: String = ""): MatchStat? {
            val h = home.str(key) ?: home.int(key)?.toString() ?: home.double(key)?.let { "%.1f".format(it) }
                ?: return null
            val a = away.str(key) ?: away.int(key)?.toString() ?: away.double(key)?.let { "%.1f".format(it) }
                ?: return null
            return MatchStat(label, "$h$suffix", "$a$suffix")
        }

        // listOfNotNull keeps the fixed order below and leaves out rows that were dropped.
        return listOfNotNull(
            row("Posse de bola", "ball_possession", "%"),
            row("Finalizações", "total_shots"),
            row("Chutes a gol", "shots_on_target"),
            row("Passes certos", "accurate_passes"),
            row("Faltas", "fouls"),
            row("Impedimentos", "offsides"),
            row("Disputas ganhas", "duels"),
            row("Chances (xG)", "expected_goals"),
        )
    }

    /** Lances de raw.incidents. */
    fun parseIncidents(raw: JsonObject): List<MatchIncident> {
        // Entries that are not objects are skipped, and a missing minute becomes an empty string.
        val arr = raw["incidents"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // When an incident has no text, its type picks the label.
            val type = o.str("type").orEmpty()
            MatchIncident(
                minute = o.str("minute") ?: o.int("minute")?.toString().orEmpty(),
                type = type,
                text = o.str("text") ?: incidentLabel(type),
            )
        }
    }

    /**
     * Both spellings of the card types map to the same label. An unknown type is shown as-is, and
     * a blank type becomes "Evento".
     */
    private fun incidentLabel(type: String): String = when (type) {
        "goal" -> "⚽ Gol"
        "redcard", "red_card" -> "🟥 Cartão vermelho"
        "yellowcard", "yellow_card" -> "🟨 Cartão amarelo"
        "substitution" -> "⇄ Substituição"
        "var" -> "🟣 VAR"
        "period" -> "Intervalo"
        else -> type.ifBlank { "Evento" }
    }

    /**
     * Returns the content of any primitive as text, including numbers and booleans. Both a JSON
     * null and the literal string "null" count as missing.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull || (it.isString && it.content == "null") }?.content

    /**
     * Only integer content parses, so 3.5 gives null.
     */
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.intOrNull

    private fun JsonObject.double(key: String): Double? =
        (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull()

    /**
     * A missing key or a value that is not a boolean counts as false.
     */
    private fun JsonObject.bool(key: String): Boolean =
        (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
}
