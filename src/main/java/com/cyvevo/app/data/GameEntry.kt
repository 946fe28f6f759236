package com.cyvevo.app.data

import kotlinx.serialization.json.JsonObject

/**
 * Parsed fields of one game; the source object is kept in raw.
 */
data class GameEntry(
    val raw: JsonObject,
    val homeName: String,
    val homeImage: String,
    val awayName: String,
    val awayImage: String,
    val leagueName: String,
    val leagueImage: String,
    val dateIso: String,
    val horario: String,
    val status: String,
    val scoreHome: String?,
    val scoreAway: String?,
    val currentMinute: String?,
    val period: String?,
    val canal: String?,
) {
    /**
     * Built on each read, e.g. "Flamengo x Vasco".
     */
    val title: String get() = "$homeName x $awayName"
}

/** Data de hoje em "yyyy-MM-dd", no fuso de São Paulo, o mesmo dos horários dos jogos. */
fun todayIso(): String =
    java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        .apply { timeZone = java.util.TimeZone.getTimeZone("America/Sao_Paulo") }
        .format(java.util.Date())
