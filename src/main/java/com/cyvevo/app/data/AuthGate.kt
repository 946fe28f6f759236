/*
 * Persists the session, fetches a status with E0_2.c and maps it to a GateDecision; checks run in
 * a fixed order, so unlinking wins over device limits, which win over expiry.
 */
package com.cyvevo.app.data

import Y.r_2

import a3.E0_2

import android.content.Context

/**
 * Decide para onde seguir no login automático, conforme o status da assinatura.
 */
object AuthGate {
    suspend fun resolveAutoLogin(
        context: Context,
        userId: String,
        email: String,
        token: String,
    ): GateDecision {
        AccountReset.resetIfAccountChanged(context, userId)
        SessionStore.save(context, userId, email, token)
        val deviceId = r_2.H(context)
        // Falha na consulta do status segue como sessão válida.
        val st = runCatching {
            E0_2.c(userId, email, token, deviceId, false)
        }.getOrNull()
        if (st != null && st.unlinked) {
            AccountReset.wipeForRemoteUnlink(context)
            return GateDecision.ToLogin(
                "Você foi desvinculado pelo administrador. Faça login para vincular novamente."
            )
        }
        if (st != null && (st.device_blocked || st.device_limit)) {
            // A blank message falls back to the generic text below.
            val msg = st.message.ifBlank {
                "Não foi possível liberar este aparelho. Faça login novamente."
            }
            return GateDecision.ToLogin(msg)
        }
        // Expiry leads to renewal only when tracked is also true; an expired untracked status
        // still goes Home.
        if (st != null && st.expired && st.tracked) {
            return GateDecision.RenewalExpired(userId, email, token)
        }
        return GateDecision.Home(userId, email, token)
    }
}
