package com.belbenix.unitvpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full-screen live TV. Extras: STREAM_ID, CHANNEL_NAME, LIVE_URLS (candidate URLs in the order to
 * try), PLAYER_HANDOFF (adopt the home preview's player) and unitv_hot_playback (opened from the
 * hot screen). The helpers reach "player", "playerView" and "currentLiveStream" by reflection.
 */
class TvPlayerActivity : AppCompatActivity() {

    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null

    /** The channel on screen; LiveTvSharedPlayer sets it directly after a handoff. */
    var currentLiveStream: LiveStream? = null
        private set

    /** Runs the OSD's hide and progress timers. */
    val osdHandler = Handler(Looper.getMainLooper())

    private var dns = ""
    private var user = ""
    private var pass = ""
    private lateinit var repository: DataRepository

    private var liveUrls: List<String> = emptyList()
    private var liveUrlIndex = 0
    private var hotPlayback = false

    private val playbackListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_BUFFERING) {
                showLoadingSpinner(true)
            } else if (playbackState == Player.STATE_READY) {
                showLoadingSpinner(false)
                LivePlaybackLowRamHelper.onPlaybackStarting(this@TvPlayerActivity)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            onLiveUrlFailed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LiveTvSharedPlayer.prepareHandoffWindow(this)
        FixedTvDisplay.applyTvPlayerBoost(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_tv_player)

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""
        repository = UnitVApp.instance.repository
        hotPlayback = HotPlaybackIsolationHelper.isHotPlayback(intent)

        playerView = findViewById(R.id.player_view)
        playerView?.useController = false
        ExoPlayerLowRamHelper.configureLivePlayerView(this)
        TvPlayerOsdController.attach(this)
        PlayerTouchHelper.attachTvPlayer(this)

        // A handoff keeps the preview's stream running; any other open stops the home preview.
        val handoff = LiveTvSharedPlayer.isHandoffReturnIntent(this)
        if (handoff) IptvStreamGate.markFullscreenTvHandoff() else IptvStreamGate.markFullscreenTvOpen()
        val adopted = handoff && LiveTvSharedPlayer.adoptForTvPlayer(this)
        if (adopted) {
            player?.addListener(playbackListener)
            LiveChannelUnavailableHelper.attachTvPlaybackListener(this)
        } else {
            initPlayer()
        }
        DlnaPlayerIntegration.wirePlayer(this)
        playFromIntent(intent, adopted)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        playFromIntent(intent, false)
    }

    private fun initPlayer() {
        val client = UnitVApp.instance.networkManager.streamingOkHttpClient
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(OkHttpDataSource.Factory(client as okhttp3.Call.Factory))
        val loadControl = ExoPlayerLowRamHelper.applyLoadControlExtras(this, DefaultLoadControl.Builder()).build()
        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()
        player = p
        playerView?.player = p
        p.addListener(playbackListener)
        LiveChannelUnavailableHelper.attachTvPlaybackListener(this)
    }

    /**
     * LIVE_URLS wins when it holds any URL; otherwise the channel's variants are tried, or the
     * plain candidates of STREAM_ID when the channel is not in the loaded list.
     */
    private fun playFromIntent(intent: Intent, adopted: Boolean) {
        val streamId = intent.getIntExtra("STREAM_ID", -1)
        val channel = getOsdAllChannels().firstOrNull { it.streamId == streamId }
        val fromIntent = intent.getStringArrayListExtra("LIVE_URLS")?.filter { it.isNotBlank() }.orEmpty()
        liveUrls = when {
            fromIntent.isNotEmpty() -> fromIntent
            channel != null -> ChannelQualityHelper.buildAdaptiveCandidates(dns, user, pass, channel, getOsdAllChannels())
            else -> StreamUrlHelper.buildLiveCandidates(dns, user, pass, streamId)
        }
        liveUrlIndex = 0
        if (channel != null) {
            LiveChannelUnavailableHelper.onChannelSelected(this, channel.streamId)
            // The adopted player already plays this stream: only the OSD and state are updated.
            if (adopted && LiveTvSharedPlayer.applyHandoffChannelWithoutReload(this, channel)) return
            currentLiveStream = channel
            TvPlayerOsdController.onChannelPlayed(this, channel)
        } else {
            currentLiveStream = null
            findViewById<TextView>(R.id.tv_osd_channel_name)?.text = intent.getStringExtra("CHANNEL_NAME").orEmpty()
        }
        playLiveUrl(0)
    }

    private fun playChannel(channel: LiveStream) {
        LiveChannelUnavailableHelper.onChannelSelected(this, channel.streamId)
        currentLiveStream = channel
        liveUrls = ChannelQualityHelper.buildAdaptiveCandidates(dns, user, pass, channel, getOsdAllChannels())
        playLiveUrl(0)
        TvPlayerOsdController.onChannelPlayed(this, channel)
    }

    private fun playLiveUrl(index: Int) {
        val p = player ?: return
        if (index !in liveUrls.indices) return
        liveUrlIndex = index
        showLoadingSpinner(true)
        p.setMediaItem(MediaItem.fromUri(liveUrls[index]))
        p.prepare()
        p.play()
    }

    /** The next candidate follows a failure; after the last one the unavailable notice takes over. */
    private fun onLiveUrlFailed() {
        if (isFinishing) return
        if (liveUrlIndex + 1 < liveUrls.size) {
            tryNextVariantOrRetry()
            return
        }
        LiveChannelUnavailableHelper.onTvExhaustedRetries(this)
    }

    /**
     * Plays the next candidate URL, or starts over from the first once all were tried. When that
     * URL is another variant's, the OSD and its quality chip follow that variant.
     */
    fun tryNextVariantOrRetry() {
        playLiveUrl(if (liveUrlIndex + 1 < liveUrls.size) liveUrlIndex + 1 else 0)
        val url = liveUrls.getOrNull(liveUrlIndex) ?: return
        getOsdAllChannels().firstOrNull {
            it.streamId != currentLiveStream?.streamId && url in StreamUrlHelper.buildLiveCandidates(dns, user, pass, it.streamId)
        }?.let {
            currentLiveStream = it
            TvPlayerOsdController.onChannelPlayed(this, it)
        }
    }

    fun showLoadingSpinner(show: Boolean) {
        findViewById<View>(R.id.tv_player_loading)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The hot player's adult channels alone, or every channel but those. */
    @Suppress("UNCHECKED_CAST")
    fun getOsdAllChannels(): List<LiveStream> =
        AdultContentHelper.filterChannelsForTvPlayer(DataHolder.liveStreams, intent) as List<LiveStream>

    fun getOsdRepository(): DataRepository = repository

    fun getOsdDns(): String = dns

    fun getOsdUser(): String = user

    fun getOsdPass(): String = pass

    fun toggleOsdFavorite() {
        val channel = currentLiveStream ?: return
        FavoriteManager.toggleFavorite(this, channel.streamId)
        TvPlayerOsdController.refreshFavButton(this)
    }

    /** A quality chip's variant or any other channel picked on the OSD. */
    fun playChannelFromOsd(channel: LiveStream) {
        playChannel(channel)
    }

    fun openChannelOverlayFromOsd() {
        showOverlay()
    }

    /** The channel list with the EPG panel of the channel on screen (fetched after a short debounce). */
    private fun showOverlay() {
        val overlay = findViewById<View>(R.id.overlay_layout) ?: return
        val list = findViewById<RecyclerView>(R.id.rv_full_channels)
        if (list.adapter == null) {
            list.layoutManager = LinearLayoutManager(this)
            list.adapter = ChannelAdapter(getOsdAllChannels(), { channel ->
                overlay.visibility = View.GONE
                playChannel(channel)
            })
        }
        TvPlayerOsdController.onOverlayShown(this)
        overlay.visibility = View.VISIBLE
        currentLiveStream?.let {
            TvPlayerPlayTailHelper.scheduleEpgFetch(this, it.streamId, findViewById(R.id.tv_current_program))
        }
        list.requestFocus()
    }

    /** Channel up / down: the neighbour in the channel list, shown on the OSD. */
    private fun zapChannel(step: Int) {
        val all = getOsdAllChannels()
        if (all.isEmpty()) return
        val index = all.indexOfFirst { it.streamId == currentLiveStream?.streamId }
        playChannel(all[Math.floorMod(index + step, all.size)])
        TvPlayerOsdController.show(this)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (TvPlayerKeyHelper.dispatchKeyEvent(this, event)) return true
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_CHANNEL_UP -> { zapChannel(1); return true }
                KeyEvent.KEYCODE_CHANNEL_DOWN -> { zapChannel(-1); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /** A swipe down sends the channel to a TV (DlnaPlayerIntegration); other touches reach the OSD and the picture. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        DlnaPlayerIntegration.dispatchPlayerTouch(this, ev) || super.dispatchTouchEvent(ev)

    override fun onBackPressed() {
        if (TvPlayerOsdController.handleBack(this)) return
        val overlay = findViewById<View>(R.id.overlay_layout)
        if (overlay != null && overlay.visibility == View.VISIBLE) {
            overlay.visibility = View.GONE
            return
        }
        when {
            hotPlayback -> {
                HotPlaybackIsolationHelper.finishTvPlayerIsolated(this)
                finish()
            }
            // The handoff's player goes back to the home preview.
            LiveTvSharedPlayer.isHandoffReturnIntent(this) -> LiveTvPreviewExpandHelper.finishTvPlayerForReturn(this)
            else -> {
                LiveChannelUnavailableHelper.onTvPlayerClosing(this)
                IptvStreamGate.markFullscreenTvClosed()
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        osdHandler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
        LivePlaybackLowRamHelper.onPlaybackStopping(this)
        if (IptvStreamGate.isFullscreenTvActive()) IptvStreamGate.markFullscreenTvClosed()
    }

    companion object {
        /** Now and next on the OSD: the programme on air, then the one after it. */
        @JvmStatic
        fun bindOsdFromEpg(activity: TvPlayerActivity, response: ShortEpgResponse) {
            val listings = response.epgListings
            if (listings.isNullOrEmpty()) return
            val index = TvPlayerOsdController.findOnAirIndex(listings)
            TvPlayerOsdController.bindNowListing(activity, listings[index])
            TvPlayerOsdController.bindNextListing(activity, listings, index + 1)
        }

        /** The channel panel's EPG: one line per programme, for the stream the view is tagged with. */
        @JvmStatic
        fun applyShortEpgPanel(response: ShortEpgResponse?, view: View?, streamId: Int?) {
            if (view !is TextView || response == null) return
            if (streamId != null && view.tag is Int && view.tag != streamId) return
            val listings = response.epgListings.orEmpty()
            if (listings.isEmpty()) {
                view.text = "Sem programação"
                return
            }
            val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
            view.text = listings.joinToString("\n") { l ->
                val start = l.startTimestamp
                val stop = l.stopTimestamp
                val time = if (start != null && stop != null) {
                    fmt.format(Date(start * 1000L)) + " - " + fmt.format(Date(stop * 1000L)) + "  "
                } else ""
                time + (EpgTextUtil.decodeProgramText(l.title) ?: "")
            }
        }
    }
}
