/*
 * Hosts the home screen. On the first creation of MainViewModel, onCreate turns the username,
 * password and dns extras into an XtreamApi and a player, then launches the view model's
 * background coroutines. A recreated activity reuses that view model untouched. The content is a
 * Compose view stacked over an empty FrameLayout, which is published to SurfaceHost and
 * OverlayHost for video and overlays. dispatchKeyEvent routes arrow and media keys to
 * OverlayViewModel while a player is active. onStop cancels jobs, releases the player and goes
 * offline, and onStart after a stop replays the selected channel and reloads content.
 */
package com.cyvevo.app.ui.home;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import builders.LazyBuilder;

import coroutines.CancellableJob;
import coroutines.Coroutines;

import vendor.EdgeToEdgeHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.ViewModelKt;

import activity.ActivityLambda;
import activity.BackDispatcher;
import activity.BaseActivity;

import hosts.OverlayHost;
import hosts.SurfaceHost;

import com.cyvevo.app.data.PresenceReporter;
import com.cyvevo.app.network.XtreamApi;

import playback.PlayerFactory;

import homescreen.AppContent;
import homescreen.ContentSection;
import homescreen.MainViewModel;
import homescreen.PlayerEventCallback;
import homescreen.ScreenState;
import homescreen.UnlinkedCallback;
import homescreen.StartupBlock;
import homescreen.RefreshBlock;
import homescreen.PostLoadBlock;
import homescreen.SecondaryBlock;
import homescreen.MonitorBlock;
import homescreen.ObserverBlock;

import kotlinx.coroutines.Job;

import overlay.OverlayUiState;
import overlay.OverlayViewModel;

import compose.ComposeHostView;

import composition.ComposableBlock;

import media.PlaybackEngine;

public final class HomeActivity extends BaseActivity {
    public static final int STABILITY;
    public final LazyBuilder mainViewModel$delegate;
    public final LazyBuilder overlayViewModel$delegate;
    /**
     * Set by onStop and cleared by onStart, so the restart work in onStart runs only after a real
     * stop, never on the first start after onCreate.
     */
    public boolean wasStopped;

    static {
        STABILITY = 0;
    }

    /**
     * Both view models are resolved lazily through LazyBuilder with ActivityLambda callbacks, so
     * neither exists until getValue is first read.
     */
    public HomeActivity() {
        ActivityLambda factoryProducer = new ActivityLambda(this, 4);
        this.mainViewModel$delegate = new LazyBuilder(Reflection.getOrCreateKotlinClass(MainViewModel.class), new ActivityLambda(this, 5), factoryProducer, new ActivityLambda(this, 6));
        ActivityLambda factoryProducer2 = new ActivityLambda(this, 7);
        this.overlayViewModel$delegate = new LazyBuilder(Reflection.getOrCreateKotlinClass(OverlayViewModel.class), new ActivityLambda(this, 8), factoryProducer2, new ActivityLambda(this, 9));
    }

