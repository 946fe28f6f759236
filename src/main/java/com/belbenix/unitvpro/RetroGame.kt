/*
 * Gson model for one game; every field may be null, and each URL field also accepts several
 * alternate JSON keys.
 */
package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

data class RetroGame(
    val id: String? = null,
    val title: String? = null,
    val system: String? = null,
    @SerializedName(value = "cover_url", alternate = ["cover", "image", "img", "poster"])
    val coverUrl: String? = null,
    @SerializedName(value = "play_url", alternate = ["play", "player", "url_player"])
    val playUrl: String? = null,
    @SerializedName(value = "rom_url", alternate = ["rom", "game_url", "download"])
    val romUrl: String? = null
)
