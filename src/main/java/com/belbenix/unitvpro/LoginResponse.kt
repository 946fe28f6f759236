package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName

/** The Xtream login answer (player_api.php without an action); only the account part is read. */
data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo?
)

/** The account's state: "Active" lets the login go on; anything else stops it. */
data class UserInfo(
    @SerializedName("status") val status: String?
)
