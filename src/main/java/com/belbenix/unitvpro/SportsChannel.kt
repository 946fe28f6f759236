/*
 * Holds one channel entry for a game, read by Gson from JSON whose field names may vary.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/**
 * Gson accepts the main name or any alternate for each field. If one JSON object has several of
 * them, the last one read wins, and missing fields stay null.
 */
data class SportsChannel(
    @SerializedName(
        value = "nome",
        alternate = ["name", "canal", "channel", "title", "nome_canal", "titulo"]
    )
    val nome: String? = null,

    @SerializedName(
        value = "stream_id",
        alternate = ["streamId", "channel_id", "channelId", "id", "canal_id"]
    )
    val streamId: String? = null,

    @SerializedName(
        value = "url",
        alternate = ["link", "stream_url", "src"]
    )
    val url: String? = null,

    @SerializedName(
        value = "img_url",
        alternate = ["logo", "image", "icon", "img", "stream_icon", "poster"]
    )
    val imgUrl: String? = null,

    @SerializedName(
        value = "aliases",
        alternate = ["apelidos", "nomes"]
    )
    val aliases: List<String>? = null
)
