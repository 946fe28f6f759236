package com.belbenix.unitvpro

import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Credencial MAC; cada campo aceita vários nomes alternativos no JSON.
 */
data class MacCredentialItem(
    @SerializedName(value = "username", alternate = ["user", "usuario", "login", "id", "perfil"])
    val username: String? = null,
    @SerializedName(value = "password", alternate = ["pass", "senha", "pwd"])
    val password: String? = null,
    @SerializedName(value = "dns", alternate = ["url", "server", "link", "host", "servidor", "dns_url", "dns_assigned"])
    val dns: String? = null,
    @SerializedName(value = "label", alternate = ["display_name", "nome", "titulo", "nome_exibicao"])
    val label: String? = null,
    /**
     * Sinalização explícita de origem chatbot. Se ausente, [isChatbotOrigin] recorre a [isAuto] e [source].
     */
    @SerializedName(value = "from_chatbot", alternate = ["is_chatbot", "gerado_chatbot", "by_chatbot", "chatbot", "fromChatbot"])
    val fromChatbot: Boolean? = null,
    @SerializedName(value = "source", alternate = ["origin", "fonte", "created_by", "generated_by", "tipo_origem"])
    val source: String? = null,
    /** Diferente de 0 = perfil gerado automaticamente. */
    @SerializedName(value = "is_auto", alternate = ["isAuto", "auto_trial", "trial_auto"])
    val isAuto: Int? = null
) {
    /** Verdadeiro se [fromChatbot], [isAuto] ou [source] indicarem origem chatbot. */
    fun isChatbotOrigin(): Boolean {
        // An explicit true wins at once. A false or missing flag still lets isAuto or source mark
        // chatbot origin.
        if (fromChatbot == true) return true
        // A missing isAuto counts as 0. Any non-zero value, negative included, means chatbot
        // origin.
        if ((isAuto ?: 0) != 0) return true
        // Trim and ROOT-locale lowercase make the match ignore case and device locale, e.g. "
        // ChatBot " becomes "chatbot". A missing source gives false.
        val s = source?.trim()?.lowercase(Locale.ROOT) ?: return false
        // "bot" must match exactly, so "robot" fails, while any text containing "chatbot" passes.
        return s == "chatbot" || s == "bot" || s.contains("chatbot")
    }
}
