package com.cyvevo.app.data

import kotlinx.serialization.Serializable

/**
 * Dados de uma cobrança Pix.
 */
@Serializable
data class PixCharge(
    val ok: Boolean = false,
    val message: String = "",
    val payment_id: String = "",
    val qr_code_base64: String = "",
    val pix_code: String = "",
    val amount: Double = 0.0,
    val plan_title: String = ""
)