    public final MainViewModel getMainViewModel() {
        return (MainViewModel) this.mainViewModel$delegate.getValue();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdgeHelper.enable(this);

        // Flag 128 is FLAG_KEEP_SCREEN_ON, which keeps the display awake while this window is
        // visible.
        getWindow().addFlags(128);

        // Missing extras become empty strings, so XtreamApi's not-null checks never throw here.
        String username = getIntent().getStringExtra("username");
        if (username == null) username = "";
        String password = getIntent().getStringExtra("password");
        if (password == null) password = "";
        String dns = getIntent().getStringExtra("dns");
        if (dns == null) dns = "";

        MainViewModel mainViewModel = getMainViewModel();
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // api acts as an initialised flag. The view model survives configuration changes, so a
        // recreated activity skips this block and keeps the existing api, player and jobs, and any
        // new extras are ignored.
        if (mainViewModel.api == null) {
            mainViewModel.appContext = applicationContext.getApplicationContext();
            XtreamApi xtreamApi = new XtreamApi(dns, username, password);
            mainViewModel.api = xtreamApi;
            mainViewModel.savedUsername = username;
            mainViewModel.savedPassword = password;
            mainViewModel.savedDns = dns;
            PlaybackEngine create = PlayerFactory.create(applicationContext, true, false, 4);
            PlayerEventCallback listener = new PlayerEventCallback(0, mainViewModel);
            create.events.add(listener);
            mainViewModel.player = create;
            Coroutines.launch(ViewModelKt.getViewModelScope(mainViewModel), null, null, new StartupBlock(mainViewModel, null), 3);
            // Any earlier refresh job is cancelled before the new one is stored, so this field
            // tracks a single RefreshBlock.
            CancellableJob job = mainViewModel.refreshJob;
            if (job != null) {
                job.cancel(null);
            }
            mainViewModel.refreshJob = Coroutines.launch(ViewModelKt.getViewModelScope(mainViewModel), null, null, new RefreshBlock(mainViewModel, null), 3);
            mainViewModel.loadContent();
            Coroutines.launch(ViewModelKt.getViewModelScope(mainViewModel), null, null, new PostLoadBlock(mainViewModel, null), 3);
            Coroutines.launch(ViewModelKt.getViewModelScope(mainViewModel), null, null, new SecondaryBlock(mainViewModel, null), 3);
            Coroutines.launch(ViewModelKt.getViewModelScope(mainViewModel), null, null, new MonitorBlock(mainViewModel, null), 3);
            Coroutines.launch(ViewModelKt.getViewModelScope(mainViewModel), null, null, new ObserverBlock(mainViewModel, null), 3);
        }

        // Checked on every creation, including recreation. When the activity is already running,
        // onNewIntent handles the same extra.
        if (getIntent().getBooleanExtra("open_settings", false)) {
            getMainViewModel().openSettings();
        }

        // frameLayout stays empty and is handed to the hosts below. It is added first, so the
        // Compose view, also MATCH_PARENT (-1) and added second, draws over it.
        FrameLayout frameLayout = new FrameLayout(this);
        ComposeHostView composeView = new ComposeHostView(this);
        composeView.setContent(new ComposableBlock(-345048973, new AppContent(this, 1), true));

        ViewGroup frameLayout2 = new FrameLayout(this);
        frameLayout2.addView(frameLayout, new FrameLayout.LayoutParams(-1, -1));
        frameLayout2.addView(composeView, new FrameLayout.LayoutParams(-1, -1));
        // -16777216 is 0xFF000000, opaque black, shown behind both layers.
        getWindow().setBackgroundDrawable(new ColorDrawable(-16777216));
        setContentView(frameLayout2);
        // These static holders keep the view until onDestroy nulls them. Another HomeActivity
        // would overwrite them.
        SurfaceHost.view = frameLayout;
        OverlayHost.container = frameLayout;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Key code 111 is KEYCODE_ESCAPE. Its down event triggers back handling, and both down and
        // up are consumed whatever the player state.
        if (event.getKeyCode() == 111) {
            if (event.getAction() == 0) {
                ((BackDispatcher) backDispatcherLazy.getValue()).onBackPressed();
            }
            return true;
        }
        int action = event.getAction();
        LazyBuilder viewModelLazy = this.overlayViewModel$delegate;
        // On a down event while playerActive, the keys are handled as follows. DPAD_LEFT (21) and
        // DPAD_RIGHT (22) seek by 10 000 ms only when seekLocked is false; otherwise they fall
        // through to default handling. Play/pause, play and pause (85, 126, 127) toggle playback.
        // Next and previous (87, 88) only show the controls. Rewind and fast-forward (89, 90) seek
        // 10 s even when seekLocked is set.
        if (action == 0) {
            int keyCode = event.getKeyCode();
            if (((OverlayUiState) ((OverlayViewModel) viewModelLazy.getValue()).state.getValue()).playerActive) {
                OverlayViewModel overlayViewModel = (OverlayViewModel) viewModelLazy.getValue();
                boolean canSeek = !((OverlayUiState) ((OverlayViewModel) viewModelLazy.getValue()).state.getValue()).seekLocked;
                if (keyCode != 21) {
                    if (keyCode != 22) {
                        if (keyCode != 85 && keyCode != 126 && keyCode != 127) {
                            switch (keyCode) {
                                case 87:
                                case 88:
                                    overlayViewModel.showControls();
                                    return true;
                                case 89:
                                    overlayViewModel.seekBy(-10000L);
                                    return true;
                                case 90:
                                    overlayViewModel.seekBy(10000L);
                                    return true;
                            }
                        } else {
                            overlayViewModel.togglePlayPause();
                            return true;
                        }
                    } else if (canSeek) {
                        overlayViewModel.seekBy(10000L);
                        return true;
                    }
                } else if (canSeek) {
                    overlayViewModel.seekBy(-10000L);
                    return true;
                }
            }
        }
        // Up events for these same keys are consumed while playerActive. This includes a locked
        // DPAD_LEFT whose down event went to the default handler.
        if (event.getAction() == 1) {
            int keyCode2 = event.getKeyCode();
            if (keyCode2 == 21 || keyCode2 == 22 || keyCode2 == 85 || keyCode2 == 126 || keyCode2 == 127) {
                if (((OverlayUiState) ((OverlayViewModel) viewModelLazy.getValue()).state.getValue()).playerActive) {
                    return true;
                }
            } else {
                switch (keyCode2) {
                    case 87:
                    case 88:
                    case 89:
                    case 90:
                        if (((OverlayUiState) ((OverlayViewModel) viewModelLazy.getValue()).state.getValue()).playerActive) {
                            return true;
                        }
                        break;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Releases both hosts and clears the static views set in onCreate before the superclass
     * teardown. The player is released in onStop, not here.
     */
    @Override
    public final void onDestroy() {
        SurfaceHost.release();
        SurfaceHost.view = null;
        OverlayHost.release();
        OverlayHost.container = null;
        super.onDestroy();
    }

    /**
     * Only the open_settings extra is acted on. Credential extras in a new intent are not read.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("open_settings", false)) {
            getMainViewModel().openSettings();
        }
    }

    /**
     * Edge-to-edge is reapplied on each resume. The api check skips everything if the view model
     * was never set up. Playback resumes at resumeUrl only when nothing is loading or refreshing
     * and pending is empty.
     */
    @Override
    public final void onResume() {
        super.onResume();
        EdgeToEdgeHelper.enable(this);
        MainViewModel mainViewModel = getMainViewModel();
        if (mainViewModel.api != null) {
            ScreenState state = (ScreenState) mainViewModel.uiState.getValue();
            if (!state.loading && !state.refreshing && state.pending.isEmpty()) {
                mainViewModel.resumeAt(state.resumeUrl);
            }
        }
    }

    /**
     * The restart branch follows a stop, in which onStop cancelled jobs and released the player.
     * It replays the selected channel only in the CANAIS section, passing false, then reloads
     * content. Presence reporting starts on every start, with a new UnlinkedCallback bound to this
     * activity.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (this.wasStopped) {
            this.wasStopped = false;
            MainViewModel mainViewModel = getMainViewModel();
            ScreenState screenState = (ScreenState) mainViewModel.uiState.getValue();
            if (screenState.section == ContentSection.CANAIS && screenState.selected != null) {
                mainViewModel.playChannel(screenState.selected, false);
            }
            mainViewModel.loadContent();
        }

        PresenceReporter presenceReporter = PresenceReporter.INSTANCE;

        presenceReporter.setOnUnlinked(new UnlinkedCallback(0, this));
        presenceReporter.start(this);
    }

    /**
     * Cancels the polling and EPG jobs, pauses then releases the player, and releases the overlay
     * host. It then removes the unlinked callback before presence goes offline. wasStopped makes
     * the next onStart redo playback and loading.
     */
    @Override
    public final void onStop() {
        super.onStop();
        this.wasStopped = true;
        MainViewModel mainViewModel = getMainViewModel();
        Job job = mainViewModel.pollingJob;
        if (job != null) job.cancel(null);
        Job job2 = mainViewModel.epgJob;
        if (job2 != null) job2.cancel(null);
        PlaybackEngine player = mainViewModel.player;
        if (player != null) player.setPlayWhenReady(false);
        PlaybackEngine player2 = mainViewModel.player;
        if (player2 != null) player2.release();
        OverlayHost.release();
        PresenceReporter presenceReporter = PresenceReporter.INSTANCE;
        presenceReporter.setOnUnlinked(null);
        presenceReporter.goOffline();
    }
}
