package com.cyvevo.app.data

/**
 * Lembrete de jogo: guarda o jogo serializado em JSON junto com a data
 * (ISO) e o horário (HH:mm) da partida.
 */
data class GameReminder(
    val gameJson: String,
    val dateIso: String,     // "yyyy-MM-dd"
    val timeHHmm: String,    // "HH:mm"
    val title: String,
) {
    /** Calcula millis-epoch da data/hora do jogo (fuso SP).
     *  Devolve `null` se a data/hora não puder ser interpretada. */
    fun targetMillis(): Long? = runCatching {
        val sp = java.util.TimeZone.getTimeZone("America/Sao_Paulo")
        // Locale.US keeps digit parsing independent of the device locale; each call builds its own
        // SimpleDateFormat, which isn't thread-safe.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
            .apply { timeZone = sp }
        // A ParseException from malformed input becomes null via runCatching.
        fmt.parse("$dateIso $timeHHmm")!!.time
    }.getOrNull()
}
