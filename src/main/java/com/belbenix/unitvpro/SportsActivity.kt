/*
 * Runs a TV-style sports guide with a column of feed modes, a sorted list of games, and a detail
 * screen that previews a game's broadcast channels in an embedded player. Picking a mode fetches
 * its feed and drops any response that arrives after a newer request. The games are ordered by
 * live, soon and ended status, then by start time. Picking a game turns its API channels into
 * playback targets, by direct URL, by stream id or by a fuzzy name match against the account's
 * live channel list, and caches the result per game. The first press on a target previews it and
 * steps through its candidate URLs on error; a second press on the same target hands the URL list
 * to PlayerActivity. Network callbacks pass their results back through runOnUiThread, and the
 * timers run on one main-looper Handler.
 */
package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps all screen state in plain fields. The list screen and the detail screen are two views of
 * one layout, switched by visibility.
 */
class SportsActivity : AppCompatActivity() {

    private val repository = UnitVApp.instance.repository
    /**
     * Built on first use, from the networkManager, for the fixed PANEL_URL; every feed request
     * goes through it.
     */
    private val panelApi: PanelApiService by lazy { UnitVApp.instance.networkManager.getPanelApi(PANEL_URL) }

    private lateinit var rvModes: RecyclerView
    private lateinit var rvGames: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null

    private lateinit var tvTitle: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvClock: TextView
    private lateinit var tvPreviewTitle: TextView
    private lateinit var tvSelectedGame: TextView
    private lateinit var tvSelectedChannel: TextView
    private lateinit var placeholder: View
    private lateinit var sportsListScreen: View
    private lateinit var sportsDetailScreen: View

    private lateinit var modeAdapter: ModeAdapter
    private lateinit var gameAdapter: GameAdapter
    private lateinit var channelAdapter: ChannelOptionAdapter

    /**
     * Main-looper handler for the clock ticks and the delayed retry after a player error;
     * onDestroy removes everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Read once in onCreate from XTREAM_PREFS, with an empty string for a missing key, and used to
     * build every live stream URL.
     */
    private var dns = ""
    private var user = ""
    private var pass = ""
    private var currentModeIndex = 0
    private var currentGames: List<SportsGame> = emptyList()
    private var selectedGame: SportsGame? = null
    /**
     * Holds -1 when no game is chosen; a refresh hands it back to GameAdapter so the highlighted
     * row survives.
     */
    private var selectedGameIndex = -1
    /**
     * All targets resolved for the selected game; currentTarget is the one in preview, or null
     * before a channel is picked.
     */
    private var currentTargets: List<PlaybackTarget> = emptyList()
    private var currentTarget: PlaybackTarget? = null
    /**
     * Keyed by gameCacheKey, so one game resolves its channels once until the cache is cleared.
     */
    private val sportsTargetCache = mutableMapOf<String, List<PlaybackTarget>>()
    private val allChannels = mutableListOf<LiveStream>()
    /**
     * Pairs each live channel with its normalized name, so matching normalizes each channel name
     * once per rebuild instead of once per alias.
     */
    private val liveSearchIndex = mutableListOf<Pair<LiveStream, String>>()
    /**
     * Ordered URLs of the target in preview; currentCandidateIndex marks the one playing, and
     * tryNextCandidate moves past it after an error.
     */
    private var currentCandidates: List<String> = emptyList()
    private var currentCandidateIndex = 0
    /**
     * Raised by every loadSportsMode; a feed callback whose captured id no longer equals it is
     * discarded.
     */
    private var sportsRequestId = 0

    /**
     * Row order here sets both the mode list order and each row's palette colour, and modalidade
     * is the value sent to the feed.
     */
    private val modes = listOf(
        SportsMode("Jogos de hoje", "Ao vivo e jogos de hoje", "🏆", "futbolhoje"),
        SportsMode("Jogos de amanhã", "Próximos jogos", "📅", "futbolamanha"),
        SportsMode("UFC", "Lutas e eventos", "🥊", "ufc")
    )

    private val sportsRefreshRunnable = object : Runnable {
        override fun run() {
            if (::sportsListScreen.isInitialized && sportsListScreen.visibility == View.VISIBLE) {
                loadSportsMode(modes[currentModeIndex], refreshOnly = true)
            }
            handler.postDelayed(this, 30_000)
        }
    }

