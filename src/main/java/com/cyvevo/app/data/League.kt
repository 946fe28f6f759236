/*
 * Plain league record with three required strings and no serialization annotation.
 */
package com.cyvevo.app.data

data class League(
    val nome: String,
    val slug: String,
    val imgLiga: String
)
