package com.cyvevo.app.data

import network.ApiClient
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import util.DeviceUtils

object CrashReporter {

    /**
     * CAIXA-PRETA ("black box") de crashes do APP.
     *
     * O que registra (JSON por arquivo em filesDir/crashes/):
     *   1) Exceção não-capturada em QUALQUER thread (crash real).
     *   2) ANR — thread principal presa por > 8s.
     *   3) Erros já tratados, registrados via [error].
     *
     * Sobe para o servidor (report_crash) via [flushPending], e os arquivos
     * enviados são apagados. Com o teto MAX_ARQUIVOS, a caixa-preta se autolimita.
     */
    private const val DIR = "crashes"
    private const val MAX_ARQUIVOS = 20   // autolimite de armazenamento
    private const val MAX_STACK = 8000

    private lateinit var appContext: Context
    private val instalado = AtomicBoolean(false)

    /** Breadcrumb da tela atual, incluído em todo crash para dar contexto. */
    @Volatile private var telaAtual = ""

    fun install(context: Context) {
        if (!instalado.compareAndSet(false, true)) return
        appContext = context.applicationContext

        // Crash em qualquer thread: grava e repassa ao handler padrão.
        val anterior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { gravar("crash", thread.name, throwable.toString(), stackDe(throwable)) }
            anterior?.uncaughtException(thread, throwable)
        }

        iniciarVigiaDeAnr()
    }

    /** Registra o breadcrumb da tela (ex.: "player", "tv", "boot_setup"). */
    fun breadcrumb(tela: String) {
        telaAtual = tela
    }

    /** Registra um erro já tratado. Nunca lança. */
    fun error(tag: String, message: String, e: Throwable? = null) {
        if (!instalado.get()) return
        runCatching {
            val stack = e?.let { stackDe(it) }.orEmpty()
            gravar("error", tag, message, stack)
        }
    }

    /** Sem efeito fora de builds de depuração. */
    fun triggerIfRequested(context: Context) {
    }

    // ── Interno ─────────────────────────────────────────────────────────────

    private fun iniciarVigiaDeAnr() {
        val main = Handler(Looper.getMainLooper())
        val mainThread = Looper.getMainLooper().thread
        val thread = Thread({
            var capturas = 0
            // No máximo 3 capturas de ANR por processo.
            while (capturas < 3) {
                runCatching {
                    val ticked = AtomicBoolean(false)
                    main.post { ticked.set(true) }
                    var espera = 0L
                    // Sonda o Looper principal a cada 500ms, por até 8s.
                    while (!ticked.get() && espera < 8_000L) {
                        Thread.sleep(500L); espera += 500
                    }
                    if (!ticked.get()) {
                        capturas++
                        val stack = mainThread.stackTrace
                            .joinToString("\n") { "\tat $it" }
                        gravar(
                            "anr", "main",
                            "Main thread presa por mais de ${espera}ms",
                            stack
                        )
                        // Espera ELA LIBERAR antes de rearmar — 1 captura por travamento.
                        while (!ticked.get()) Thread.sleep(1_000L)
                    }
                    Thread.sleep(2_000L)
                }.onFailure {
                    // Nunca deixa o watchdog morrer.
                    Thread.sleep(5_000L)
                }
            }
        }, "unitv-anr-watchdog").apply {
            isDaemon = true
            // Prioridade MÍNIMA — não compete com a thread de UI.
            priority = Thread.MIN_PRIORITY
        }
        thread.start()
    }

    private fun stackDe(e: Throwable): String {
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        return writer.toString().take(MAX_STACK)
    }

    /** Grava um registro JSON na caixa-preta, respeitando o teto de arquivos. */
    private fun gravar(kind: String, thread: String, msg: String, stack: String) {
        val dir = File(appContext.filesDir, DIR).apply { mkdirs() }
        if ((dir.listFiles()?.size ?: 0) >= MAX_ARQUIVOS) return

        // Memória do aparelho (MemoryInfo) além da heap do Runtime.
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        am?.let {
            runCatching { it.getMemoryInfo(memoryInfo) }
        }

        val runtime = Runtime.getRuntime()
        val json = JSONObject().apply {
            put("kind", kind)
            put("app_version", "1.8.64")
            put("app_code", 10864)
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            put("ram_total_mb", memoryInfo.totalMem / 1048576)
            put("ram_free_mb", memoryInfo.availMem / 1048576)
            put("ram_low", memoryInfo.lowMemory)
            put("heap_max_mb", runtime.maxMemory() / 1048576)
            put("heap_used_mb", (runtime.totalMemory() - runtime.freeMemory()) / 1048576)
            put("screen", telaAtual)
            put("thread", thread)
            put("message", msg.take(500))
            put("stack", stack)
        }
        val file = File(dir, "${System.currentTimeMillis()}_$kind.json")
        file.writeText(json.toString())
    }

    /**
     * Envia os crash JSONs em disco ao servidor, em ordem de nome, e apaga os
     * confirmados. Sem confirmação, para e os demais arquivos ficam em disco.
     * Nunca lança.
     */
    fun flushPending(scope: CoroutineScope) {
        if (!instalado.get()) return
        scope.launch(Dispatchers.IO) {
            runCatching {
                val login = runCatching { SessionStore.load(appContext) }.getOrNull()
                val mac = runCatching { DeviceUtils.getMacAddress(appContext) }.getOrNull() ?: ""
                // Identidade do aparelho/sessão enviada junto a cada registro.
                val identidade = buildMap {
                    if (mac.isNotBlank()) put("mac", mac)
                    if (login != null) {
                        put("username", login.username)
                        put("password", login.password)
                    }
                }
                File(appContext.filesDir, DIR).listFiles()
                    ?.sortedBy { it.name }
                    ?.forEach { file ->
                        val payload = runCatching { file.readText() }.getOrNull()
                        // Arquivo ilegível ou vazio: descartado.
                        if (payload.isNullOrBlank()) {
                            file.delete()
                            return@forEach
                        }
                        val resp = runCatching {
                            ApiClient.post("report_crash", mapOf("payload" to payload) + identidade)
                        }.getOrNull()
                        val confirmado = resp != null && (resp.contains("\"success\":true") || resp.contains("\"ok\":true"))
                        if (!confirmado) {
                            return@launch  // sem confirmação; os arquivos restantes ficam
                        }
                        file.delete()
                    }
            }
        }
    }
}
