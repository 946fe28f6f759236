/*
 * Plays one video with Media3 ExoPlayer over the app's streaming OkHttp client, stepping through
 * an ordered list of candidate URLs when network errors occur. onCreate builds that list from the
 * intent, starts the player, and may offer to resume from a stored position. A static loop checks
 * the player twice a second to show or hide the skip-intro button against the intro window fields.
 * onPause stores progress, and onDestroy releases the player and clears it, which also ends that
 * loop.
 */
package com.belbenix.unitvpro

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

class PlayerActivity : AppCompatActivity() {
    lateinit var playerView: PlayerView
    private var player: ExoPlayer? = null
    private lateinit var loading: ProgressBar
    private var fallbackUrls: List<String> = emptyList()
    /**
     * Index into fallbackUrls of the URL now loaded; it only grows.
     */
    private var currentFallbackIndex = 0
    /**
     * Set by the first recovery of either kind; once true, an error on the last candidate is not
     * retried.
     */
    private var hasTriggeredFallback = false
    /** Key under which the caller keeps this title's playback position (PlaybackProgressStore). */
    private var progressKey = ""
    /** The episode's intro window in ms, as IntroDbFetchRunnable found it; -1 while unknown. */
    @JvmField var introStartMs = -1L
    @JvmField var introEndMs = -1L
    @JvmField var introFetched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.player_view)
        loading = findViewById(R.id.loading)

        val videoUrl = intent.getStringExtra("VIDEO_URL") ?: ""
        val preferredContainer = intent.getStringExtra("PREFERRED_CONTAINER")
        val fallbackFromIntent = intent.getStringArrayListExtra("VIDEO_URLS")
        // A URL list passed in the intent wins, minus blank entries; without one, candidates are
        // built from VIDEO_URL and the preferred container.
        fallbackUrls = fallbackFromIntent?.filter { it.isNotBlank() } ?: StreamUrlHelper.buildVodCandidates(videoUrl, preferredContainer)
        // If no candidates came out, the single given URL is used; with no URL at all the player
        // starts on an empty string.
        if (fallbackUrls.isEmpty() && videoUrl.isNotBlank()) {
            fallbackUrls = listOf(videoUrl)
        }
        val startPosition = intent.getLongExtra("START_POSITION", 0L)
        progressKey = intent.getStringExtra("PROGRESS_KEY") ?: ""
        initializePlayer(fallbackUrls.firstOrNull().orEmpty(), startPosition)
        DlnaPlayerIntegration.wireVodPlayer(this)
        // With no start position given, a position saved earlier for this title is offered.
        val savedMs = if (progressKey.isEmpty()) 0L else PlaybackProgressStore.getMs(this, progressKey)
        // With startPosition 0 and 120000 ms stored (at or above MIN_RESUME_MS), the dialog's
        // first action seeks there; the empty second action leaves playback at the start.
        if (startPosition <= 0L && savedMs >= PlaybackProgressStore.MIN_RESUME_MS) {
            showResumePlaybackDialog(savedMs, { player?.seekTo(savedMs) }, {})
        }
    }

    private fun initializePlayer(url: String, startPosition: Long) {
        val okHttpClient = com.belbenix.unitvpro.UnitVApp.instance.networkManager.getStreamingOkHttpClient()
        val okHttpDataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
        
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(okHttpDataSourceFactory)

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build().also { p ->
            playerView.player = p
            
            val mediaItem = MediaItem.fromUri(url)
            p.setMediaItem(mediaItem)
            
            // Seeking before prepare sets where loading begins.
            if (startPosition > 0L) {
                p.seekTo(startPosition)
            }
            
            p.prepare()
            p.playWhenReady = true

            // On network errors, move to the next candidate URL, or retry the current one once
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // The spinner shows only while buffering and hides in every other state,
                    // including after errors.
                    loading.visibility = if (state == Player.STATE_BUFFERING) android.view.View.VISIBLE else android.view.View.GONE
                }

                override fun onPlayerError(error: PlaybackException) {
                    // Only connection failures, timeouts and bad HTTP statuses are handled; any
                    // other error is left alone.
                    val recoverable = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    if (!recoverable) return

                    // With three candidates, errors move the index 0 to 1 to 2; a further error on
                    // the last does nothing because the flag is already set.
                    if (currentFallbackIndex < fallbackUrls.lastIndex) {
                        currentFallbackIndex += 1
                        hasTriggeredFallback = true
                        // The position is read before setMediaItem resets it, then reapplied after
                        // prepare.
                        val resumePos = p.currentPosition
                        p.setMediaItem(MediaItem.fromUri(fallbackUrls[currentFallbackIndex]))
                        p.prepare()
                        if (resumePos > 0L) p.seekTo(resumePos)
                        p.play()
                    } else if (!hasTriggeredFallback) {
                        hasTriggeredFallback = true
                        val resumePos = p.currentPosition
                        p.prepare()
                        if (resumePos > 0L) p.seekTo(resumePos)
                        p.play()
                    }
                }
            })
        }
    }

    companion object {
        /**
         * Shows the skip-intro button while playback is inside the intro window and hides it once
         * past; the button jumps to the window's end. Checks twice a second while the screen lives.
         */
        @JvmStatic
        fun scheduleIntroCheck(a: PlayerActivity) {
            // If the layout has no such button, nothing is scheduled.
            val button = a.findViewById<Button>(R.id.btn_skip_intro) ?: return
            button.setOnClickListener {
                // Seeking to introEndMs puts the position outside the window, so later ticks keep
                // the button hidden.
                a.player?.seekTo(a.introEndMs)
                IntroSkipUiHelper.hide(button)
            }
            val handler = Handler(Looper.getMainLooper())
            handler.post(object : Runnable {
                override fun run() {
                    val p = a.player
                    // Returning without reposting ends the loop for good; onDestroy clearing
                    // player makes sure this happens after release.
                    if (a.isFinishing || a.isDestroyed || p == null) return
                    val pos = p.currentPosition
                    // While both bounds are -1 the test cannot pass, so the button stays hidden;
                    // with a window of 30000 to 90000 ms, position 45000 shows it and 90000 hides
                    // it.
                    if (pos >= a.introStartMs && pos < a.introEndMs) {
                        if (button.visibility != android.view.View.VISIBLE) IntroSkipUiHelper.showDuringIntro(button)
                        handler.postDelayed(this, 500L)
                    } else {
                        IntroSkipUiHelper.hide(button)
                        handler.postDelayed(this, 500L)
                    }
                }
            })
        }
    }

    /** A swipe down sends the movie to a TV (DlnaPlayerIntegration); other touches reach the player. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        DlnaPlayerIntegration.dispatchPlayerTouch(this, ev) || super.dispatchTouchEvent(ev)

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the reference makes the polling loop and later player?. calls skip the released
        // player.
        player?.release()
        player = null
    }

    override fun onPause() {
        super.onPause()
        // Position and duration go to both stores before pausing, and only when a progress key was
        // passed in.
        player?.let { p ->
            if (progressKey.isNotEmpty()) {
                PlaybackProgressStore.saveMs(this, progressKey, p.currentPosition, p.duration)
                PlaybackResumeManager.save(this, progressKey, p.currentPosition, p.duration)
            }
        }
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        player?.play()
    }
}
