package com.cyvevo.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any absent JSON key with false,
 * empty text or an empty plan list, and snake_case names match keys directly.
 */
@Serializable
data class RenewalPlansResult(
    val ok: Boolean = false,
    val portal_title: String = "",
    val portal_lead: String = "",
    val app_logo: String = "",
    val renewal_whatsapp: String = "",
    val support_whatsapp: String = "",
    val support_whatsapp_digits: String = "",
    val pix_enabled: Boolean = false,
    val plans: List<RenewalPlan> = emptyList(),
)
