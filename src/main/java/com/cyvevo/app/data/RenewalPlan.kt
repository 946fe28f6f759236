package com.cyvevo.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RenewalPlan(
    val id: Int = 0,
    val months: Int = 1,
    val title: String = "",
    /** Preço em BRL (pode ter centavos). */
    val price_brl: Double = 0.0,
    /** Rótulo de preço exibido. */
    val price_label: String = "",
    val badge_label: String? = null,
    val is_featured: Boolean = false,
    val sort_order: Int = 0,
) {
    /**
     * Every month counts as 30 days, so a 12-month plan yields 360 days.
     */
    val days: Int get() = months * 30
}
