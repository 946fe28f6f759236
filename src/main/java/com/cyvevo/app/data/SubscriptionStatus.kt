/*
 * Holds a subscription's state as decoded by kotlinx.serialization, covering expiry, renewal,
 * plan, payment, contact, reseller, device and trial details.
 */
package com.cyvevo.app.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys exactly as written, snake_case included; any key
 * missing from the input takes its default, so an empty payload decodes as not expired, untracked,
 * renew_state "unknown", null optionals and blank strings.
 */
@Serializable
data class SubscriptionStatus(
    val expired: Boolean = false,
    val tracked: Boolean = false,
    val expiry_date: String? = null,
    val expiry_human: String? = null,
    val days_remaining: Int? = null,
    val renew_state: String = "unknown",
    val status: String = "",
    val plan_name: String? = null,
    val plan_months: Int? = null,
    val last_payment: LastPayment? = null,
    val contact_phone: String = "",
    val contact_email: String = "",
    val has_contact: Boolean = false,
    val portal_url: String = "",
    val reseller_managed: Boolean = false,
    val reseller_whatsapp: String = "",
    val device_limit: Boolean = false,
    val device_blocked: Boolean = false,
    val unlinked: Boolean = false,
    val message: String = "",
    val trial_kind: String = "",
    val trial_expires_at: String = "",
    val server_time: String = ""
)