    /**
     * Reads credentials before anything loads, because the channel list request and the stream
     * URLs need them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on while a preview runs, since a TV remote may sit idle for the length
        // of a game.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_sports)

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "").orEmpty()
        user = prefs.getString("USER", "").orEmpty()
        pass = prefs.getString("PASS", "").orEmpty()

        initUi()
        // initUi has to run first, because initPlayer attaches the player to the playerView it
        // binds.
        initPlayer()
        startClockUpdates()
        startSportsAutoRefresh()
        tvStatus.text = "Carregando esportes..."
        // The feed and the live channel list load in parallel, so games can show up before
        // channels are known; loadLiveChannelsInBackground covers that case.
        loadSportsMode(modes[currentModeIndex])
        loadLiveChannelsInBackground()
    }

    /**
     * Binds the views, builds the three adapters and wires DPAD routing. It has to run before any
     * code touches the lateinit views.
     */
    private fun initUi() {
        rvModes = findViewById(R.id.rv_sports_modes)
        rvGames = findViewById(R.id.rv_sports_games)
        rvChannels = findViewById(R.id.detail_rv_sports_channels)
        playerView = findViewById(R.id.detail_sports_player_view)
        placeholder = findViewById(R.id.detail_sports_player_placeholder)
        tvTitle = findViewById(R.id.tv_sports_title)
        tvSubtitle = findViewById(R.id.tv_sports_subtitle)
        tvStatus = findViewById(R.id.tv_sports_status)
        tvClock = findViewById(R.id.tv_sports_clock)
        tvPreviewTitle = findViewById(R.id.detail_tv_sports_preview_title)
        tvSelectedGame = findViewById(R.id.detail_tv_sports_selected_game)
        tvSelectedChannel = findViewById(R.id.detail_tv_sports_selected_channel)
        sportsListScreen = findViewById(R.id.sports_list_screen)
        sportsDetailScreen = findViewById(R.id.sports_detail_screen)

        findViewById<View>(R.id.btn_sports_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_sports_detail_back).setOnClickListener { returnToSportsList() }
        // A click on the active mode does nothing. Any other mode clears the current selection and
        // preview, then loads that mode's feed from scratch.
        modeAdapter = ModeAdapter(modes, currentModeIndex) { index ->
            if (index != currentModeIndex) {
                currentModeIndex = index
                modeAdapter.selectedIndex = index
                modeAdapter.notifyDataSetChanged()
                clearSelectionAndPreview()
                loadSportsMode(modes[index])
            }
        }
        rvModes.layoutManager = LinearLayoutManager(this)
        rvModes.adapter = modeAdapter

        gameAdapter = GameAdapter(emptyList(), -1) { game, index -> selectGame(game, index) }
        rvGames.layoutManager = LinearLayoutManager(this)
        rvGames.adapter = gameAdapter

        // The first press on a channel starts its preview. A press on the target already
        // previewing, matched by key, opens full screen.
        channelAdapter = ChannelOptionAdapter(emptyList()) { target ->
            val isSameTarget = currentTarget?.key == target.key
            if (isSameTarget) {
                openFullScreen()
            } else {
                playTarget(target)
            }
        }
        rvChannels.layoutManager = LinearLayoutManager(this)
        rvChannels.adapter = channelAdapter
        rvChannels.visibility = View.GONE

        // Routes DPAD between panels: left from games to modes, right from modes to games. Only
        // key-down is consumed, and other keys fall through.
        rvGames.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                rvModes.requestFocus()
                true
            } else false
        }
        rvModes.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                rvGames.requestFocus()
                true
            } else false
        }
        // Left from the channel list jumps to the full-screen button rather than leaving the
        // detail screen.
        rvChannels.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                findViewById<View>(R.id.btn_sports_fullscreen_detail).requestFocus()
                true
            } else false
        }

        val playerFrame = findViewById<View>(R.id.detail_sports_player_frame)
        playerFrame.setOnClickListener { openFullScreen() }
        // Center or Enter on the player frame opens full screen, the same as a click.
        playerFrame.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                openFullScreen(); true
            } else false
        }

        findViewById<View>(R.id.btn_sports_fullscreen_detail).setOnClickListener { openFullScreen() }
        // Shows the channel list only when the selected game resolved at least one target;
        // otherwise a toast asks for a game.
        findViewById<View>(R.id.btn_sports_change_channel_detail).setOnClickListener {
            if (currentTargets.isEmpty()) Toast.makeText(this, "Selecione um jogo primeiro.", Toast.LENGTH_SHORT).show()
            else {
                rvChannels.visibility = View.VISIBLE
                rvChannels.requestFocus()
                tvStatus.text = "Escolha outro canal disponível para este evento."
            }
        }
        findViewById<View>(R.id.btn_sports_details_detail).setOnClickListener {
            // Shows the full title, time included, from gameTitle, or a prompt when no game is
            // selected.
            selectedGame?.let { game -> Toast.makeText(this, gameTitle(game), Toast.LENGTH_LONG).show() }
                ?: Toast.makeText(this, "Selecione um jogo para ver detalhes.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Streams through the networkManager's streaming OkHttp client, so the preview uses that
     * client's network settings. The listener drives the status line and the URL fallback.
     */
    private fun initPlayer() {
        val okHttpClient = UnitVApp.instance.networkManager.streamingOkHttpClient
        val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        playerView.player = player
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // Only READY and BUFFERING change the status text; other states leave it as it
                    // is.
                    Player.STATE_READY -> currentTarget?.let { tvStatus.text = "Prévia aberta: ${it.label}. Segundo OK abre em tela cheia." }
                    Player.STATE_BUFFERING -> tvStatus.text = "Abrindo prévia com áudio..."
                }
            }
            // Waits 900 ms, then tries the next candidate URL. The isDestroyed check is needed
            // because the activity may be gone when the delayed block runs. If no candidate is
            // left, the user is told to pick another channel.
            override fun onPlayerError(error: PlaybackException) {
                handler.postDelayed({
                    if (!isDestroyed && !tryNextCandidate()) {
                        tvStatus.text = "Não foi possível abrir a prévia desse canal. Tente outro canal do evento."
                        Toast.makeText(this@SportsActivity, "Não foi possível abrir esse canal.", Toast.LENGTH_SHORT).show()
                    } else if (!isDestroyed) {
                        tvStatus.text = "Tentando outra qualidade/URL para a prévia..."
                    }
                }, 900)
            }
        })
    }

    /**
     * Takes the app-wide DataHolder list when it is already filled; otherwise it loads the list
     * from the repository and applies it on the main thread.
     */
    private fun loadLiveChannelsInBackground() {
        if (DataHolder.liveStreams.isNotEmpty()) {
            allChannels.clear(); allChannels.addAll(DataHolder.liveStreams)
            rebuildLiveSearchIndex()
            return
        }
        repository.loadLiveStreams(dns, user, pass) { list ->
            runOnUiThread {
                allChannels.clear(); allChannels.addAll(list)
                rebuildLiveSearchIndex()
                // Resolutions made before the channel list arrived could only use direct URLs and
                // ids, and empty results were cached too, so the cache must be dropped now.
                sportsTargetCache.clear()
                // Re-resolves only when a game is selected and currently shows no targets, so a
                // list the user is browsing is not swapped out.
                if (currentTargets.isEmpty() && selectedGame != null) {
                    selectedGame?.let { game ->
                        val targets = resolveTargetsForGameCached(game)
                        currentTargets = targets
                        channelAdapter.update(targets)
                        rvChannels.visibility = if (currentTargets.isEmpty()) View.GONE else View.VISIBLE
                    }
                }
            }
        }
    }

    private fun loadLiveChannelsThenSports() {
        if (DataHolder.liveStreams.isNotEmpty()) {
            allChannels.clear(); allChannels.addAll(DataHolder.liveStreams); rebuildLiveSearchIndex(); loadSportsMode(modes[currentModeIndex]); return
        }
        tvStatus.text = "Carregando canais do acesso para vincular aos eventos..."
        repository.loadLiveStreams(dns, user, pass) { list ->
            runOnUiThread {
                allChannels.clear(); allChannels.addAll(list)
                rebuildLiveSearchIndex()
                loadSportsMode(modes[currentModeIndex])
            }
        }
    }

    /**
     * Sets the header and starts the feed request. A full load blanks the lists first, while
     * refreshOnly leaves them on screen until new data replaces them.
     */
    private fun loadSportsMode(mode: SportsMode, refreshOnly: Boolean = false) {
        // Example: today's feed is requested with id 1, then the user switches to UFC and id
        // becomes 2; when today's answer arrives, 1 is not 2 and it is dropped.
        val requestId = ++sportsRequestId
        tvTitle.text = mode.title.uppercase(Locale.ROOT)
        tvSubtitle.text = mode.subtitle
        if (!refreshOnly) {
            tvStatus.text = "Carregando ${mode.title.lowercase(Locale.ROOT)} em tempo real..."
            currentGames = emptyList()
            gameAdapter.update(emptyList(), -1)
            channelAdapter.update(emptyList())
        }

        if (mode.modalidade == MODE_ALL) {
            loadAllSportsFeeds(refreshOnly)
        } else {
            requestSportsFeed(mode.modalidade) { games -> if (requestId == sportsRequestId) displayGames(games, refreshOnly) }
        }
    }

    private fun loadAllSportsFeeds(refreshOnly: Boolean = false) {
        val modalidades = listOf("futbolhoje", "futbolamanha", "ufc")
        val collected = mutableListOf<SportsGame>()
        var pending = modalidades.size
        modalidades.forEach { modalidade ->
            requestSportsFeed(modalidade) { games ->
                collected += games
                pending -= 1
                if (pending <= 0) displayGames(collected, refreshOnly)
            }
        }
    }

    /**
     * Maps each known modalidade and its aliases, ignoring case, to a full feed address, and
     * returns null for anything else.
     */
    private fun sportsFeedUrlFor(modalidade: String): String? = when (modalidade.lowercase(Locale.ROOT)) {
        "futbolhoje", "hoje", "jogos_hoje" -> "https://sports-feed.example/user/ver_json.php?token=YOUR_SPORTS_API_TOKEN&modalidade=futbolhoje"
        "futbolamanha", "amanha", "jogos_amanha" -> "https://sports-feed.example/user/ver_json.php?token=YOUR_SPORTS_API_TOKEN&modalidade=futbolamanha"
        "ufc" -> "https://sports-feed.example/user/ver_json.php?token=YOUR_SPORTS_API_TOKEN&modalidade=ufc"
        else -> null
    }

    /**
     * Modalidades known to sportsFeedUrlFor call their full address directly, while any other
     * value goes to the panel's getSportsFeed and reads its jogos list. Both routes call back on
     * the main thread, and a failure yields an empty list, so the screen shows the no-events text
     * instead of an error.
     */
    private fun requestSportsFeed(modalidade: String, callback: (List<SportsGame>) -> Unit) {
        val sportsUrl = sportsFeedUrlFor(modalidade)
        if (!sportsUrl.isNullOrBlank()) {
            panelApi.getSportsFeedListByUrl(sportsUrl).enqueue(object : Callback<List<SportsGame>> {
                override fun onResponse(call: Call<List<SportsGame>>, response: Response<List<SportsGame>>) {
                    // A non-success response has no body, so it becomes an empty list just as a
                    // failure does.
                    val games = normalizeSportsGames(modalidade, response.body().orEmpty())
                    runOnUiThread { callback(games) }
                }

                override fun onFailure(call: Call<List<SportsGame>>, t: Throwable) {
                    runOnUiThread { callback(emptyList()) }
                }
            })
            return
        }

        panelApi.getSportsFeed(modalidade = modalidade).enqueue(object : Callback<SportsFeedResponse> {
            override fun onResponse(call: Call<SportsFeedResponse>, response: Response<SportsFeedResponse>) {
                val games = normalizeSportsGames(modalidade, response.body()?.jogos.orEmpty())
                runOnUiThread { callback(games) }
            }

            override fun onFailure(call: Call<SportsFeedResponse>, t: Throwable) {
                runOnUiThread { callback(emptyList()) }
            }
        })
    }

    /**
     * Changes only UFC feeds, where events often lack the two-team fields; other modalidades pass
     * through untouched.
     */
    private fun normalizeSportsGames(modalidade: String, games: List<SportsGame>): List<SportsGame> {
        if (!modalidade.equals("ufc", true)) return games
        return games.map { game ->
            val channelName = game.canalTransmissao?.trim().orEmpty()
            // If the API sends no canais list, one channel is built from canalTransmissao and
            // logoCanal, so a UFC event can still resolve a target by name.
            val updatedChannels = game.canais.orEmpty().ifEmpty {
                if (channelName.isBlank()) emptyList() else listOf(SportsChannel(nome = channelName, imgUrl = game.logoCanal))
            }

            // Example: an event with titulo "Card" and no time1 gets time1 "Card", time2 "",
            // competicao "UFC", and dataJogo MODE_UFC when the date is missing; that date text
            // matches no date form, so parseGameStartMillis returns null for it.
            game.copy(
                competicao = game.competicao ?: "UFC",
                dataJogo = game.dataJogo ?: MODE_UFC,
                time1 = game.time1 ?: game.titulo ?: "Evento UFC",
                time2 = game.time2 ?: "",
                canais = updatedChannels
            )
        }
    }

    /**
     * Sorts and shows the games. A full load also returns to the list screen and wipes the
     * selection, the target cache and the channel list, while a refresh keeps them.
     */
    private fun displayGames(games: List<SportsGame>, refreshOnly: Boolean = false) {
        if (!refreshOnly) showListScreen()
        val organizedGames = sortGamesForGuide(games)
        currentGames = organizedGames
        if (!refreshOnly) {
            selectedGame = null
            selectedGameIndex = -1
            sportsTargetCache.clear()
            currentTargets = emptyList()
            currentTarget = null
            tvSelectedGame.text = "—"
            tvSelectedChannel.text = "—"
            tvPreviewTitle.text = "Selecione um jogo"
            channelAdapter.update(emptyList())
            rvChannels.visibility = View.GONE
        }
        gameAdapter.update(organizedGames, if (refreshOnly) selectedGameIndex else -1)
        // An empty result, whether from a failure or a feed with no events, shows the no-events
        // text.
        tvStatus.text = if (organizedGames.isEmpty()) "Nenhum evento encontrado nessa API." else "${organizedGames.size} evento(s) atualizado(s). Horário corrigido pelo app. OK abre a prévia do evento."
    }

    /**
     * Example: a live game, then one at 18:00, then one at 21:00, then one with no parseable time
     * (Long.MAX_VALUE), then the ended games; ties are ordered by lowercase title.
     */
    private fun sortGamesForGuide(games: List<SportsGame>): List<SportsGame> {
        return games.sortedWith(compareBy<SportsGame> { gameStatusOrder(it) }.thenBy { parseGameStartMillis(it) ?: Long.MAX_VALUE }.thenBy { gameTitle(it).lowercase(Locale.ROOT) })
    }

    /**
     * Works from the label buildStatusLabel would show. Live maps to 0, soon or scheduled to 1,
     * ended to 2, and any other label, such as a minute count, also to 1.
     */
    private fun gameStatusOrder(game: SportsGame): Int {
        val status = buildStatusLabel(game).lowercase(Locale.ROOT)
        return when {
            status.contains("ao vivo") || status.contains("live") -> 0
            status.contains("breve") || status.contains("agend") -> 1
            status.contains("encerr") || status.contains("final") -> 2
            else -> 1
        }
    }

    /**
     * Highlights the row, resolves its targets through the cache, stops any running preview and
     * opens the detail screen with the channel list focused. Nothing plays until a channel is
     * chosen.
     */
    private fun selectGame(game: SportsGame, index: Int) {
        selectedGame = game
        selectedGameIndex = index
        gameAdapter.selectedIndex = index
        gameAdapter.notifyDataSetChanged()

        val targets = resolveTargetsForGameCached(game)
        currentTargets = targets
        currentTarget = null
        currentCandidates = emptyList()
        currentCandidateIndex = 0
        player?.stop()

        showDetailScreen()
        placeholder.visibility = View.VISIBLE
        tvSelectedGame.text = gameTitle(game)
        tvSelectedChannel.text = "Escolha um canal"
        tvPreviewTitle.text = "Escolha um canal"
        channelAdapter.update(targets)
        rvChannels.visibility = if (targets.isEmpty()) View.GONE else View.VISIBLE
        tvStatus.text = if (targets.isEmpty()) {
            "Esse jogo não trouxe canais vinculados. Confira o JSON/API de Esportes no painel."
        } else {
            "${targets.size} canal(is) disponível(is) para ${shortGameTitle(game)}. Escolha um canal para abrir a prévia."
        }
        rvChannels.requestFocus()
    }

    /**
     * Rebuilt whenever allChannels is replaced; findLiveMatches also rebuilds it lazily if it is
     * empty while channels exist.
     */
    private fun rebuildLiveSearchIndex() {
        liveSearchIndex.clear()
        liveSearchIndex += allChannels.map { channel -> channel to normalizeChannelName(channel.name) }
    }

    /**
     * Empty results are cached as well. The cache is cleared by a full, non-refresh
     * displayGames and when the live channel list arrives.
     */
    private fun resolveTargetsForGameCached(game: SportsGame): List<PlaybackTarget> {
        // Depends on allChannels at the time of the call, which is why the arrival of the channel
        // list clears this cache.
        val key = gameCacheKey(game)
        val cached = sportsTargetCache[key]
        if (cached != null) return cached

        val resolved = resolveTargetsForGame(game)
        sportsTargetCache[key] = resolved
        return resolved
    }

    /**
     * Example: titulo null, time1 "A", time2 "B", horario "20:00", dataJogo "hoje" gives
     * "|A|B|20:00|hoje"; nulls become empty segments.
     */
    private fun gameCacheKey(game: SportsGame): String {
        return listOf(game.titulo, game.time1, game.time2, game.horario, game.dataJogo).joinToString("|") { it.orEmpty() }
    }

    /**
     * Each API channel resolves in one of three ways, tried in order: an http(s) URL, a positive
     * stream id, or a name and alias search of the live list. The first two always give one target
     * each, and the search may give several.
     */
    private fun resolveTargetsForGame(game: SportsGame): List<PlaybackTarget> {
        // A LinkedHashMap keeps the API's channel order and merges targets that share a key, such
        // as the same stream id named twice.
        val result = linkedMapOf<String, PlaybackTarget>()

        game.canais.orEmpty().forEach { apiChannel ->
            val directUrl = apiChannel.url?.trim().orEmpty()

            if (directUrl.startsWith("http://", true) || directUrl.startsWith("https://", true)) {
                // The key is lowercased so the same URL in different case counts once, while the
                // URL itself is played as given.
                val key = "url:${directUrl.lowercase(Locale.ROOT)}"
                result[key] = PlaybackTarget(
                    label = cleanLabel(apiChannel.nome ?: "Canal ao vivo"),
                    logo = apiChannel.imgUrl,
                    streamId = null,
                    directUrl = directUrl,
                    candidates = listOf(directUrl),
                    key = key
                )
                return@forEach
            }

            // Name and logo come from the live list when the id is found there; otherwise the
            // API's own name and image are used.
            val directStreamId = apiChannel.streamId?.trim()?.toIntOrNull()
            if (directStreamId != null && directStreamId > 0) {
                val channel = allChannels.firstOrNull { it.streamId == directStreamId }
                val candidates = StreamUrlHelper.buildLiveCandidates(dns, user, pass, directStreamId)
                val key = "id:$directStreamId"
                result[key] = PlaybackTarget(
                    label = channel?.name ?: cleanLabel(apiChannel.nome ?: "Canal $directStreamId"),
                    logo = channel?.streamIcon ?: apiChannel.imgUrl,
                    streamId = directStreamId,
                    directUrl = null,
                    candidates = candidates,
                    key = key
                )
                return@forEach
            }

            // Sem URL nem ID: procura os canais da lista pelo nome/apelidos informados.
            val aliases = buildAliasList(apiChannel)
            // Matches go through AdaptiveChannelHelper.groupForDisplay, and each resulting channel
            // becomes one target whose candidates are built from its variantsForDisplay.
            val matches = findLiveMatches(aliases)
            val displayMatches = AdaptiveChannelHelper.groupForDisplay(matches)
            displayMatches.forEach { channel ->
                val key = "id:${channel.streamId}"
                // When several API channels resolve to the same stream id, the first one keeps it.
                if (!result.containsKey(key)) {
                    val variants = AdaptiveChannelHelper.variantsForDisplay(channel, matches)
                    result[key] = PlaybackTarget(
                        label = AdaptiveChannelHelper.displayName(channel.name),
                        logo = variants.firstOrNull { !it.streamIcon.isNullOrBlank() }?.streamIcon ?: channel.streamIcon ?: apiChannel.imgUrl,
                        streamId = channel.streamId,
                        directUrl = null,
                        candidates = AdaptiveChannelHelper.buildAutoCandidates(dns, user, pass, variants),
                        key = key
                    )
                }
            }
        }

        // At most MAX_TARGETS_PER_GAME targets, in insertion order.
        return result.values.toList().take(MAX_TARGETS_PER_GAME)
    }

    /**
     * Puts the name ahead of the API aliases, trims them all, and drops blanks and exact
     * duplicates.
     */
    private fun buildAliasList(channel: SportsChannel): List<String> {
        val aliases = mutableListOf<String>()
        channel.nome?.let { aliases += it }
        channel.aliases?.let { aliases += it }
        return aliases.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * Classes each channel by the first alias that hits any tier, checked per alias in the order
     * exact, word match, then loose substring. The break stops at that alias for that channel, so
     * a channel lands in one tier only.
     */
    private fun findLiveMatches(aliases: List<String>): List<LiveStream> {
        if (aliases.isEmpty()) return emptyList()
        val normalizedAliases = aliases.map { normalizeChannelName(it) }.filter { it.isNotBlank() }.distinct()
        if (normalizedAliases.isEmpty()) return emptyList()

        // Covers a call made after allChannels was filled but before the index was rebuilt.
        if (liveSearchIndex.isEmpty() && allChannels.isNotEmpty()) rebuildLiveSearchIndex()

        val exact = mutableListOf<LiveStream>()
        val partial = mutableListOf<LiveStream>()
        val loose = mutableListOf<LiveStream>()

        liveSearchIndex.forEach { (channel, channelName) ->
            for (alias in normalizedAliases) {
                when {
                    channelName == alias -> {
                        exact += channel
                        break
                    }
                    channelNameMatches(channelName, alias) -> {
                        partial += channel
                        break
                    }
                    // Example: alias "SPORT TV" against channel "SPORTTV 2" fails
                    // channelNameMatches, but "SPORTTV" (7 chars, at least 5) is found inside
                    // "SPORTTV2", so it counts as loose.
                    alias.replace(" ", "").length >= 5 && channelName.replace(" ", "").contains(alias.replace(" ", "")) -> {
                        loose += channel
                        break
                    }
                }
            }
        }

        // The final order comes from this sort, not from the tier: the shortest normalized name
        // goes first, so "ESPN" precedes "ESPN 2", and at most 24 are kept.
        return (exact + partial + loose)
            .distinctBy { it.streamId }
            .sortedWith(compareBy<LiveStream> { normalizeChannelName(it.name).length }.thenBy { normalizeChannelName(it.name) })
            .take(24)
    }

    /**
     * Aliases of two characters or fewer must match exactly. Longer ones match as a whole word at
     * the start, end or middle, and from four characters also as any substring. Example: "ESPN"
     * matches "ESPN 2" and "FOXESPN", while "TV" matches only "TV".
     */
    private fun channelNameMatches(channelName: String, alias: String): Boolean {
        if (alias.length <= 2) return channelName == alias
        if (channelName == alias) return true
        if (channelName.startsWith("$alias ") || channelName.endsWith(" $alias") || channelName.contains(" $alias ")) return true
        if (alias.length >= 4 && channelName.contains(alias)) return true
        return false
    }

    /**
     * Example: "Esporte Ação HD" becomes "ESPORTE ACAO": the accents go through NFD, punctuation
     * turns into spaces, quality and region words are dropped and spaces collapse. "+" is kept, so
     * "X+" stays distinct from "X".
     */
    private fun normalizeChannelName(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .uppercase(Locale.ROOT)
            .replace("[^A-Z0-9+ ]".toRegex(), " ")
            .replace("\\b(FULLHD|FHD|FHDR|HD|SD|UHD|4K|H265|HEVC|VIP|BR|BRAZIL|BRASIL)\\b".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
        return normalized
    }

    /**
     * A target without URLs only shows a toast. Otherwise it becomes the current target, its row
     * is marked, and candidate 0 starts.
     */
    private fun playTarget(target: PlaybackTarget) {
        if (target.candidates.isEmpty()) {
            Toast.makeText(this, "Canal sem link de reprodução.", Toast.LENGTH_SHORT).show()
            return
        }
        currentTarget = target
        currentCandidates = target.candidates
        currentCandidateIndex = 0
        channelAdapter.selectedKey = target.key
        channelAdapter.notifyDataSetChanged()
        tvSelectedChannel.text = target.label
        tvPreviewTitle.text = target.label
        placeholder.visibility = View.GONE
        // Hides the list and focuses the full-screen button, so the next OK opens full screen.
        rvChannels.visibility = View.GONE
        findViewById<View>(R.id.btn_sports_fullscreen_detail).requestFocus()
        tvStatus.text = "Abrindo prévia com áudio: ${target.label}..."
        startCandidate(0)
    }

    /**
     * Out-of-range indexes are ignored. Stop and clear come before setMediaItem so the previous
     * URL's media does not linger.
     */
    private fun startCandidate(index: Int) {
        if (index !in currentCandidates.indices) return
        currentCandidateIndex = index
        player?.stop()
        player?.clearMediaItems()
        player?.setMediaItem(MediaItem.fromUri(currentCandidates[index]))
        player?.prepare()
        player?.playWhenReady = true
        player?.play()
    }

    /**
     * Returns false when the last candidate has already failed, which lets the error handler show
     * its final message.
     */
    private fun tryNextCandidate(): Boolean {
        val nextIndex = currentCandidateIndex + 1
        return if (nextIndex in currentCandidates.indices) {
            startCandidate(nextIndex)
            true
        } else false
    }

    /**
     * Needs a chosen target. It passes the whole candidate list, from index 0, as VIDEO_URLS and
     * its first entry as VIDEO_URL, even if the preview had moved on to a later candidate.
     */
    private fun openFullScreen() {
        val target = currentTarget
        if (target == null) {
            Toast.makeText(this, "Escolha um canal primeiro.", Toast.LENGTH_SHORT).show()
            return
        }
        val urls = if (currentCandidates.isNotEmpty()) currentCandidates else target.candidates
        if (urls.isEmpty()) return
        // Pauses rather than stops the preview so its audio does not overlap the full-screen
        // player.
        player?.playWhenReady = false
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putStringArrayListExtra("VIDEO_URLS", ArrayList(urls))
            putExtra("VIDEO_URL", urls.first())
        }
        startActivity(intent)
    }

    /**
     * Used on mode change. It resets the selection, the targets, the candidates and the preview,
     * and empties the game list until the new feed arrives.
     */
    private fun clearSelectionAndPreview() {
        selectedGame = null
        selectedGameIndex = -1
        currentTarget = null
        currentTargets = emptyList()
        currentCandidates = emptyList()
        currentCandidateIndex = 0
        player?.stop()
        placeholder.visibility = View.VISIBLE
        tvSelectedGame.text = "—"
        tvSelectedChannel.text = "—"
        tvPreviewTitle.text = "Selecione um jogo"
        channelAdapter.update(emptyList())
        rvChannels.visibility = View.GONE
        gameAdapter.update(emptyList(), -1)
    }

    /**
     * Example: time1 "A", time2 "B", horario "20:00" gives "A x B • 20:00". With either team
     * missing, a non-blank titulo is used, else "Evento".
     */
    private fun gameTitle(game: SportsGame): String {
        val time1 = game.time1?.trim().orEmpty()
        val time2 = game.time2?.trim().orEmpty()
        val base = if (time1.isNotEmpty() && time2.isNotEmpty()) "$time1 x $time2" else game.titulo?.takeIf { it.isNotBlank() }?.trim() ?: "Evento"
        val time = game.horario?.trim().orEmpty()
        return if (time.isNotEmpty()) "$base • $time" else base
    }

    /**
     * Same base as gameTitle without the time, with lowercase "evento" as the fallback so it reads
     * inside the status sentence.
     */
    private fun shortGameTitle(game: SportsGame): String {
        val time1 = game.time1?.trim().orEmpty()
        val time2 = game.time2?.trim().orEmpty()
        return if (time1.isNotEmpty() && time2.isNotEmpty()) "$time1 x $time2" else game.titulo?.takeIf { it.isNotBlank() }?.trim() ?: "evento"
    }

    private fun cleanLabel(value: String): String = value.trim().ifEmpty { "Canal" }

    private fun showDetailScreen() {
        sportsListScreen.visibility = View.GONE
        sportsDetailScreen.visibility = View.VISIBLE
    }

    /**
     * The isInitialized guards let this run even before initUi has bound the screens.
     */
    private fun showListScreen() {
        if (::sportsListScreen.isInitialized) sportsListScreen.visibility = View.VISIBLE
        if (::sportsDetailScreen.isInitialized) sportsDetailScreen.visibility = View.GONE
    }

    /**
     * Stops the preview but keeps selectedGame and currentTargets, so the list row stays
     * highlighted and reselecting the game reuses the cache.
     */
    private fun returnToSportsList() {
        player?.stop()
        currentTarget = null
        currentCandidates = emptyList()
        currentCandidateIndex = 0
        placeholder.visibility = View.VISIBLE
        tvSelectedChannel.text = "Escolha um canal"
        tvPreviewTitle.text = "Escolha um canal"
        showListScreen()
        rvGames.requestFocus()
    }

    /**
     * Updates the clock every 10 seconds; formatting uses the device's default time zone.
     */
    private fun startClockUpdates() {
        handler.post(object : Runnable {
            override fun run() {
                tvClock.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                handler.postDelayed(this, 10_000)
            }
        })
    }

    private fun startSportsAutoRefresh() {
        // Atualização automática desativada: a grade de Esportes é carregada apenas sob demanda,
        // ao abrir a tela ou ao trocar a aba/modalidade.
    }

    /**
     * Handles only the detail screen. Back first closes an open channel list while a target is
     * chosen, else it returns to the list. Menu toggles the channel list when the game has
     * targets. Everything else goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event?.action == KeyEvent.ACTION_DOWN) {
            val detailOpen = ::sportsDetailScreen.isInitialized && sportsDetailScreen.visibility == View.VISIBLE
            when {
                detailOpen && keyCode == KeyEvent.KEYCODE_BACK -> {
                    if (rvChannels.visibility == View.VISIBLE && currentTarget != null) {
                        rvChannels.visibility = View.GONE
                        findViewById<View>(R.id.btn_sports_fullscreen_detail).requestFocus()
                    } else {
                        returnToSportsList()
                    }
                    return true
                }
                detailOpen && keyCode == KeyEvent.KEYCODE_MENU && currentTargets.isNotEmpty() -> {
                    rvChannels.visibility = if (rvChannels.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    if (rvChannels.visibility == View.VISIBLE) rvChannels.requestFocus()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Pausing keeps the media loaded; resume restarts only if a target had been chosen.
     */
    override fun onPause() { super.onPause(); player?.playWhenReady = false }
    override fun onResume() { super.onResume(); if (currentTarget != null) player?.playWhenReady = true }
    /**
     * Clears every handler callback so the clock cannot run after destroy, detaches the adapters,
     * then releases the player.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        try {
            rvModes.adapter = null
            rvGames.adapter = null
            rvChannels.adapter = null
        } catch (_: Exception) {}
        player?.release(); player = null; super.onDestroy()
    }

    /**
     * "VS" is the no-score sentinel; buildStatusLabel compares against it to decide whether a game
     * has started.
     */
    private fun buildScoreText(game: SportsGame): String {
        val placar = game.placar?.trim().orEmpty()
        if (placar.isNotEmpty()) return placar

        val placar1 = game.placarTime1?.trim().orEmpty()
        val placar2 = game.placarTime2?.trim().orEmpty()

        return if (placar1.isNotEmpty() && placar2.isNotEmpty()) {
            "$placar1-$placar2"
        } else {
            "VS"
        }
    }

    /**
     * Precedence: the API's ended words, then clock-based "Encerrado", then clock-based "Em breve"
     * when the API gives no status, then API live text, then the presence of a score, then API
     * scheduled words, then the raw text cut to 12 characters, then the clock.
     */
    private fun buildStatusLabel(game: SportsGame): String {
        // Takes the first non-blank of statusText, status and minuto.
        val rawStatus = listOf(
            game.statusText,
            game.status,
            game.minuto
        ).firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()

        val normalized = rawStatus.lowercase(Locale.ROOT)

        if (
            normalized.contains("encerr") ||
            normalized.contains("final") ||
            normalized.contains("finished") ||
            normalized.contains("fim")
        ) {
            return "Encerrado"
        }

        val timeBasedStatus = computeTimeBasedStatus(game)
        // The clock overrides a stale live status from the API once the game's window has passed.
        if (timeBasedStatus == "Encerrado") return timeBasedStatus
        if (timeBasedStatus == "Em breve" && normalized.isBlank()) return timeBasedStatus

        val score = buildScoreText(game)

        return when {
            // Status da API indica jogo em andamento, intervalo ou minuto jogado.
            normalized.contains("ao vivo") ||
                normalized.contains("live") ||
                normalized.contains("interval") ||
                Regex(".*\\d+['’]?.*").matches(normalized) -> {
                // The regex matches any text containing a digit, such as "45'", and then the
                // minute field is shown when present.
                game.minuto?.takeIf { it.isNotBlank() }?.trim() ?: "Ao Vivo"
            }

            // A score means the game has begun. Here the clock can only say soon or live, since
            // ended returned earlier, and with no parseable time the label is "Ao Vivo".
            score != "VS" -> computeTimeBasedStatus(game) ?: "Ao Vivo"

            normalized.contains("breve") ||
                normalized.contains("soon") ||
                normalized.contains("agend") ||
                normalized.contains("scheduled") -> "Em breve"

            rawStatus.isNotEmpty() -> rawStatus.take(12)

            else -> computeTimeBasedStatus(game) ?: "Em breve"
        }
    }

    /**
     * Returns null when no start time can be parsed.
     */
    private fun computeTimeBasedStatus(game: SportsGame): String? {
        // Se o JSON vier sem hora, não deduz nada.
        val startMillis = parseGameStartMillis(game) ?: return null
        val now = System.currentTimeMillis()

        val competitionText = (game.competicao ?: "").orEmpty()
        val title = game.titulo.orEmpty()

        // Expected lengths in minutes, chosen by words in the competition or title: 360 for UFC,
        // 180 for NBA or basquete, and 150 for anything else.
        val durationMinutes = when {
            competitionText.contains("ufc", true) || title.contains("ufc", true) -> 360
            competitionText.contains("nba", true) || title.contains("nba", true) -> 180
            competitionText.contains("basquete", true) -> 180
            else -> 150
        }

        // Considera ao vivo a partir de 10 minutos antes do horário de início.
        val liveTolerance = 10 * 60 * 1000L
        val liveStart = startMillis - liveTolerance
        val liveEnd = startMillis + durationMinutes * 60L * 1000L

        // Example: football starting at 20:00 is "Em breve" before 19:50, "Ao Vivo" from 19:50 to
        // 22:30, and "Encerrado" after that.
        return when {
            now < liveStart -> "Em breve"
            now in liveStart..liveEnd -> "Ao Vivo"
            now > liveEnd -> "Encerrado"
            else -> null
        }
    }

    /**
     * Combines horario and dataJogo into epoch millis in the America/Sao_Paulo zone, or returns
     * null when either cannot be read.
     */
    private fun parseGameStartMillis(game: SportsGame): Long? {
        val rawTime = game.horario?.trim().orEmpty()
        if (rawTime.isBlank()) return null

        // Examples: "20h30" becomes "20:30", "20h" becomes "20:" and then "20:00", "20" becomes
        // "20:00", and "21h00min" becomes "21:00".
        val cleanTime = rawTime
            .lowercase(Locale.ROOT)
            .replace("h", ":")
            .replace(" ", "")
            .replace("[^0-9:]".toRegex(), "")
            .let {
                when {
                    it.matches("^\\d{1,2}$".toRegex()) -> "$it:00"
                    it.matches("^\\d{1,2}:$".toRegex()) -> it + "00"
                    else -> it
                }
            }

        // Anything other than H:MM or HH:MM after cleaning, such as "20:5", gives up.
        if (!cleanTime.matches("^\\d{1,2}:\\d{2}$".toRegex())) return null

        val rawDate = game.dataJogo?.trim().orEmpty()
        val zone = TimeZone.getTimeZone("America/Sao_Paulo")
        val now = Calendar.getInstance(zone)
        val gameCalendar = Calendar.getInstance(zone)

        // Accepts blank, "hoje" or "today" as today; "amanhã", "amanha" or "tomorrow" as the next
        // day; then the first dd/MM/yy(yy), dd/MM or yyyy-MM-dd found in the text. Any other text
        // returns null.
        val dateText = when {
            rawDate.isBlank() ||
                rawDate.equals("hoje", true) ||
                rawDate.contains("today", true) ->
                SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(gameCalendar.time)

            rawDate.equals("amanhã", true) ||
                rawDate.equals("amanha", true) ||
                rawDate.contains("tomorrow", true) -> {
                gameCalendar.add(Calendar.DAY_OF_YEAR, 1)
                SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(gameCalendar.time)
            }

            rawDate.matches(".*\\d{1,2}/\\d{1,2}/\\d{2,4}.*".toRegex()) ->
                Regex("(\\d{1,2}/\\d{1,2}/\\d{2,4})").find(rawDate)?.groupValues?.get(1)

            // Example: "15/03" becomes "15/03/" plus the current year in the Sao Paulo zone.
            rawDate.matches(".*\\d{1,2}/\\d{1,2}.*".toRegex()) -> {
                val dm = Regex("(\\d{1,2}/\\d{1,2})").find(rawDate)?.groupValues?.get(1) ?: return null
                "$dm/${now.get(Calendar.YEAR)}"
            }

            rawDate.matches(".*\\d{4}-\\d{1,2}-\\d{1,2}.*".toRegex()) ->
                Regex("(\\d{4}-\\d{1,2}-\\d{1,2})").find(rawDate)?.groupValues?.get(1)

            else -> null
        } ?: return null

        // ISO-style dates use the dashed pattern. Slash dates with a two-digit year use the
        // two-digit pattern; other slash dates try a four-digit year first, then a two-digit year.
        val patterns = if (dateText.contains("-")) {
            listOf("yyyy-MM-dd HH:mm")
        } else {
            if (dateText.substringAfterLast("/").length == 2) listOf("dd/MM/yy HH:mm") else listOf("dd/MM/yyyy HH:mm", "dd/MM/yy HH:mm")
        }

        // parse throws on text it cannot read, so the next pattern is tried; null comes back when
        // every pattern fails.
        for (pattern in patterns) {
            try {
                val formatter = SimpleDateFormat(pattern, Locale("pt", "BR")).apply {
                    timeZone = zone
                }
                return formatter.parse("$dateText $cleanTime")?.time
            } catch (_: Exception) {}
        }

        return null
    }

    /**
     * Chooses a badge drawable from the label. A label containing any digit, like a minute count,
     * counts as live.
     */
    private fun statusBackground(label: String): Int {
        val normalized = label.lowercase(Locale.ROOT)

        return when {
            normalized.contains("encerr") || normalized.contains("final") ->
                R.drawable.bg_sports_status_finished

            normalized.contains("ao vivo") ||
                Regex(".*\\d+['’]?.*").matches(normalized) ->
                R.drawable.bg_sports_status_live

            else ->
                R.drawable.bg_sports_status_soon
        }
    }

    /**
     * A blank or null URL loads nothing, so the gallery placeholder icon is shown instead.
     */
    private fun loadImage(url: String?, imageView: ImageView) {
        Glide.with(this)
            .load(url?.takeIf { it.isNotBlank() })
            .placeholder(android.R.drawable.ic_menu_gallery)
            .error(android.R.drawable.ic_menu_gallery)
            .fitCenter()
            .into(imageView)
    }

    /**
     * Lists a game's playback targets. The selected row, matched by key, is labelled "Tela cheia"
     * because pressing it again opens full screen.
     */
    private inner class ChannelOptionAdapter(
        private var items: List<PlaybackTarget>,
        private val onClick: (PlaybackTarget) -> Unit
    ) : RecyclerView.Adapter<ChannelOptionAdapter.VH>() {
        var selectedKey: String? = null

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val logo: ImageView = v.findViewById(R.id.iv_channel_logo)
            val name: TextView = v.findViewById(R.id.tv_channel_name)
            val action: TextView = v.findViewById(R.id.tv_channel_action)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_sports_channel, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.itemView.isSelected = selectedKey == item.key
            holder.name.text = item.label
            holder.action.text = if (selectedKey == item.key) "Tela cheia" else "Prévia"
            loadImage(item.logo, holder.logo)
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * A new list always drops the selection mark, since the keys may belong to another game.
         */
        fun update(newItems: List<PlaybackTarget>) {
            items = newItems
            selectedKey = null
            notifyDataSetChanged()
        }
    }

    /**
     * Lists the games. The row index is handed back on click, and selectedIndex marks the
     * highlighted row.
     */
    private inner class GameAdapter(
        private var items: List<SportsGame>,
        var selectedIndex: Int,
        private val onClick: (SportsGame, Int) -> Unit
    ) : RecyclerView.Adapter<GameAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val competition: ImageView = v.findViewById(R.id.iv_game_competition)
            val league: TextView = v.findViewById(R.id.tv_game_league)
            val time: TextView = v.findViewById(R.id.tv_game_time)
            val home: TextView = v.findViewById(R.id.tv_game_home)
            val away: TextView = v.findViewById(R.id.tv_game_away)
            val homeLogo: ImageView = v.findViewById(R.id.iv_game_home)
            val awayLogo: ImageView = v.findViewById(R.id.iv_game_away)
            val channels: TextView = v.findViewById(R.id.tv_game_channels_count)
            val score: TextView = v.findViewById(R.id.tv_game_score)
            val status: TextView = v.findViewById(R.id.tv_game_status)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_sports_game, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.itemView.isSelected = position == selectedIndex
            holder.league.text = item.competicao?.takeIf { it.isNotBlank() } ?: "Esportes"
            holder.time.text = buildTimeText(item)
            // With no team fields, titulo "A x B" gives home "A" and away "B". A titulo without "
            // x " shows whole as home, and away becomes "—".
            holder.home.text = item.time1?.takeIf { it.isNotBlank() } ?: item.titulo?.substringBefore(" x ") ?: "—"
            holder.away.text = item.time2?.takeIf { it.isNotBlank() } ?: item.titulo?.substringAfter(" x ", "—") ?: "—"
            // Counts the API's canais entries, not the targets that were resolved.
            holder.channels.text = "${item.canais?.size ?: 0}\nCANAL(IS)"

            holder.score.text = buildScoreText(item)
            holder.status.text = buildStatusLabel(item).also {
                holder.status.setBackgroundResource(statusBackground(it))
            }

            loadImage(item.imgCompeticaoUrl, holder.competition)
            loadImage(item.imgTime1Url, holder.homeLogo)
            loadImage(item.imgTime2Url, holder.awayLogo)
            holder.itemView.setOnClickListener { onClick(item, position) }
        }

        override fun getItemCount(): Int = items.size
        fun update(newItems: List<SportsGame>, newSelectedIndex: Int) {
            items = newItems
            selectedIndex = newSelectedIndex
            notifyDataSetChanged()
        }

        /**
         * Shows date and time when both exist, otherwise whichever exists, then the API status
         * text, then "AGENDADO".
         */
        private fun buildTimeText(game: SportsGame): String {
            val time = game.horario?.trim().orEmpty()
            val date = game.dataJogo?.trim().orEmpty()
            return when {
                time.isNotEmpty() && date.isNotEmpty() -> "$date $time"
                time.isNotEmpty() -> time
                date.isNotEmpty() -> date
                else -> game.statusText ?: game.status ?: "AGENDADO"
            }
        }
    }

    /**
     * Lists the feed modes. It is not inner because it needs nothing from the activity;
     * selectedIndex is set by the activity's click handler.
     */
    private class ModeAdapter(
        private val items: List<SportsMode>,
        var selectedIndex: Int,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<ModeAdapter.VH>() {
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: TextView = v.findViewById(R.id.tv_mode_icon)
            val title: TextView = v.findViewById(R.id.tv_mode_title)
            val subtitle: TextView = v.findViewById(R.id.tv_mode_subtitle)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_sports_mode, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.icon.text = item.emoji
            holder.title.text = item.title
            holder.subtitle.text = item.subtitle
            holder.itemView.isSelected = position == selectedIndex
            // Mantém as abas coloridas na lista da esquerda, inclusive quando não estão focadas.
            val palette = intArrayOf(
                Color.rgb(28, 190, 76),
                Color.rgb(238, 140, 34),
                Color.rgb(25, 175, 210),
                Color.rgb(35, 120, 65)
            )
            // Four colours repeat by position, so the fifth row would reuse the first colour.
            val modeColor = palette[position % palette.size]
            // Unselected rows keep their hue at alpha 135 out of 255; the selected row is fully
            // opaque.
            holder.itemView.setBackgroundColor(
                if (position == selectedIndex) modeColor else Color.argb(135, Color.red(modeColor), Color.green(modeColor), Color.blue(modeColor))
            )
            holder.itemView.setOnClickListener { onClick(position) }
        }

        override fun getItemCount(): Int = items.size
    }

    private data class SportsMode(
        val title: String,
        val subtitle: String,
        val emoji: String,
        val modalidade: String
    )

    /**
     * One playable choice. key is "url:" plus the lowercased URL or "id:" plus the stream id, and
     * it drives deduplication and selection; candidates are the URLs tried in order.
     */
    private data class PlaybackTarget(
        val label: String,
        val logo: String?,
        val streamId: Int?,
        val directUrl: String?,
        val candidates: List<String>,
        val key: String
    )

    /**
     * MAX_TARGETS_PER_GAME caps the targets per game; the name search separately keeps at most 24
     * matches.
     */
    companion object {
        private const val PANEL_URL = "https://panel.example/"
        private const val MODE_ALL = "todos"
        private const val MODE_UFC = "ufc"
        private const val MAX_TARGETS_PER_GAME = 20
    }
}
