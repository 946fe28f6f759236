/*
 * Carries a quick-trial reply decoded by kotlinx.serialization; every field has a default, so
 * missing keys yield empty, zero, null or true values.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as the JSON keys, snake_case included.
 */
@Serializable
data class QuickTrialResult(
    val success: Boolean = false,
    val decision: String = "",
    val message: String = "",
    val trial_id: Int? = null,
    val username: String = "",
    val password: String = "",
    val dns: String = "",
    val expires_at: String = "",
    val minutes: Int = 0,
    val welcome: TrialWelcome? = null,
    val extend_hint: String = "",
    val title: String = "",
    val known_username: String = "",
    val can_login: Boolean = true,
    val support_whatsapp: String = "",
)
