package com.cyvevo.app.data

/**
 * Resultado da decisão de acesso: ir pra Home, renovação expirada ou voltar ao login.
 */
sealed interface GateDecision {
    data class Home(val username: String, val password: String, val dns: String) : GateDecision
    data class RenewalExpired(val username: String, val password: String, val dns: String) : GateDecision
    /**
     * Unlike Home and RenewalExpired, this carries only a notice and no credentials.
     */
    data class ToLogin(val notice: String) : GateDecision
}
