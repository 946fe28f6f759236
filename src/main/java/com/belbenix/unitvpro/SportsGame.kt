/*
 * Describes one game as read by Gson from feeds that name their fields differently. It covers the
 * teams, competition, time, date, scores, status and the channels showing the game. Every field is
 * a nullable string or list that defaults to null, so a feed that leaves a field out still parses.
 * The comparators above turn null horario and dataJogo into empty text.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class SportsGame(
    @SerializedName(
        value = "titulo",
        alternate = ["title", "name", "jogo", "match", "evento"]
    ) val titulo: String? = null,

    @SerializedName(
        value = "competicao",
        alternate = ["campeonato", "league", "competition", "liga"]
    ) val competicao: String? = null,

    @SerializedName(
        value = "horario",
        alternate = ["hora", "time", "hour", "start", "data_evento"]
    ) val horario: String? = null,

    @SerializedName(
        value = "data_jogo",
        alternate = ["dataJogo", "date_text", "dia", "dataTexto"]
    ) val dataJogo: String? = null,

    @SerializedName(
        value = "time1",
        alternate = ["home", "home_team", "mandante", "team_home", "casa", "teamA"]
    ) val time1: String? = null,

    @SerializedName(
        value = "time2",
        alternate = ["away", "away_team", "visitante", "team_away", "fora", "teamB"]
    ) val time2: String? = null,

    @SerializedName(
        value = "img_time1_url",
        alternate = ["home_logo", "logo_time1", "escudo_time1", "home_badge", "img1"]
    ) val imgTime1Url: String? = null,

    @SerializedName(
        value = "img_time2_url",
        alternate = ["away_logo", "logo_time2", "escudo_time2", "away_badge", "img2"]
    ) val imgTime2Url: String? = null,

    @SerializedName(
        value = "img_competicao_url",
        alternate = ["competition_logo", "league_logo", "logo_competicao", "logo_campeonato"]
    ) val imgCompeticaoUrl: String? = null,

    @SerializedName(
        value = "status",
        alternate = ["situacao"]
    ) val status: String? = null,

    @SerializedName(
        value = "placar_time1",
        alternate = ["score1", "home_score", "placar1", "homeScore", "score_home", "gols_time1", "goals_home", "home_goals"]
    ) val placarTime1: String? = null,

    @SerializedName(
        value = "placar_time2",
        alternate = ["score2", "away_score", "placar2", "awayScore", "score_away", "gols_time2", "goals_away", "away_goals"]
    ) val placarTime2: String? = null,

    @SerializedName(
        value = "minuto",
        alternate = ["minute", "tempo"]
    ) val minuto: String? = null,

    @SerializedName(
        value = "placar",
        alternate = ["score", "resultado", "result", "score_text"]
    ) val placar: String? = null,

    @SerializedName(
        value = "status_text",
        alternate = ["statusText", "situacao_texto", "live_status", "liveStatus"]
    ) val statusText: String? = null,

    @SerializedName(
        value = "canais",
        alternate = ["channels", "canal", "streams", "transmissoes", "transmissões"]
    ) val canais: List<SportsChannel>? = null,

    @SerializedName(
        value = "canal_transmissao",
        alternate = ["canalTransmissao", "canal_evento", "channel_name"]
    ) val canalTransmissao: String? = null,

    @SerializedName(
        value = "logo_canal",
        alternate = ["logoCanal", "channel_logo"]
    ) val logoCanal: String? = null
)
