package com.cyvevo.app.data

import device.DeviceInfo
import api.ApiClient
import buildinfo.AppBuildInfo
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Heartbeat de presença para o painel. Envia `app_presence_ping`
 * com a tela atual + label do dispositivo.
 *
 *  - `start()` (re)inicia o heartbeat; a corrotina vive no escopo do objeto e
 *    só é cancelada ao ir para background (`goOffline`).
 *  - `goOffline()`: para o heartbeat e, após um curto silêncio, manda 1 ping
 *    com `offline=1`.
 *  - `sendPing(false)` em ciclo (HEARTBEAT_MS).
 */
object PresenceReporter {

    // O "offline" é um timer: `goOffline()` para o heartbeat e agenda o
    // `offlineJob`, que após OFFLINE_DELAY_MS manda `offline=1`. Se o app voltar
    // pro foreground antes, o próximo `start()` cancela o timer antes dele disparar.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var heartbeatJob: Job? = null
    private var offlineJob: Job? = null
    private var appContext: Context? = null
    @Volatile private var screen: String = "home"
    // O que o usuário está assistindo agora (canal/filme/série). "" = só
    // navegando. Vai no ping.
    @Volatile private var watching: String = ""
    private const val OFFLINE_DELAY_MS = 5_000L   // navegou/foi p/ background por menos que
                                                  // isso não marca offline; se passar, marca.
    // Intervalo entre pings do heartbeat.
    private const val HEARTBEAT_MS = 30_000L

    @Volatile var onUnlinked: (() -> Unit)? = null

    private var unlinkedStrikes = 0

    // Só desvincula após 2 respostas seguidas com "unlinked":true.
    @Synchronized
    private fun handleUnlinkFlag(context: Context, ping: String) {
        // Any response without the flag resets the count, so strikes must be consecutive. If the
        // post throws, this is never reached and the count is kept.
        if (!ping.contains("\"unlinked\":true")) {
            unlinkedStrikes = 0
            return
        }
        unlinkedStrikes++
        if (unlinkedStrikes < 2) return
        unlinkedStrikes = 0
        // sendPing runs inside the heartbeat coroutine, so cancelling it here ends the loop after
        // this ping.
        heartbeatJob?.cancel()
        heartbeatJob = null
        // The wipe runs in its own coroutine, so cancelling the heartbeat does not cancel it. The
        // callback is posted so it runs on the main thread.
        scope.launch {
            runCatching { AccountReset.wipeForRemoteUnlink(context) }
            onUnlinked?.let { cb ->
                Handler(Looper.getMainLooper()).post { cb() }
            }
        }
    }

    private fun appVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    internal suspend fun sendPing(offline: Boolean) {
        val context = appContext ?: return
        val mac = DeviceInfo.macAddress(context)
        // Sem MAC não dá pra identificar o device de forma estável,
        // então sem MAC não há heartbeat.
        if (mac.isBlank() || mac == "02:00:00:00:00:00") return
        val params = linkedMapOf(
            "mac" to mac,
            "screen" to screen,
            "watching" to watching,
            "app_version" to appVersion(context),
            "device_label" to Build.MODEL.orEmpty(),
            "device_type" to deviceType(context),
            "device_brand" to android.os.Build.BRAND.orEmpty(),
            "device_model" to android.os.Build.MODEL.orEmpty(),
        )
        // se houver sessão, manda o username
        SessionStore.load(context)?.let { params["username"] = it.username }
        // Assinatura da build (AppBuildInfo). Aditivo: só entram os campos
        // que estiverem preenchidos.
        HashMap<String, String>(4).apply {
            if (AppBuildInfo.PKG.isNotBlank()) put("pkg", AppBuildInfo.PKG)
            if (AppBuildInfo.CERT_SHA256.isNotBlank()) put("cert_sha256", AppBuildInfo.CERT_SHA256)
            // A version code of 0 or less is left out rather than sent.
            if (AppBuildInfo.VERSION_CODE > 0) put("app_version_code", AppBuildInfo.VERSION_CODE.toString())
        }.let { params.putAll(it) }
        if (offline) params["offline"] = "1"
        val resp = ApiClient.post("app_presence_ping", params)
        // The final offline ping never adds or clears strikes.
        if (!offline) handleUnlinkFlag(context, resp)
    }

    /** Cancela o timer de "offline" pendente e (re)inicia o heartbeat,
     *  se ele ainda não estiver ativo. */
    fun start(context: Context) {
        // Keep the application context so this singleton never holds an Activity.
        appContext = context.applicationContext
        // Voltou cedo → não conta como offline; cancela o timer de silêncio pendente.
        offlineJob?.cancel()
        offlineJob = null
        // Repeated start() calls must not launch a second loop. A cancelled job fails this check
        // and is replaced.
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = scope.launch {
            while (true) {
                // A failed ping is swallowed so the loop keeps its 30 s rhythm instead of dying.
                runCatching { sendPing(false) }
                delay(HEARTBEAT_MS)
            }
        }
    }

    /** Para o heartbeat e, após OFFLINE_DELAY_MS de silêncio, manda um ping
     *  com offline=1. Um `start()` antes disso cancela o timer.
     */
    fun goOffline() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        offlineJob?.cancel()
        offlineJob = scope.launch {
            delay(OFFLINE_DELAY_MS)
            runCatching { sendPing(true) }
        }
    }

    /** Atualiza a tela atual (chame em cada onResume). Se mudou, re-pinga na hora. */
    fun update(newScreen: String, newWatching: String = "") {
        // Truncate before comparing, so values that differ only past 32 or 255 characters do not
        // trigger a re-ping.
        val s = newScreen.take(32)
        val w = newWatching.take(255)
        if (s == screen && w == watching) return
        screen = s
        watching = w
        // re-pinga na hora (só se o heartbeat está ativo)
        if (heartbeatJob?.isActive == true) {
            scope.launch { runCatching { sendPing(false) } }
        }
    }

    private fun deviceType(context: Context): String {
        // Masking keeps only the device-type bits, so night-mode bits do not affect the match.
        val isTv = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
            android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        return if (isTv) "tv" else "mobile"
    }
}
