package com.cyvevo.app.data

// Um universo de anime: imagens (fundo, logo, poster, personagem),
// cor de destaque e palavras-chave.
data class AnimeWorld(
    val id: String,
    val name: String,
    val backdropUrl: String,
    val logoUrl: String,
    val posterUrl: String,
    val characterUrl: String,
    val accent: Long,
    val keywords: List<String>,
)
