package com.cyvevo.app.data

/** Programa de EPG (guia de programação). */
data class EpgProgram(
    val title: String,
    val description: String,
    val startMillis: Long,
    val endMillis: Long
)
