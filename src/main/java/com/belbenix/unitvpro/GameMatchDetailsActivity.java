/*
 * Shows one football match, received as a JSON string, as a header, four tabs (details, lineup,
 * stats and a standings/timeline panel), a pitch of player chips, and a video area. The video area
 * plays an IPTV channel built from the DNS, USER and PASS values saved in preferences, or falls
 * back to a YouTube search. onCreate parses the match, builds the channel list, binds the views
 * and decides what to play. mergeAndRefreshDetailsUi later folds new fields into gameMatch and
 * redraws every panel from that one object. gameMatch, channels, player and currentSpinnerIndex
 * are shared by nearly every method and by the helper classes this activity passes itself to. Many
 * views are found by child position rather than by id, so the layout's child order is part of the
 * contract.
 */
package com.belbenix.unitvpro;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back, fullscreen, change-channel and YouTube buttons and for
 * the four tab headers, so onClick dispatches on the view id.
 */
public class GameMatchDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The match being shown. onCreate replaces it once through applyInitialPin, and
     * mergeAndRefreshDetailsUi only adds or overwrites top-level keys on it. Every render method
     * reads it.
     */
    public JSONObject gameMatch;
    /**
     * Server base, user name and password from XTREAM_PREFS, joined into each live stream URL.
     * After loadPrefs they are never null, though they may be empty.
     */
    private String dns, user, pass;
    /**
     * Suggested channels in spinner order. A spinner position, a channel-dialog position below the
     * cap and currentSpinnerIndex all index this list. It stays null until buildSuggestedChannels
     * runs.
     */
    private List<LiveStream> channels;
    /**
     * Created lazily by initPlayer and reused across channel switches. It is released and set to
     * null when YouTube takes over and in onDestroy, and onResume uses that null to choose between
     * resuming and rebuilding.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    private TextView tvPlayerCh;
    /**
     * The selected tab: 0 details, 1 lineup, 2 stats, 3 standings/timeline. It is set together
     * with showTabPanel and setTabVisual in every place.
     */
    private int activeTab = 0;
    private Spinner spinner;
    /**
     * Holds a channel index when IPTV is playing, -1 while YouTube is the source and -2 after
     * resetYoutubeFailureState. onResume rebuilds IPTV only for values of 0 or more.
     */
    private int currentSpinnerIndex = 0;
    /**
     * When non-empty, the YouTube button opens this URL in an app instead of starting a new
     * search.
     */
    public String youtubeVideoUrl;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource and configuration lookup of this activity goes through the context
        // returned by TvDisplayContext.wrap.
        super.attachBaseContext(TvDisplayContext.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When enforce returns false, onCreate stops here with no layout set, so none of the view
        // lookups below run.
        if (!RuntimeHardening.enforce(this)) return;
        IptvStreamGate.beforeExternalPlayback();
        FixedTvDisplay.applyTvUiBoost(this);
        setContentView(R.layout.activity_game_match_details);
        // The early-play session is reset once per screen, before any playback is chosen further
        // down.
        GameMatchEarlyPlayHelper.resetSession();
        GamesPerfMonitor.begin("details");
        GamesPerfMonitor.markWithContext(this, "onCreate", "afterSetContentView");
        // Must run before any call to playChannelAtSpinnerIndex, because the stream URL is built
        // from dns, user and pass.
        loadPrefs();

        // A missing extra or JSON that does not parse closes the screen before any view is bound,
        // so later code can assume gameMatch is non-null.
        String json = getIntent().getStringExtra("GAME_MATCH_JSON");
        if (json == null) { finish(); return; }
        try { gameMatch = new JSONObject(json); } catch (Exception e) { finish(); return; }
        gameMatch = GameMatchVisualDemoHelper.applyInitialPin(gameMatch);

        tvPlayerCh = findViewById(R.id.md_tv_player_ch);
        spinner = findViewById(R.id.md_spinner_channels);

        findViewById(R.id.md_btn_back).setOnClickListener(this);
        findViewById(R.id.md_btn_full).setOnClickListener(this);
        findViewById(R.id.md_btn_change).setOnClickListener(this);
        View ytBtn = findViewById(R.id.md_btn_youtube);
        ytBtn.setOnClickListener(this);
        // Shows the YouTube button when canal contains any of these markers as a lower-case
        // substring. For example, "CazeTV / Globo" qualifies through "caz". The same markers,
        // except "youtube", drive the extra dialog entries and startYoutubeForDialogIndex.
        String canalAtual = gameMatch.optString("canal", "").toLowerCase(Locale.ROOT);
        boolean temYouTube = canalAtual.contains("youtube") || canalAtual.contains("goat")
            || canalAtual.contains("caz") || canalAtual.contains("nsports")
            || canalAtual.contains("xsports") || canalAtual.contains("cbftv")
            || canalAtual.contains("nossofultebol") || canalAtual.contains("dazn")
            || canalAtual.contains("twitch");
        ytBtn.setVisibility(temYouTube ? View.VISIBLE : View.GONE);
        findViewById(R.id.md_tab_det).setOnClickListener(this);
        findViewById(R.id.md_tab_esc).setOnClickListener(this);
        findViewById(R.id.md_tab_stat).setOnClickListener(this);
        findViewById(R.id.md_tab_class).setOnClickListener(this);

        // Each nested object is null-checked, so a match without liga, time1 or time2 keeps the
        // layout's placeholder text for that part.
        JSONObject liga   = GameJsonCompat.optNested(gameMatch, "liga");
        TextView tvLiga   = findViewById(R.id.md_tv_league);
        if (liga != null) tvLiga.setText(liga.optString("nome", ""));
        JSONObject time1  = GameJsonCompat.optNested(gameMatch, "time1");
        JSONObject time2  = GameJsonCompat.optNested(gameMatch, "time2");
        if (time1 != null) {
            ((TextView) findViewById(R.id.md_tv_home)).setText(time1.optString("nome", ""));
            ImageView ivH = findViewById(R.id.md_iv_home);
            String imgH = time1.optString("img", "");
            loadShield(ivH, imgH);
            ImageView pitchH = findViewById(R.id.md_iv_pitch_home_logo);
            // The pitch logo is hidden when there is no image URL, so an empty crest leaves no
            // blank box. The header crest still goes to loadShield, which returns early on an
            // empty URL.
            if (imgH.length() > 0) {
                pitchH.setVisibility(View.VISIBLE);
                loadShield(pitchH, imgH);
            } else {
                pitchH.setVisibility(View.GONE);
            }
        }
        if (time2 != null) {
            ((TextView) findViewById(R.id.md_tv_away)).setText(time2.optString("nome", ""));
            ImageView ivA = findViewById(R.id.md_iv_away);
            String imgA = time2.optString("img", "");
            loadShield(ivA, imgA);
            ImageView pitchA = findViewById(R.id.md_iv_pitch_away_logo);
            if (imgA.length() > 0) {
                pitchA.setVisibility(View.VISIBLE);
                loadShield(pitchA, imgA);
            } else {
                pitchA.setVisibility(View.GONE);
            }
        }

        GameMatchDetailsHeaderHelper.apply(this, gameMatch);

        // This initial text is later rebuilt by formatDetailsTabFromGame on every refresh.
        TextView tvEvents = findViewById(R.id.md_tv_events);
        StringBuilder sb = new StringBuilder();
        sb.append("Transmissão: ").append(gameMatch.optString("canal", "")).append("\n\n");
        String detalhes = gameMatch.optString("detalhes", "");
        if (detalhes.length() > 0) {
            sb.append(detalhes);
        } else {
            sb.append("Acompanhe o jogo no player. Use o seletor de canais para outras transmissões disponíveis na sua lista.");
        }
        tvEvents.setText(sb.toString());

        // Channels are built before the adapter and before the playback decision, because
        // setupSpinnerAdapter, updatePlayerOverlay and playChannelAtSpinnerIndex all read
        // channels.
        buildSuggestedChannels(gameMatch);
        GamesPerfMonitor.markWithContext(this, "channelsLate", "afterBindUi");
        setupSpinnerAdapter();

        // Jogo nao encerrado: toca o primeiro canal IPTV ou, sem canais, busca no YouTube
        String matchStatus = gameMatch.optString("status", "").toLowerCase(Locale.ROOT);
        // "ft" is a substring match here too; "halftime" is excluded, as in the playback gate.
        boolean isFinished = matchStatus.contains("encerrado") || matchStatus.contains("finalizado")
            || matchStatus.contains("finished") || (matchStatus.contains("ft") && !matchStatus.contains("halftime"));
        // Records whether IPTV was started, so the gate check below redraws the overlay only when
        // nothing is playing.
        boolean iptvStarted = false;
        // A finished game starts nothing. Otherwise IPTV starts at spinner 0 when channels exist,
        // else the first YouTube option, unless the overlay already started the YouTube search.
        if (!isFinished) {
            // This is called before the playback choice. For a live game with no channels, it may
            // start the YouTube search and set overlayYoutubeSearchStarted, which the next branch
            // reads to avoid starting a second search.
            updatePlayerOverlay(gameMatch);
            if (channels != null && !channels.isEmpty()) {
                playChannelAtSpinnerIndex(0);
                iptvStarted = true;
            } else if (!overlayYoutubeSearchStarted) {
                startYoutubeForDialogIndex(0);
            } else {
                // Same cover and YouTube mark as startYoutubeForDialogIndex, without a second search.
                showYoutubeLoadingOverlay();
                // Marks YouTube as the source so that onResume does not rebuild an IPTV player.
                currentSpinnerIndex = -1;
            }
        }
        // This covers finished games and games the gate refuses, so the overlay reflects the final
        // state whenever IPTV did not start.
        if (!iptvStarted && !GameMatchPlaybackGateHelper.shouldAllowIptvPlayback(gameMatch)) {
            updatePlayerOverlay(gameMatch);
        }
        // Puts the spinner back on the first channel without animation, so its selection matches
        // what plays. The item listener is only attached at the end of onCreate.
        if (spinner != null && spinner.getSelectedItemPosition() != 0) {
            spinner.setSelection(0, false);
        }

        // Opens on the details tab. The panel, the header colour and activeTab are all set so they
        // agree.
        showTabPanel(0);
        setTabVisual(0);
        activeTab = 0;
        // Fetches fuller match details off the main thread once the UI from the intent data is
        // already in place.
        new Thread(new GameMatchDetailsActivity$ApiDetailsRunnable(this)).start();
        // Attached last, after the programmatic setSelection above.
        registerSpinnerListener();
    }

    /**
     * Shallow merge: each top-level key of the patch overwrites the same key in gameMatch, so a
     * patched "lineups" replaces the whole object rather than merging into it. It touches views,
     * so it must run on the main thread. It does nothing once the activity is finishing or
     * destroyed.
     */
    public void mergeAndRefreshDetailsUi(JSONObject patch) {
        if (isFinishing() || isDestroyed() || gameMatch == null) return;
        if (patch != null) {
            try {
                Iterator<String> keys = patch.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = patch.opt(key);
                    // Null and JSON null values are skipped, so a patch carrying "venue": null
                    // does not erase a venue that is already known.
                    if (value != null && value != JSONObject.NULL) {
                        gameMatch.put(key, value);
                    }
                }
            } catch (Exception ignored) {}
        }
        // Runs even with a null patch, which simply redraws every panel from the current
        // gameMatch.
        refreshDetailPanelsFromGame();
    }

    /**
     * Redraws in a fixed order: pitch, lineup text, stats, details text, timeline, overlay, x-ray,
     * playback gate, then header. The focus restore at the end sits outside the finishing check,
     * so it runs on every call.
     */
    private void refreshDetailPanelsFromGame() {
        if (!isFinishing() && !isDestroyed()) {
            if (gameMatch == null) return;

            // Re-popula o pitch (foto + nome + minuto de gol)
            refreshPitchPlayers(gameMatch);

            // Refresca aba ESCALAÇÃO
            TextView tvEsc = findViewById(R.id.md_tv_esc);
            // The lineup tab shows whichever source formatLineupFromGame finds first. The same
            // text is rebuilt on each refresh.
            String escText = formatLineupFromGame(gameMatch);
            if (tvEsc != null) tvEsc.setText(escText);

            // Refresca aba ESTATÍSTICA
            GameMatchStatsHelper.apply(this, gameMatch);

            // Refresca aba DETALHES
            TextView tvEvents = findViewById(R.id.md_tv_events);
            String detText = formatDetailsTabFromGame(gameMatch);
            if (tvEvents != null) {
                tvEvents.setText(detText);
                // The details text is rebuilt, but the view is set to GONE on every refresh, so
                // this text is not displayed after the first refresh.
                tvEvents.setVisibility(View.GONE);
            }

            // Recria o timeline da classificação com os dados atualizados
            fillTimelineSlots(gameMatch);

            updatePlayerOverlay(gameMatch);
            GameMatchXRayHelper.refresh(this, gameMatch);
            // Playback is stopped only when the gate refuses IPTV and
            // GameMatchPlayerHelper.shouldBlockPlaybackStop also returns true for this match.
            if (!GameMatchPlaybackGateHelper.shouldAllowIptvPlayback(gameMatch)
                && GameMatchPlayerHelper.shouldBlockPlaybackStop(this, gameMatch)) {
                GameMatchPlaybackGateHelper.stopPlayback(this);
            }

            // Score / status do header
            GameMatchDetailsHeaderHelper.apply(this, gameMatch);
        }

        // Runs after all panels have been redrawn, whatever the activity state.
        GameMatchDetailsFocusHelper.restoreTopFocus(this);
    }

    /**
     * Re-popula os slots do pitch com dados do jogo (incl. minuto do gol).
     * Usa lineups_bzzoiro, lineups ou escalacao, o primeiro que existir.
     */
    private void refreshPitchPlayers(JSONObject game) {
        // Assumes md_panel_det is a ScrollView whose first child is a LinearLayout whose first
        // child is the FrameLayout pitch. A different layout would make these casts throw.
        if (isFinishing() || isDestroyed()) return;
        ScrollView svDet = findViewById(R.id.md_panel_det);
        if (svDet == null) return;
        LinearLayout content = (LinearLayout) svDet.getChildAt(0);
        if (content == null) return;
        FrameLayout pitch = (FrameLayout) content.getChildAt(0);
        if (pitch == null) return;

        // Pitch children by index: 4–14 home photos, 15–25 away photos, 26–36 home names, 37–47
        // away names, 48–49 bench roots, 53–63 and 64–74 numbers, 75–85 and 86–96 card badges,
        // 97–107 and 108–118 goal times.
        int photoStart = 4;
        int photoCount = 11;

        // Blanks and hides children 4 to 49, covering photos, names and the two bench roots,
        // before any lineup is applied. Indexes that do not exist are skipped.
        for (int i = 4; i < 50; i++) {
            View child = pitch.getChildAt(i);
            if (child == null) continue;
            if (child instanceof TextView) {
                ((TextView) child).setText("");
            }
            child.setVisibility(View.GONE);
        }

        // Busca lineups OU escalacao (qualquer um dos formatos)
        JSONObject lineups = game.optJSONObject("lineups_bzzoiro");
        if (lineups == null) {
            lineups = game.optJSONObject("lineups");
        }
        if (lineups == null) {
            lineups = game.optJSONObject("escalacao");
        }
        // With no lineup object the method returns here, so the bench slots stay hidden from the
        // loop above.
        if (lineups == null) return;

        JSONObject home = lineups.optJSONObject("home");
        JSONObject away = lineups.optJSONObject("away");

        int shown = 0;

        // HOME: fotos em 4-14, nomes em 26-36, numeros em 53-63, cartoes em 75-85, gols em 97-107
        if (home != null) {
            JSONArray players = home.optJSONArray("players");
            if (players != null) {
                // At most 11 starters per side are drawn. Extra entries are ignored, and entries
                // that are not objects are skipped.
                for (int i = 0; i < players.length() && i < photoCount; i++) {
                    JSONObject p = players.optJSONObject(i);
                    if (p == null) continue;
                    String img  = p.optString("img_url", "");
                    View photo  = pitch.getChildAt(photoStart + i);
                    if (photo == null) continue;
                    ImageView iv = (ImageView) photo;
                    // Resets the colour filter and applies a grey ring first, so a chip reused
                    // from an earlier refresh keeps neither a goal filter nor a substitution
                    // colour.
                    iv.clearColorFilter();
                    applyPlayerChipRingTint(iv, 0xFF95A5A6);
                    String pname  = p.optString("name", "");
                    // A starter who went off is drawn as the player who came on. For example, if
                    // "A" was replaced by "B", the slot shows B, with B's picture when
                    // getImgUrlByName finds one.
                    String subInNm = getSubInForOut(game, pname);
                    if (subInNm.length() > 0) {
                        pname = subInNm;
                        String subInImg = getImgUrlByName(game, subInNm);
                        if (subInImg.length() > 0) img = subInImg;
                    }
                    // State 2 gives a green ring and state 3 gives an orange-red ring. After the
                    // swap above, the player on this slot is usually the one who came on, so the
                    // ring is green.
                    int subSt = getPlayerSubState(game, pname);
                    String eventBadge = getPlayerEventBadge(game, pname);
                    if (eventBadge.contains("🟨") || eventBadge.contains("🟥")) {}
                    // Puts a translucent green layer over the avatar when the player's event badge
                    // contains the ball glyph.
                    if (eventBadge.contains("\u26bd")) iv.setColorFilter(0xBB00CC44, PorterDuff.Mode.SRC_ATOP);
                    // The ring colour is set on both paths, but without a picture URL the chip
                    // itself is hidden.
                    if (img.length() > 0) {
                        iv.setVisibility(View.VISIBLE);
                        loadPitchAvatar(iv, img);
                        if (subSt == 2) {
                            applyPlayerChipRingTint(iv, 0xFF2ECC71);
                        } else if (subSt == 3) {
                            applyPlayerChipRingTint(iv, 0xFFFF4400);
                        }
                    } else {
                        if (subSt == 2) {
                            applyPlayerChipRingTint(iv, 0xFF2ECC71);
                        } else if (subSt == 3) {
                            applyPlayerChipRingTint(iv, 0xFFFF4400);
                        }
                        iv.setVisibility(View.GONE);
                    }
                    // The name slot sits 22 positions after the photo slot, giving 26 + i for home
                    // players.
                    View txt = pitch.getChildAt(photoStart + 22 + i);
                    if (txt != null) {
                        TextView tv  = (TextView) txt;
                        String num   = p.optString("number", "");
                        // The number falls back from "number" to "jersey_number". If both are
                        // empty, the number view is hidden.
                        if (num.length() <= 0) num = p.optString("jersey_number", "");
                        String nm    = p.optString("name", "");
                        // The label goes through the same substitution swap as the photo, so the
                        // chip and the name refer to the same player.
                        String subNm = getSubInForOut(game, nm);
                        if (subNm.length() > 0) nm = subNm;
                        String nameBadge = getPlayerEventBadge(game, nm);

                        View numView = pitch.getChildAt(i + 53);
                        if (numView != null) {
                            TextView numTv = (TextView) numView;
                            if (num.length() > 0) {
                                numTv.setText(num);
                                numTv.setVisibility(View.VISIBLE);
                            } else {
                                numTv.setVisibility(View.GONE);
                            }
                        }

                        // Badge de cartão: cor de fundo conforme o tipo
                        View badge = pitch.getChildAt(i + 75);
                        // The card badge is a coloured block whose colour depends on the glyph.
                        // Only one card glyph can appear, because getPlayerCardBadge returns red
                        // in preference to yellow.
                        if (badge != null) {
                            if (nameBadge.contains("🟨")) {
                                badge.setBackgroundColor(0xFFFFCC00);
                                badge.setVisibility(View.VISIBLE);
                            } else if (nameBadge.contains("🟥")) {
                                badge.setBackgroundColor(0xFFE74C3C);
                                badge.setVisibility(View.VISIBLE);
                            } else {
                                badge.setVisibility(View.GONE);
                            }
                        }

                        // Clears any background from earlier use and shows the name.
                        tv.setBackgroundColor(0x00000000);
                        tv.setText(nm);
                        tv.setVisibility(View.VISIBLE);

                        // For example, a player who scored at 23 gets "⚽ 23'" in slot 97 + i. A
                        // player with no goal has that slot hidden.
                        String goalTime = getGoalMinute(game, nm);
                        View tBadge = pitch.getChildAt(i + 97);
                        if (tBadge != null) {
                            TextView timeTv = (TextView) tBadge;
                            if (goalTime.length() > 0) {
                                timeTv.setText(goalTime);
                                timeTv.setVisibility(View.VISIBLE);
                            } else {
                                timeTv.setVisibility(View.GONE);
                            }
                        }
                    }
                    shown++;
                }
            }
        }

        // AWAY: fotos em 15-25, nomes em 37-47, numeros em 64-74, cartoes em 86-96, gols em 108-118
        if (away != null) {
            // The away side mirrors the home side with every slot shifted by 11: photos 15 + i,
            // names 37 + i, numbers 64 + i, cards 86 + i, goal times 108 + i.
            JSONArray players = away.optJSONArray("players");
            if (players != null) {
                for (int i = 0; i < players.length() && i < photoCount; i++) {
                    JSONObject p = players.optJSONObject(i);
                    if (p == null) continue;
                    String img = p.optString("img_url", "");
                    View photo = pitch.getChildAt(photoStart + photoCount + i);
                    if (photo == null) continue;
                    ImageView iv = (ImageView) photo;
                    iv.clearColorFilter();
                    applyPlayerChipRingTint(iv, 0xFF95A5A6);
                    String pname  = p.optString("name", "");
                    String subInNm = getSubInForOut(game, pname);
                    if (subInNm.length() > 0) {
                        pname = subInNm;
                        String subInImg = getImgUrlByName(game, subInNm);
                        if (subInImg.length() > 0) img = subInImg;
                    }
                    int subSt = getPlayerSubState(game, pname);
                    String eventBadge = getPlayerEventBadge(game, pname);
                    if (eventBadge.contains("🟨") || eventBadge.contains("🟥")) {}
                    if (eventBadge.contains("\u26bd")) iv.setColorFilter(0xBB00CC44, PorterDuff.Mode.SRC_ATOP);
                    if (img.length() > 0) {
                        iv.setVisibility(View.VISIBLE);
                        loadPitchAvatar(iv, img);
                        if (subSt == 2) {
                            applyPlayerChipRingTint(iv, 0xFF2ECC71);
                        } else if (subSt == 3) {
                            applyPlayerChipRingTint(iv, 0xFFFF4400);
                        }
                    } else {
                        if (subSt == 2) {
                            applyPlayerChipRingTint(iv, 0xFF2ECC71);
                        } else if (subSt == 3) {
                            applyPlayerChipRingTint(iv, 0xFFFF4400);
                        }
                        iv.setVisibility(View.GONE);
                    }
                    View txt = pitch.getChildAt(photoStart + photoCount + 22 + i);
                    if (txt != null) {
                        TextView tv  = (TextView) txt;
                        String num   = p.optString("number", "");
                        if (num.length() <= 0) num = p.optString("jersey_number", "");
                        String nm    = p.optString("name", "");
                        String subNm = getSubInForOut(game, nm);
                        if (subNm.length() > 0) nm = subNm;
                        String nameBadge = getPlayerEventBadge(game, nm);

                        View numView = pitch.getChildAt(i + 64);
                        if (numView != null) {
                            TextView numTv = (TextView) numView;
                            if (num.length() > 0) {
                                numTv.setText(num);
                                numTv.setVisibility(View.VISIBLE);
                            } else {
                                numTv.setVisibility(View.GONE);
                            }
                        }

                        // Badge de cartão: cor de fundo conforme o tipo
                        View badge = pitch.getChildAt(i + 86);
                        if (badge != null) {
                            if (nameBadge.contains("🟨")) {
                                badge.setBackgroundColor(0xFFFFCC00);
                                badge.setVisibility(View.VISIBLE);
                            } else if (nameBadge.contains("🟥")) {
                                badge.setBackgroundColor(0xFFE74C3C);
                                badge.setVisibility(View.VISIBLE);
                            } else {
                                badge.setVisibility(View.GONE);
                            }
                        }

                        tv.setBackgroundColor(0x00000000);
                        tv.setText(nm);
                        tv.setVisibility(View.VISIBLE);

                        String goalTime = getGoalMinute(game, nm);
                        View tBadge = pitch.getChildAt(i + 108);
                        if (tBadge != null) {
                            TextView timeTv = (TextView) tBadge;
                            if (goalTime.length() > 0) {
                                timeTv.setText(goalTime);
                                timeTv.setVisibility(View.VISIBLE);
                            } else {
                                timeTv.setVisibility(View.GONE);
                            }
                        }
                    }
                    shown++;
                }
            }
        }
        // BANCO (slots 48-49 no pitch) — resolve do lineups.bench OU escalacao.reservas
        fillBenchPitchSlots(pitch, 48, resolveBenchArray(game, "home"), game, "home");
        // Bench roots are children 48 (home) and 49 (away). resolveBenchArray picks between the
        // lineups bench and the escalacao reserves for each side.
        fillBenchPitchSlots(pitch, 49, resolveBenchArray(game, "away"), game, "away");
    }

    /**
     * Fills the timeline rows in the standings panel, and the team names in its header, from the
     * incidents array. It is called on every refresh and when the standings tab is opened.
     */
    private void fillTimelineSlots(JSONObject game) {
        View panel = findViewById(R.id.md_panel_class);
        if (panel == null) return;
        // Child 2 of the class panel holds the timeline. Child 0 is the TextView that the
        // standings loader in onClick writes into.
        View content = ((ViewGroup) panel).getChildAt(2);
        if (content == null) return;
        ViewGroup contentGroup = (ViewGroup) content;

        // Cabeçalho com os nomes dos times
        View header = contentGroup.getChildAt(0);
        if (header != null) {
            ViewGroup headerGroup = (ViewGroup) header;
            View homeBox = headerGroup.getChildAt(0);
            if (homeBox != null) {
                View homeName = ((ViewGroup) homeBox).getChildAt(1);
                if (homeName != null) {
                    JSONObject time1 = GameJsonCompat.optNested(game, "time1");
                    if (time1 != null) ((TextView) homeName).setText(time1.optString("nome", ""));
                }
            }
            View awayBox = headerGroup.getChildAt(2);
            if (awayBox != null) {
                View awayName = ((ViewGroup) awayBox).getChildAt(1);
                if (awayName != null) {
                    JSONObject time2 = GameJsonCompat.optNested(game, "time2");
                    if (time2 != null) ((TextView) awayName).setText(time2.optString("nome", ""));
                }
            }
        }

        // The rows live in the first child of child 1 of the content, one preallocated row per
        // slot.
        View scroll = contentGroup.getChildAt(1);
        if (scroll == null) return;
        View list = ((ViewGroup) scroll).getChildAt(0);
        if (list == null) return;
        ViewGroup rows = (ViewGroup) list;
        JSONArray incidents = game.optJSONArray("incidents");
        // Without incidents the method returns, and rows written by an earlier call keep their
        // content.
        if (incidents == null) return;

        // slot counts rows that have been written, so incidents that are not objects do not leave
        // gaps.
        int slot = 0;
        for (int i = 0; i < incidents.length(); i++) {
            JSONObject ev = incidents.optJSONObject(i);
            if (ev == null) continue;
            String team = ev.optString("team", "");
            String minute = ev.optString("minute", "");
            if (minute.length() <= 0) minute = ev.optString("minuto", "");
            // The player text falls back in this order: the player string, the name inside a
            // player object, descricao, player_in, then player_out.
            String playerText = ev.optString("player", "");
            if (playerText.length() <= 0) {
                JSONObject playerObj = ev.optJSONObject("player");
                if (playerObj == null || (playerText = playerObj.optString("name", "")).length() <= 0) {
                    playerText = ev.optString("descricao", "");
                    if (playerText.length() <= 0) {
                        playerText = ev.optString("player_in", "");
                        if (playerText.length() <= 0) playerText = ev.optString("player_out", "");
                    }
                }
            }
            // The type falls back from "type" to "tipo" to "incidentType". Only the lower-cased
            // form is used for matching.
            String type = ev.optString("type", "");
            if (type.length() <= 0) {
                type = ev.optString("tipo", "");
                if (type.length() <= 0) type = ev.optString("incidentType", "");
            }
            String typeLower = type.toLowerCase(Locale.ROOT);
            String cardType = ev.optString("card_type", "");
            // An incident is on the home side if is_home is true, or team equals "home", or lado
            // equals "home". Anything else goes in the away column.
            boolean isHome = ev.optBoolean("is_home");
            if (!isHome) {
                isHome = team.equals("home");
                if (!isHome) isHome = ev.optString("lado", "").equals("home");
            }
            // No máximo 40 linhas no timeline
            if (slot >= 40) continue;

            // Colours are chosen in check order, so "var" wins over "goal". A "card" type is
            // yellow only when card_type or the type mentions yellow, and is red otherwise,
            // including when card_type is empty.
            int color;
            if (typeLower.contains("var")) {
                color = 0xFF9B59B6;
                String explanation = ev.optString("explanation", "");
                if (explanation.length() == 0) explanation = ev.optString("description", "");
                // For VAR rows, the explanation (or description) replaces the player text when
                // present.
                if (explanation.length() != 0) playerText = explanation;
            } else if (typeLower.contains("goal")) {
                color = 0xFF27AE60;
            } else if (typeLower.contains("card")) {
                if (cardType.contains("yellow") || typeLower.contains("yellow")) {
                    color = 0xFFF4D03F;
                } else {
                    color = 0xFFE74C3C;
                }
            } else if (typeLower.contains("substitut")) {
                color = 0xFF5DADE2;
            } else {
                color = 0xFF607D8B;
            }
            // For example, minute "45+2" gives "45+2'". An empty minute shows just the apostrophe.
            String minuteLabel = minute + "'";

            View row = rows.getChildAt(slot);
            // A missing row skips the incident without advancing slot.
            if (row == null) continue;
            ViewGroup rowGroup = (ViewGroup) row;
            rowGroup.setVisibility(View.VISIBLE);
            View center = rowGroup.getChildAt(1);
            if (center != null) {
                View minuteView = ((ViewGroup) center).getChildAt(1);
                if (minuteView != null) ((TextView) minuteView).setText(minuteLabel);
            }
            // The home column is child 0, laid out as shield then info. The away column is child
            // 2, laid out as info then shield. Each info block holds a colour bar (child 0) and a
            // text (child 1).
            if (isHome) {
                View side = rowGroup.getChildAt(0);
                if (side != null) {
                    ViewGroup sideGroup = (ViewGroup) side;
                    sideGroup.setVisibility(View.VISIBLE);
                    View shield = sideGroup.getChildAt(0);
                    if (shield != null) {
                        ImageView shieldIv = (ImageView) shield;
                        shieldIv.setVisibility(View.VISIBLE);
                        String img = game.optString("img_time1", "");
                        if (img.length() != 0) loadShield(shieldIv, img);
                    }
                    View info = sideGroup.getChildAt(1);
                    if (info != null) {
                        ViewGroup infoGroup = (ViewGroup) info;
                        View bar = infoGroup.getChildAt(0);
                        if (bar != null) bar.setBackgroundColor(color);
                        View text = infoGroup.getChildAt(1);
                        if (text != null) ((TextView) text).setText(playerText);
                    }
                }
            } else {
                View side = rowGroup.getChildAt(2);
                if (side != null) {
                    ViewGroup sideGroup = (ViewGroup) side;
                    sideGroup.setVisibility(View.VISIBLE);
                    View info = sideGroup.getChildAt(0);
                    if (info != null) {
                        ViewGroup infoGroup = (ViewGroup) info;
                        View bar = infoGroup.getChildAt(0);
                        if (bar != null) bar.setBackgroundColor(color);
                        View text = infoGroup.getChildAt(1);
                        if (text != null) {
                            ((TextView) text).setText(playerText);
                            View shield = sideGroup.getChildAt(1);
                            if (shield != null) {
                                ImageView shieldIv = (ImageView) shield;
                                shieldIv.setVisibility(View.VISIBLE);
                                String img = game.optString("img_time2", "");
                                if (img.length() != 0) loadShield(shieldIv, img);
                            }
                        }
                    }
                }
            }
            slot++;
        }
    }

    private String formatCenterScoreTime(JSONObject game) {
        return GameMatchDetailsHeaderHelper.formatCenter(game);
    }

    /**
     * Builds the details text: broadcast line, then optional lines for venue, referee, minute,
     * period, xG, 1X2 odds, coaches and extra odds. Each multi-value line appears only when all of
     * its parts are present.
     */
    private String formatDetailsTabFromGame(JSONObject game) {
        String defaultText = "Acompanhe o jogo no player. Use o seletor de canais para outras transmissões disponíveis na sua lista.";
        StringBuilder sb = new StringBuilder();
        sb.append("Transmissão: ").append(game.optString("canal", "")).append("\n");
        String venue = game.optString("venue", "");
        if (venue.length() > 0) sb.append("\nEstádio: ").append(venue);
        String referee = game.optString("referee", "");
        if (referee.length() > 0) sb.append("\nÁrbitro: ").append(referee);
        String currentMinute = game.optString("current_minute", "");
        if (currentMinute.length() > 0) sb.append("\nMinuto: ").append(currentMinute).append("'");
        String period = game.optString("period", "");
        if (period.length() > 0) sb.append("\nPeríodo: ").append(period);
        String xgHome = game.optString("xg_home", "");
        String xgAway = game.optString("xg_away", "");
        if (xgHome.length() > 0 && xgAway.length() > 0) {
            sb.append("\nxG: ").append(xgHome).append(" x ").append(xgAway);
        }
        String oddsHome = game.optString("odds_home", "");
        String oddsDraw = game.optString("odds_draw", "");
        String oddsAway = game.optString("odds_away", "");
        if (oddsHome.length() > 0 && oddsDraw.length() > 0 && oddsAway.length() > 0) {
            sb.append("\nOdds 1X2: ").append(oddsHome).append(" / ").append(oddsDraw).append(" / ").append(oddsAway);
        }
        String homeCoach = game.optString("home_coach", "");
        String awayCoach = game.optString("away_coach", "");
        if (homeCoach.length() > 0 && awayCoach.length() > 0) {
            sb.append("\nTécnicos: ").append(homeCoach).append(" x ").append(awayCoach);
        }
        String over25 = game.optString("odds_over_25", "");
        String bttsYes = game.optString("odds_btts_yes", "");
        if (over25.length() > 0 && bttsYes.length() > 0) {
            sb.append("\nOdds extras: Over 2.5 ").append(over25).append(" | BTTS Sim ").append(bttsYes);
        }
        // detalhes is used only when previsao exists. Without previsao, only the default hint is
        // appended, whatever detalhes holds.
        JSONObject previsao = game.optJSONObject("previsao");
        if (previsao != null) {
            String likelyScore = previsao.optString("most_likely_score", "");
            if (likelyScore.length() > 0) sb.append("\nPlacar provável: ").append(likelyScore);
            sb.append("\n\n");
            String detalhes = game.optString("detalhes", "");
            if (detalhes.length() > 0) {
                sb.append(detalhes).append("\n");
            } else {
                sb.append(defaultText).append("\n");
            }
        } else {
            sb.append(defaultText).append("\n");
        }

        // Lists at most 20 incidents. Known types get an icon label, and any other type is printed
        // as its raw text.
        JSONArray incidents = game.optJSONArray("incidents");
        if (incidents != null && incidents.length() > 0) {
            sb.append("\u2501\u2501 Eventos ao vivo \u2501\u2501\n");
            for (int i = 0; i < incidents.length() && i < 20; i++) {
                JSONObject ev = incidents.optJSONObject(i);
                if (ev == null) continue;
                String minute = ev.optString("minute", "");
                String label = ev.optString("type", "");
                String typeLower = label.toLowerCase(Locale.ROOT);
                if (typeLower.contains("goal")) {
                    label = "\u26bd Gol";
                } else if (typeLower.contains("card")) {
                    label = "\ud83d\udfe8/\ud83d\udfe5 Cartão";
                } else if (typeLower.contains("substitution")) {
                    label = "\u21c4 Substituição";
                } else if (typeLower.contains("var")) {
                    label = "\ud83d\udcfa VAR";
                }
                String playerName = ev.optString("player", "");
                if (minute.length() > 0) sb.append(minute).append("' ");
                // For example, minute "67", type "substitution", empty player, player_in "B" and
                // player_out "A" give "67' ⇄ Substituição  (B ⇄ A)".
                sb.append(label).append(" ").append(playerName);
                if (typeLower.contains("card")) {
                    String cardType = ev.optString("card_type", "");
                    if (cardType.length() > 0) sb.append(" [").append(cardType).append("]");
                }
                if (typeLower.contains("substitution")) {
                    String playerIn = ev.optString("player_in", "");
                    String playerOut = ev.optString("player_out", "");
                    if (playerIn.length() > 0) {
                        sb.append(" (").append(playerIn).append(" \u21c4 ").append(playerOut).append(")");
                    }
                }
                sb.append("\n");
            }
        }

        // The timeline section comes from eventos, or from eventos_espn when eventos is absent. It
        // is added only when formatEventsTimeline returns text.
        JSONObject eventos = game.optJSONObject("eventos");
        if (eventos == null) eventos = game.optJSONObject("eventos_espn");
        if (eventos != null) {
            String timeline = formatEventsTimeline(eventos);
            if (timeline.length() > 0) {
                sb.append("\u2501\u2501 Timeline \u2501\u2501\n").append(timeline);
            }
        }
        return sb.toString();
    }

    private String formatEventsTimeline(JSONObject eventos) {
        JSONArray todos = eventos.optJSONArray("todos");
        if (todos == null || todos.length() <= 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < todos.length(); i++) {
            JSONObject ev = todos.optJSONObject(i);
            if (ev == null) continue;
            sb.append(ev.optString("minuto", "")).append("  ");
            sb.append(ev.optString("tipo", "")).append("  ");
            sb.append(ev.optString("lado", "")).append("  ");
            sb.append(ev.optString("jogador", ""));
            String saiu = ev.optString("jogador_saiu", "");
            if (saiu.length() > 0) sb.append(" \u21c4 ").append(saiu);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * escalacao wins when it has a home or away object, even if both rosters turn out empty.
     * Otherwise lineups_bzzoiro or lineups is used, but only when at least one player is listed.
     * Failing both, a fixed message is returned.
     */
    private String formatLineupFromGame(JSONObject game) {
        JSONObject esc = game.optJSONObject("escalacao");
        if (esc != null) {
            JSONObject escHome = esc.optJSONObject("home");
            JSONObject escAway = esc.optJSONObject("away");
            if (escHome != null || escAway != null) {
                StringBuilder sb = new StringBuilder();
                JSONObject time1 = GameJsonCompat.optNested(game, "time1");
                String homeName = time1 != null ? time1.optString("nome", "Casa") : "Casa";
                sb.append("\u25a0 ").append(homeName).append("\n");
                appendRosterBlock(sb, esc.optJSONObject("home"), "");
                sb.append("\n");
                JSONObject time2 = GameJsonCompat.optNested(game, "time2");
                String awayName = time2 != null ? time2.optString("nome", "Visitante") : "Visitante";
                sb.append("\u25a0 ").append(awayName).append("\n");
                appendRosterBlock(sb, esc.optJSONObject("away"), "");
                return sb.toString();
            }
        }
        JSONObject lineups = game.optJSONObject("lineups_bzzoiro");
        if (lineups == null) lineups = game.optJSONObject("lineups");
        if (lineups != null) {
            StringBuilder sb = new StringBuilder();
            JSONObject time1 = GameJsonCompat.optNested(game, "time1");
            String homeName = time1 != null ? time1.optString("nome", "Casa") : "Casa";
            sb.append("\u25a0 ").append(homeName).append("\n");
            int total = 0;
            JSONObject home = lineups.optJSONObject("home");
            if (home != null) {
                JSONArray players = home.optJSONArray("players");
                appendBzzPlayers(sb, players, "");
                // total counts array entries, including any that appendBzzPlayers skips, so one
                // non-object entry is enough to return the text.
                if (players != null) total += players.length();
            }
            sb.append("\n");
            JSONObject time2 = GameJsonCompat.optNested(game, "time2");
            String awayName = time2 != null ? time2.optString("nome", "Visitante") : "Visitante";
            sb.append("\u25a0 ").append(awayName).append("\n");
            JSONObject away = lineups.optJSONObject("away");
            if (away != null) {
                JSONArray players = away.optJSONArray("players");
                appendBzzPlayers(sb, players, "");
                if (players != null) total += players.length();
            }
            if (total > 0) return sb.toString();
        }
        return "Sem escalação disponível para este jogo (API sem detalhes ou jogo ainda não publicado).";
    }

    /**
     * Prints "Titulares:" and "Reservas:" blocks, each entry as "numero posicao jogador". A block
     * with an empty array is left out entirely.
     */
    private void appendRosterBlock(StringBuilder sb, JSONObject side, String title) {
        if (side == null) return;
        if (title != null && title.length() > 0) sb.append(title).append("\n");
        JSONArray titulares = side.optJSONArray("titulares");
        if (titulares != null && titulares.length() > 0) {
            sb.append("Titulares:\n");
            for (int i = 0; i < titulares.length(); i++) {
                JSONObject p = titulares.optJSONObject(i);
                if (p == null) continue;
                sb.append(p.optString("numero", "")).append(" ");
                sb.append(p.optString("posicao", "")).append(" ");
                sb.append(p.optString("jogador", "")).append("\n");
            }
        }
        JSONArray reservas = side.optJSONArray("reservas");
        if (reservas != null && reservas.length() > 0) {
            sb.append("Reservas:\n");
            for (int i = 0; i < reservas.length(); i++) {
                JSONObject p = reservas.optJSONObject(i);
                if (p == null) continue;
                sb.append(p.optString("numero", "")).append(" ");
                sb.append(p.optString("posicao", "")).append(" ");
                sb.append(p.optString("jogador", "")).append("\n");
            }
        }
    }

    /**
     * Number and position are added only when non-empty, so a bare entry prints just the name.
     */
    private void appendBzzPlayers(StringBuilder sb, JSONArray players, String title) {
        if (players == null) return;
        if (title != null && title.length() > 0) sb.append(title).append("\n");
        for (int i = 0; i < players.length(); i++) {
            JSONObject p = players.optJSONObject(i);
            if (p == null) continue;
            String num = p.optString("number", "");
            if (num.length() > 0) sb.append(num).append(" ");
            String pos = p.optString("position", "");
            if (pos.length() > 0) sb.append(pos).append(" ");
            sb.append(p.optString("name", "")).append("\n");
        }
    }

    /**
     * Prefers counts from eventos or eventos_espn, for example "Gols: 3\nCartões:
     * 5\nSubstituições: 6", plus xG when both sides are known. With neither present it falls back
     * to live_stats, and then to a fixed message.
     */
    private String formatStatFromGame(JSONObject game) {
        JSONObject eventos = game.optJSONObject("eventos");
        if (eventos == null) {
            eventos = game.optJSONObject("eventos_espn");
            if (eventos == null) {
                JSONObject liveStats = game.optJSONObject("live_stats");
                if (liveStats != null) {
                    JSONObject home = liveStats.optJSONObject("home");
                    JSONObject away = liveStats.optJSONObject("away");
                    if (home != null && away != null) {
                        return "Estatísticas ao vivo\nPasses: " + home.optString("passes", "-") + " x "
                            + away.optString("passes", "-") + "\nPosse de bola: "
                            + home.optString("ball_possession", "-") + "% x "
                            + away.optString("ball_possession", "-") + "%\nDuelos: "
                            + home.optString("duels", "-") + " x " + away.optString("duels", "-")
                            + "\nImpedimentos: " + home.optString("offsides", "-") + " x "
                            + away.optString("offsides", "-") + "\nCruzamentos: "
                            + home.optString("crosses", "-") + " x " + away.optString("crosses", "-");
                    }
                }
                return "Sem resumo (carregue detalhes da API ou aguarde atualização).";
            }
        }
        JSONArray gols = eventos.optJSONArray("gols");
        int golsCount = gols != null ? gols.length() : 0;
        JSONArray cartoes = eventos.optJSONArray("cartoes");
        int cartoesCount = cartoes != null ? cartoes.length() : 0;
        JSONArray subs = eventos.optJSONArray("substituicoes");
        int subsCount = subs != null ? subs.length() : 0;
        StringBuilder sb = new StringBuilder();
        sb.append("Gols: ").append(golsCount);
        sb.append("\nCartões: ").append(cartoesCount);
        sb.append("\nSubstituições: ").append(subsCount);
        String xgHome = game.optString("xg_home", "");
        String xgAway = game.optString("xg_away", "");
        if (xgHome.length() > 0 && xgAway.length() > 0) {
            sb.append("\n\nxG: ").append(xgHome).append(" x ").append(xgAway);
        }
        return sb.toString();
    }

    /** Minuto(s) de gol do jogador: incidents primeiro, depois os gols da ESPN. */
    private String getGoalMinute(JSONObject game, String playerName) {
        // An empty or null name returns "" at once. Without this check, an empty target would
        // match every scorer through contains.
        if (game == null || playerName == null || playerName.length() <= 0) return "";
        StringBuilder sb = new StringBuilder();
        String target = playerName.toLowerCase(Locale.ROOT);
        JSONArray events = game.optJSONArray("incidents");
        boolean usedEspn = false;
        // The first pass scans incidents. The ESPN gols list is scanned only when that pass found
        // nothing, so the two sources are never combined.
        while (true) {
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject ev = events.optJSONObject(i);
                    if (ev == null) continue;
                    String type = ev.optString("type", "");
                    if (type.length() <= 0) type = ev.optString("tipo", "");
                    // ESPN entries pass the same filter, so they must carry a type or tipo
                    // containing "goal" to count.
                    if (!type.toLowerCase(Locale.ROOT).contains("goal")) continue;
                    String scorer = ev.optString("player", "");
                    if (scorer.length() <= 0) scorer = ev.optString("descricao", "");
                    if (scorer.length() <= 0) continue;
                    String scorerLower = scorer.toLowerCase(Locale.ROOT);
                    // Names match case-insensitively when either contains the other, so "Silva"
                    // matches "Thiago Silva". This also means a short name can match several
                    // players.
                    if (scorerLower.contains(target) || target.contains(scorerLower)) {
                        String minute = ev.optString("minute", "");
                        // Minutes are concatenated without a separator. For example, goals at 23
                        // and 67 give "⚽ 23'67'". A minuto value is appended without an
                        // apostrophe.
                        if (minute.length() <= 0) {
                            sb.append(ev.optString("minuto", ""));
                        } else {
                            sb.append(minute).append("'");
                        }
                    }
                }
            }
            if (usedEspn || sb.length() > 0) break;
            JSONObject espn = game.optJSONObject("eventos_espn");
            if (espn == null) break;
            events = espn.optJSONArray("gols");
            if (events == null) break;
            usedEspn = true;
        }
        if (sb.length() > 0) {
            sb.insert(0, "\u26bd ");
            return sb.toString();
        }
        return "";
    }

    private String getImgUrlByName(JSONObject game, String playerName) {
        // Searches only the "lineups" object, in this order: home bench, home players, away bench,
        // away players. The first non-empty img_url whose name matches wins.
        if (game == null || playerName == null || playerName.length() <= 0) return "";
        String target = playerName.toLowerCase(Locale.ROOT);
        JSONObject lineups = game.optJSONObject("lineups");
        if (lineups == null) return "";
        JSONObject home = lineups.optJSONObject("home");
        if (home != null) {
            JSONArray bench = home.optJSONArray("bench");
            if (bench != null) {
                String found = searchImgInArray(bench, target);
                if (found.length() > 0) return found;
            }
            JSONArray players = home.optJSONArray("players");
            if (players != null) {
                String found = searchImgInArray(players, target);
                if (found.length() > 0) return found;
            }
        }
        JSONObject away = lineups.optJSONObject("away");
        if (away == null) return "";
        JSONArray bench = away.optJSONArray("bench");
        if (bench != null) {
            String found = searchImgInArray(bench, target);
            if (found.length() > 0) return found;
        }
        JSONArray players = away.optJSONArray("players");
        if (players == null) return "";
        return searchImgInArray(players, target);
    }

    /**
     * Matches on "name", or on "jogador" when name is empty, using the same two-way contains rule.
     * A matching entry without img_url does not stop the search.
     */
    private String searchImgInArray(JSONArray players, String target) {
        if (players == null) return "";
        for (int i = 0; i < players.length(); i++) {
            JSONObject p = players.optJSONObject(i);
            if (p == null) continue;
            String name = p.optString("name", "");
            if (name.length() > 0) {
                String nameLower = name.toLowerCase(Locale.ROOT);
                if (!nameLower.contains(target) && !target.contains(nameLower)) continue;
            } else {
                String jogador = p.optString("jogador", "");
                if (jogador.length() <= 0) continue;
                String jogadorLower = jogador.toLowerCase(Locale.ROOT);
                if (!jogadorLower.contains(target) && !target.contains(jogadorLower)) continue;
            }
            String img = p.optString("img_url", "");
            if (img.length() > 0) return img;
        }
        return "";
    }

    /** Badge de cartão a partir de eventos/eventos_espn; vermelho tem prioridade. */
    private String getPlayerCardBadge(JSONObject game, String playerName) {
        // Scans the cartoes arrays of eventos and then eventos_espn. The name comes from jogador,
        // player or name, and the kind from tipo, cartao, card or color.
        if (game == null || playerName == null || playerName.length() == 0) return "";
        String target = playerName.toLowerCase(Locale.ROOT);
        boolean yellow = false;
        boolean red = false;
        JSONObject eventos = game.optJSONObject("eventos");
        JSONObject eventosEspn = game.optJSONObject("eventos_espn");
        for (int src = 0; src < 2; src++) {
            JSONObject source = src == 0 ? eventos : eventosEspn;
            if (source == null) continue;
            JSONArray cards = source.optJSONArray("cartoes");
            if (cards == null) continue;
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.optJSONObject(i);
                if (card == null) continue;
                String who = card.optString("jogador", "");
                if (who.length() == 0) who = card.optString("player", "");
                if (who.length() == 0) who = card.optString("name", "");
                if (who.length() == 0) continue;
                String whoLower = who.toLowerCase(Locale.ROOT);
                if (!whoLower.contains(target) && !target.contains(whoLower)) continue;
                String kind = card.optString("tipo", "");
                if (kind.length() == 0) kind = card.optString("cartao", "");
                if (kind.length() == 0) kind = card.optString("card", "");
                if (kind.length() == 0) kind = card.optString("color", "");
                String kindLower = kind.toLowerCase(Locale.ROOT);
                // The Portuguese and English words are both accepted. Once any red is seen, it
                // takes priority over any number of yellows.
                if (kindLower.contains("vermel") || kindLower.contains("red")) {
                    red = true;
                } else if (kindLower.contains("amarel") || kindLower.contains("yellow")) {
                    yellow = true;
                }
            }
        }
        if (red) return "\ud83d\udfe5";
        if (yellow) return "\ud83d\udfe8";
        return "";
    }

    private String getPlayerEventBadge(JSONObject game, String playerName) {
        // Starts from the card badge. Incidents add a card only when the eventos sources gave
        // none, and any matching substitution appends the swap arrow.
        String badge = getPlayerCardBadge(game, playerName);
        if (game == null || playerName == null || playerName.length() == 0) return badge;
        String target = playerName.toLowerCase(Locale.ROOT);
        JSONArray incidents = game.optJSONArray("incidents");
        int subState = 0;
        if (incidents != null) {
            for (int i = 0; i < incidents.length(); i++) {
                JSONObject ev = incidents.optJSONObject(i);
                if (ev == null) continue;
                String type = ev.optString("type", "").toLowerCase(Locale.ROOT);
                // The first matching card incident sets the badge, and later card incidents are
                // then ignored because the badge is no longer empty.
                if (type.contains("card") && badge.length() <= 0) {
                    String who = ev.optString("player", "").toLowerCase(Locale.ROOT);
                    if (who.length() > 0 && (who.contains(target) || target.contains(who))) {
                        String cardType = ev.optString("card_type", "").toLowerCase(Locale.ROOT);
                        if (cardType.contains("red")) {
                            badge = "\ud83d\udfe5";
                        } else if (cardType.contains("yellow")) {
                            badge = "\ud83d\udfe8";
                        }
                    }
                }
                // Every substitution incident is checked, and the last match decides subState.
                // Only whether it is non-zero matters here.
                if (type.contains("substitution")) {
                    String playerIn = ev.optString("player_in", "").toLowerCase(Locale.ROOT);
                    String playerOut = ev.optString("player_out", "").toLowerCase(Locale.ROOT);
                    if (playerIn.length() > 0 && (playerIn.contains(target) || target.contains(playerIn))) {
                        subState = 2;
                    } else if (playerOut.length() > 0 && (playerOut.contains(target) || target.contains(playerOut))) {
                        subState = 3;
                    }
                }
            }
        }
        // For example, a booked player who was substituted gets the yellow glyph followed by " ⇄".
        // A substitution alone gives just "⇄".
        if (subState != 0) {
            badge = badge.length() > 0 ? badge + " \u21c4" : "\u21c4";
        }
        return badge;
    }

    /** 2 = entrou, 3 = saiu, 0 = sem substituição. */
    private int getPlayerSubState(JSONObject game, String playerName) {
        // Returns 2 when the player came on and 3 when the player went off, deciding by the first
        // matching event. ESPN substituicoes are read only after incidents yields nothing.
        if (game == null || playerName == null || playerName.length() == 0) return 0;
        String target = playerName.toLowerCase(Locale.ROOT);
        JSONArray events = game.optJSONArray("incidents");
        boolean usedEspn = false;
        while (true) {
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject ev = events.optJSONObject(i);
                    if (ev == null) continue;
                    boolean isSub = ev.optString("type", "").toLowerCase(Locale.ROOT).contains("substitution");
                    // An event qualifies if it has player_in or player_out, even without a
                    // substitution type. Within one event, player_in is checked before player_out.
                    if (ev.optString("player_in", "").length() > 0
                        || ev.optString("player_out", "").length() > 0 || isSub) {
                        String playerIn = ev.optString("player_in", "").toLowerCase(Locale.ROOT);
                        if (playerIn.length() > 0 && (playerIn.contains(target) || target.contains(playerIn))) return 2;
                        String playerOut = ev.optString("player_out", "").toLowerCase(Locale.ROOT);
                        if (playerOut.length() > 0 && (playerOut.contains(target) || target.contains(playerOut))) return 3;
                    }
                }
            }
            if (usedEspn) return 0;
            JSONObject espn = game.optJSONObject("eventos_espn");
            if (espn == null) return 0;
            events = espn.optJSONArray("substituicoes");
            if (events == null) return 0;
            usedEspn = true;
        }
    }

    /** Nome de quem entrou no lugar do jogador (vazio se não saiu). */
    private String getSubInForOut(JSONObject game, String playerName) {
        // Only events whose type contains "substitution" are considered, so ESPN substituicoes
        // entries without such a type never match here.
        if (game == null || playerName == null || playerName.length() == 0) return "";
        String target = playerName.toLowerCase(Locale.ROOT);
        JSONArray events = game.optJSONArray("incidents");
        boolean usedEspn = false;
        while (true) {
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject ev = events.optJSONObject(i);
                    // The first event whose player_out matches and whose player_in is non-empty
                    // gives the answer.
                    if (ev == null || !ev.optString("type", "").toLowerCase(Locale.ROOT).contains("substitution")) continue;
                    String playerOut = ev.optString("player_out", "").toLowerCase(Locale.ROOT);
                    if (playerOut.length() > 0 && (playerOut.contains(target) || target.contains(playerOut))) {
                        String playerIn = ev.optString("player_in", "");
                        if (playerIn.length() > 0) return playerIn;
                    }
                }
            }
            if (usedEspn) return "";
            JSONObject espn = game.optJSONObject("eventos_espn");
            if (espn == null) return "";
            events = espn.optJSONArray("substituicoes");
            if (events == null) return "";
            usedEspn = true;
        }
    }

    /** Nome de quem saiu para o jogador entrar (vazio se não entrou). */
    private String getSubOutForIn(JSONObject game, String playerName) {
        // The mirror of getSubInForOut: it finds the outgoing player for someone who came on,
        // under the same type filter and the same order of sources.
        if (game == null || playerName == null || playerName.length() == 0) return "";
        String target = playerName.toLowerCase(Locale.ROOT);
        JSONArray events = game.optJSONArray("incidents");
        boolean usedEspn = false;
        while (true) {
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject ev = events.optJSONObject(i);
                    if (ev == null || !ev.optString("type", "").toLowerCase(Locale.ROOT).contains("substitution")) continue;
                    String playerIn = ev.optString("player_in", "").toLowerCase(Locale.ROOT);
                    if (playerIn.length() > 0 && (playerIn.contains(target) || target.contains(playerIn))) {
                        String playerOut = ev.optString("player_out", "");
                        if (playerOut.length() > 0) return playerOut;
                    }
                }
            }
            if (usedEspn) return "";
            JSONObject espn = game.optJSONObject("eventos_espn");
            if (espn == null) return "";
            events = espn.optJSONArray("substituicoes");
            if (events == null) return "";
            usedEspn = true;
        }
    }

    /** Monta a lista de canais sugeridos para o jogo. */
    private void buildSuggestedChannels(JSONObject game) {
        // Replaces the whole list. Callers that show it must rebuild the spinner adapter
        // afterwards.
        channels = GameMatchChannelsHelper.buildForGame(this, game);
    }

    private void addIfUnique(List<LiveStream> list, LiveStream stream) {
        // Duplicate detection relies on LiveStream's equals.
        if (!list.contains(stream)) list.add(stream);
    }

    private void setupSpinnerAdapter() {
        // Spinner entry i is channels.get(i), which playChannelAtSpinnerIndex relies on. A null
        // list leaves the spinner without an adapter.
        if (channels == null) return;
        List<String> names = new ArrayList<>();
        for (LiveStream ls : channels) {
            names.add(LiveChannelQualityHelper.displayName(ls));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (spinner == null) return;
        spinner.setAdapter(adapter);
    }

    private void registerSpinnerListener() {
        if (spinner == null) return;
        spinner.setOnItemSelectedListener(new GameMatchDetailsActivity$SpinnerListener(this));
    }

    /**
     * The dialog lists IPTV channels first, followed by YouTube entries. The click listener must
     * split a position at getChannelCountForDialog.
     */
    private void showChannelPickerDialog() {
        List<LiveStream> channelsList = channels != null ? channels : new ArrayList<>();
        // More than 60 channels yields no IPTV entries at all. getChannelCountForDialog applies
        // the same cap, so both agree on where the YouTube entries start.
        if (channelsList.size() > 60) channelsList = new ArrayList<>();
        if (channelsList.isEmpty()) {
        }

        List<String> names = new ArrayList<>(channelsList.size());
        for (LiveStream ls : channelsList) names.add(LiveChannelQualityHelper.displayName(ls));

        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // YouTube entries are added only when the device is not in television UI mode.
        if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            if (gameMatch != null) {
                String canalRaw = gameMatch.optString("canal", "").toLowerCase(Locale.ROOT);
                // A ordem deve bater com os condicionais em startYoutubeForDialogIndex()
                if (canalRaw.contains("goat")) names.add("YouTube - CANAL GOAT");
                if (canalRaw.contains("caz")) names.add("YouTube - CAZETV");
                if (canalRaw.contains("nsports")) names.add("YouTube - NSPORTS");
                if (canalRaw.contains("xsports")) names.add("YouTube - XSPORTS");
                if (canalRaw.contains("cbftv")) names.add("YouTube - CBF TV");
                if (canalRaw.contains("nossofultebol")) names.add("YouTube - NOSSO FUTEBOL");
                if (canalRaw.contains("dazn")) names.add("YouTube - DAZN");
                if (canalRaw.contains("twitch")) names.add("YouTube - TWITCH");
                // The generic entry appears only when canal does not already mention youtube.
                if (!canalRaw.contains("youtube")) names.add("YouTube - YouTube");
            }
        }

        CharSequence[] items = new CharSequence[names.size()];
        for (int i = 0; i < items.length; i++) {
            String name = names.get(i);
            SpannableString span = new SpannableString(name);
            // Each item is wrapped in a span with a white foreground, so the text colour does not
            // depend on the dialog theme.
            span.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, name.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            items[i] = span;
        }
        new AlertDialog.Builder(this)
            .setTitle("Selecionar canal")
            .setItems(items, new GameMatchDetailsActivity$ChannelDialogClickListener(this))
            .setCancelable(true)
            .show();
    }

    /**
     * Returns the same count that showChannelPickerDialog lists: 0 above 60 channels.
     */
    public int getChannelCountForDialog() {
        if (channels == null) return 0;
        int n = channels.size();
        return n > 60 ? 0 : n;
    }

    /**
     * which counts YouTube options only, in the order the dialog adds them. For example, with
     * canal "goat caz", 0 is goat, 1 is cazetv and 2 is the generic search. A which of 1 passes
     * the goat check without matching, moves currentIdx to 1, and then matches caz.
     */
    public void startYoutubeForDialogIndex(int which) {
        if (gameMatch == null) return;
        String canalRaw = gameMatch.optString("canal", "").toLowerCase(Locale.ROOT);
        String target = "";
        int currentIdx = 0;

        if (canalRaw.contains("goat")) {
            if (which == currentIdx) { target = "goat"; }
            currentIdx++;
        }
        if (target.isEmpty() && canalRaw.contains("caz")) {
            if (which == currentIdx) { target = "cazetv"; }
            currentIdx++;
        }
        if (target.isEmpty() && canalRaw.contains("nsports")) {
            if (which == currentIdx) { target = "NSPORTS"; }
            currentIdx++;
        }
        if (target.isEmpty() && canalRaw.contains("xsports")) {
            if (which == currentIdx) { target = "XSPORTS"; }
            currentIdx++;
        }
        if (target.isEmpty() && canalRaw.contains("cbftv")) {
            if (which == currentIdx) { target = "CBF TV"; }
            currentIdx++;
        }
        if (target.isEmpty() && canalRaw.contains("nossofultebol")) {
            if (which == currentIdx) { target = "NOSSO FUTEBOL"; }
            currentIdx++;
        }
        if (target.isEmpty() && canalRaw.contains("dazn")) {
            if (which == currentIdx) { target = "DAZN"; }
            currentIdx++;
        }
        if (target.isEmpty() && canalRaw.contains("twitch")) {
            if (which == currentIdx) { target = "TWITCH"; }
            currentIdx++;
        }
        // The slot after the last marker is always the generic search, even when the dialog
        // omitted that entry because canal contains youtube.
        if (target.isEmpty() && which == currentIdx) { target = "YouTube"; }

        // A which beyond the last option leaves target empty, and nothing changes.
        if (!target.isEmpty()) {
            // Order matters: the cover goes up, the IPTV player is released, the source is marked
            // -1, and then the search runs on a copy whose canal is replaced, so gameMatch keeps
            // its original canal.
            showYoutubeLoadingOverlay();
            stopIptvPlayerForYoutube();
            currentSpinnerIndex = -1; // Marca reprodução via YouTube (nenhum canal IPTV ativo)
            try {
                JSONObject ytGame = new JSONObject(gameMatch.toString());
                ytGame.put("canal", target);
                new Thread(new GameMatchDetailsActivity$YoutubeSearchRunnable(this, ytGame)).start();
            } catch (Exception ignored) {}
        }
    }
    /**
     * Troca para o canal do spinner na posicao dada.
     */
    public void playChannelAtSpinnerIndex(int spinnerIndex) {
        // Marks the start even when the gate below refuses playback.
        GameMatchPlayerHelper.markPlayChannelStart(this, spinnerIndex);
        // When the gate refuses, playback is stopped and nothing is prepared, so a finished match
        // cannot be restarted from the spinner.
        if (!GameMatchPlaybackGateHelper.shouldAllowIptvPlayback(gameMatch)) {
            GameMatchPlaybackGateHelper.stopPlayback(this);
            return;
        }
        View ov = findViewById(R.id.md_player_overlay);
        // A visible overlay stays when there are no channels. With channels present, the overlay
        // is hidden and the switch continues.
        if (ov != null && ov.getVisibility() == View.VISIBLE) {
            if (channels == null || channels.isEmpty()) {
                // Sem canais IPTV: mantém o overlay
                return;
            }
            // Com canais IPTV disponíveis: esconde o overlay
            ov.setVisibility(View.GONE);
        }
        // Reselecting the channel that is already loaded and not idle is a no-op, which avoids
        // reloading the stream when the spinner fires for the current item.
        if (currentSpinnerIndex == spinnerIndex && player != null && player.getPlaybackState() != Player.STATE_IDLE) return;

        // Limpa YouTube WebView se estiver ativo
        View decorView = getWindow().getDecorView();
        // Removes any YouTube web view, wherever it sits in the window, before IPTV takes the
        // area. It is stopped and destroyed after being detached.
        View wv = decorView.findViewWithTag("yt_wv");
        if (wv != null) {
            ViewParent p = wv.getParent();
            if (p != null) {
                ((ViewGroup) p).removeView(wv);
                ((WebView) wv).stopLoading();
                ((WebView) wv).destroy();
            }
        }
        // Clears any system UI flags set for YouTube playback.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // Mostra indicador de loading durante transição entre canais
        View playerHolder = findViewById(R.id.md_player);
        // Covers the player with a black "Preparing channel" view tagged yt_loading. Any earlier
        // cover with that tag is removed first, so only one exists.
        if (playerHolder != null) {
            ViewParent parent = playerHolder.getParent();
            if (parent != null) {
                ViewGroup pg = (ViewGroup) parent;
                View oldLoading = pg.findViewWithTag("yt_loading");
                if (oldLoading != null) pg.removeView(oldLoading);
                LinearLayout loading = new LinearLayout(this);
                loading.setTag("yt_loading");
                loading.setOrientation(LinearLayout.VERTICAL);
                loading.setGravity(Gravity.CENTER);
                loading.setBackgroundColor(Color.BLACK);
                ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
                pb.setIndeterminate(true);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 24, 0, 0);
                loading.addView(pb, lp);
                TextView tv = new TextView(this);
                tv.setText("Preparando canal...");
                tv.setTextColor(0xFFDDDDDD);
                tv.setTextSize(14f);
                tv.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.setMargins(0, 16, 0, 0);
                loading.addView(tv, lp2);
                pg.addView(loading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        // Recorded before the bounds check, so an out-of-range index is still remembered even
        // though nothing plays.
        currentSpinnerIndex = spinnerIndex;

        if (channels == null || spinnerIndex < 0 || spinnerIndex >= channels.size()) return;
        LiveStream ch = channels.get(spinnerIndex);
        DataHolder.INSTANCE.getLiveStreams();
        // resolveChannel may return a different stream. The URL and the displayed name both come
        // from the resolved one.
        ch = GameMatchPlayerHelper.resolveChannel(this, ch);

        // Reutiliza o player existente: apenas troca o media item (sem rebuild)
        if (player == null) {
            // The player is built only when none exists. Otherwise the existing one just receives
            // a new media item.
            initPlayer();
            if (player == null) return;
        }

        // A new ready listener is added on every call.
        player.addListener(new GameMatchDetailsActivity$IptvReadyListener(this));
        // The stream URL is dns + "/live/" + user + "/" + pass + "/" + stream id + the extension
        // from LiveStreamFormat.
        player.setMediaItem(MediaItem.fromUri(dns + "/live/" + user + "/" + pass + "/"
            + ch.getStreamId() + LiveStreamFormat.getLiveExtension(this)));
        player.prepare();
        player.play();
        // Scheduled after play, so the timeout measures from the moment the new item starts
        // loading.
        GameMatchPlayerHelper.scheduleLoadingTimeout(this);

        if (tvPlayerCh != null) tvPlayerCh.setText(ch.getName());
    }

    /**
     * Sets -2 so that onResume will not rebuild IPTV. It then removes the web view and the loading
     * cover from the window and restores the system UI flags.
     */
    public void resetYoutubeFailureState() {
        currentSpinnerIndex = -2;
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        View wv = decorView.findViewWithTag("yt_wv");
        if (wv != null) {
            ViewParent p = wv.getParent();
            if (p != null) ((ViewGroup) p).removeView(wv);
        }
        View loading = decorView.findViewWithTag("yt_loading");
        if (loading != null) {
            ViewParent p = loading.getParent();
            if (p != null) ((ViewGroup) p).removeView(loading);
        }
    }

    /** Mostra a capa do YouTube com loading spinner sobre o player. */
    public void showYoutubeLoadingOverlay() {
        // Places a black cover tagged yt_loading over the player's parent, replacing any earlier
        // one. The status text is tagged yt_loading_msg so it can be found by tag later.
        View playerHolder = findViewById(R.id.md_player);
        if (playerHolder == null) return;
        ViewParent parent = playerHolder.getParent();
        if (parent == null) return;
        ViewGroup container = (ViewGroup) parent;

        // Remove anterior se houver
        View old = container.findViewWithTag("yt_loading");
        if (old != null) container.removeView(old);

        LinearLayout loading = new LinearLayout(this);
        loading.setTag("yt_loading");
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER);
        loading.setBackgroundColor(Color.BLACK);

        // Logo do YouTube — capa grande
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(this)
                .load("https://upload.wikimedia.org/wikipedia/commons/e/ef/Youtube_logo.png")
                .into(logo);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(220, 80);
        lp.setMargins(0, 0, 0, 18);
        loading.addView(logo, lp);

        // Mensagem de status
        TextView tv = new TextView(this);
        tv.setTag("yt_loading_msg");
        tv.setText("Buscando transmissão ao vivo...");
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(17f);
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loading.addView(tv, lp0);

        // Barra de progresso horizontal
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pb.setIndeterminate(true);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(240, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, 24, 0, 0);
        loading.addView(pb, lp2);

        container.addView(loading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Aviso caso o YouTube demore mais de 20s
        Handler handler = new Handler(Looper.getMainLooper());
        // A slow-search notice is posted 20 s later on the main looper. Nothing here cancels it.
        handler.postDelayed(new GameMatchDetailsActivity$YoutubeSlowRunnable(this), 20000);
    }

    /** Para o ExoPlayer (necessário para liberar recursos para o YouTube). */
    public void stopIptvPlayerForYoutube() {
        // Releasing and nulling the player makes onResume and playChannelAtSpinnerIndex build a
        // fresh one when IPTV is needed again.
        if (player != null) { player.release(); player = null; }
        if (playerView != null) playerView.setPlayer(null);
    }

    /** Abre o player em tela cheia. */
    private void openFullscreenPlayer() {
        GameMatchPlayerFullscreenHelper.enterFullscreen(this);
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private void loadPrefs() {
        // Missing keys give "", and null values are also turned into "", so URL building never
        // sees null.
        SharedPreferences sp = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE);
        String savedDns  = sp.getString("DNS",  "");
        dns  = savedDns == null ? "" : savedDns;
        String savedUser = sp.getString("USER", "");
        user = savedUser == null ? "" : savedUser;
        String savedPass = sp.getString("PASS", "");
        pass = savedPass == null ? "" : savedPass;
    }

    /** Considera o jogo velho quando passaram 3h ou mais do horario de inicio. */
    private boolean isStaleLiveGame(JSONObject g) {
        // Takes HH:MM from horario_raw or horario. A start later than the current time is treated
        // as yesterday. For example, a 22:30 start at 01:00 gives 60 + 1440 - 1350 = 150 minutes,
        // so the result is false. An unparsable time also returns false.
        String hora = g.optString("horario_raw", "");
        if (hora.length() == 0) hora = g.optString("horario", "");
        if (hora.length() >= 5 && hora.contains(":")) hora = hora.substring(0, 5);
        if (!hora.matches("^\\d{1,2}:\\d{2}$")) return false;
        String[] p = hora.split(":");
        int h = Integer.parseInt(p[0]);
        int m = Integer.parseInt(p[1]);
        Calendar now = Calendar.getInstance();
        int agora  = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int inicio = h * 60 + m;
        if (agora < inicio) agora += 24 * 60;
        int decorrido = agora - inicio;
        return decorrido >= 180;
    }

    /** Carrega o escudo do time. */
    private void loadShield(ImageView iv, String url) {
        // An empty URL, or one that GameImageUrl.resolve turns empty, leaves the current image in
        // place.
        if (iv == null) return;
        if (url.length() == 0) return;
        String resolvedUrl = GameImageUrl.resolve(url);
        if (resolvedUrl.length() == 0) return;
        Glide.with(this).load(resolvedUrl).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().into(iv);
    }

    private void loadPitchAvatar(ImageView iv, String url) {
        GameMatchImageHelper.loadPitchAvatar(this, iv, url);
    }

    /**
     * A GradientDrawable background gets a 4 px stroke in the given colour. Any other background
     * is tinted as a whole. mutate keeps the change off other views that share the same drawable.
     */
    private void applyPlayerChipRingTint(ImageView iv, int color) {
        if (iv == null) return;
        Drawable bg = iv.getBackground();
        if (bg == null) return;
        if (bg instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) ((GradientDrawable) bg).mutate();
            gd.setStroke(4, color);
            iv.setBackground(gd);
        } else {
            bg.mutate().setTint(color);
        }
    }

    /**
     * Shows exactly one of the four panels. Any index outside 0–3 hides all of them.
     */
    private void showTabPanel(int tab) {
        findViewById(R.id.md_panel_det).setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.md_panel_esc).setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.md_panel_stat).setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.md_panel_class).setVisibility(tab == 3 ? View.VISIBLE : View.GONE);
        GameMatchDetailsFocusHelper.focusAfterTabShown(this, tab);
    }

    /**
     * Colours all four headers inactive, then colours the chosen one active. An out-of-range index
     * leaves all of them inactive.
     */
    private void setTabVisual(int tab) {
        TextView tabDet   = findViewById(R.id.md_tab_det);
        TextView tabEsc   = findViewById(R.id.md_tab_esc);
        TextView tabStat  = findViewById(R.id.md_tab_stat);
        TextView tabClass = findViewById(R.id.md_tab_class);
        int inactive = 0xFFB0BEC5;
        int active   = 0xFFFF5252;
        tabDet.setTextColor(inactive);
        tabEsc.setTextColor(inactive);
        tabStat.setTextColor(inactive);
        tabClass.setTextColor(inactive);
        if      (tab == 0) tabDet.setTextColor(active);
        else if (tab == 1) tabEsc.setTextColor(active);
        else if (tab == 2) tabStat.setTextColor(active);
        else if (tab == 3) tabClass.setTextColor(active);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.md_btn_back) {
            // Botao voltar: sai do fullscreen primeiro, depois fecha detalhes
            if (!GameMatchPlayerFullscreenHelper.exitFullscreen(this)) {
                finish();
            }
        } else if (id == R.id.md_btn_full) {
            // Com overlay visivel, so abre tela cheia se houver YouTube ativo
            View ov = findViewById(R.id.md_player_overlay);
            // While the overlay is visible, fullscreen is allowed only when a YouTube web view
            // sits next to the player. Otherwise a toast is shown instead.
            boolean overlayVisible = ov != null && ov.getVisibility() == View.VISIBLE;
            if (overlayVisible) {
                View pv = findViewById(R.id.md_player);
                if (pv == null) {
                    Toast.makeText(this, "Evento fora do horario", Toast.LENGTH_SHORT).show();
                    return;
                }
                ViewParent p = pv.getParent();
                if (p == null || ((ViewGroup) p).findViewWithTag("yt_wv") == null) {
                    Toast.makeText(this, "Evento fora do horario", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            openFullscreenPlayer();
        } else if (id == R.id.md_btn_change) {
            // Overlay visivel: troca de canal indisponivel
            View ov = findViewById(R.id.md_player_overlay);
            // Changing channel is refused while the overlay covers the player.
            if (ov != null && ov.getVisibility() == View.VISIBLE) {
                Toast.makeText(this, "Evento fora do horario", Toast.LENGTH_SHORT).show();
                return;
            }
            showChannelPickerDialog();
        } else if (id == R.id.md_btn_youtube) {
            // Tries the TV app, then the phone app, then any app that handles the URL. If there is
            // no URL, or startActivity throws, an in-app search for the first YouTube option
            // starts instead.
            if (youtubeVideoUrl != null && youtubeVideoUrl.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeVideoUrl));
                intent.setPackage("com.google.android.youtube.tv");
                if (getPackageManager().resolveActivity(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY) == null) {
                    intent.setPackage("com.google.android.youtube");
                    if (getPackageManager().resolveActivity(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY) == null) {
                        intent.setPackage(null);
                    }
                }
                try {
                    startActivity(intent);
                    return;
                } catch (Exception ignored) {}
            }
            startYoutubeForDialogIndex(0);
        } else if (id == R.id.md_tab_det) {
            activeTab = 0; showTabPanel(0); setTabVisual(0);
        } else if (id == R.id.md_tab_esc) {
            activeTab = 1; showTabPanel(1); setTabVisual(1);
        } else if (id == R.id.md_tab_stat) {
            activeTab = 2; showTabPanel(2); setTabVisual(2);
        } else if (id == R.id.md_tab_class) {
            activeTab = 3; showTabPanel(3); setTabVisual(3);
            // Opening the standings tab redraws the timeline and reloads the league table in the
            // background. The table's target is the first child of md_panel_class, cast to
            // TextView.
            if (gameMatch != null) fillTimelineSlots(gameMatch);
            // The league table is fetched again into the panel's first child, above the timeline.
            JSONObject liga = GameJsonCompat.optNested(gameMatch, "liga");
            // Team names are read from the header views rather than from gameMatch, so they match
            // what is displayed.
            new Thread(new GameMatchDetailsActivity$LoadClassRunnable(this, liga != null ? liga.optString("slug", "") : "",
                liga != null ? liga.optString("nome", "") : "", ((TextView) findViewById(R.id.md_tv_home)).getText().toString(),
                ((TextView) findViewById(R.id.md_tv_away)).getText().toString(),
                (TextView) ((ViewGroup) findViewById(R.id.md_panel_class)).getChildAt(0))).start();
        }
    }

    @Override
    protected void onResume() {
        // An existing player is reattached to its surface and resumed. With no player and no
        // YouTube web view, IPTV is rebuilt only for a real channel index and only when the gate
        // allows it.
        super.onResume();
        AppPresenceHelper.onActivityResumed(this, "game_match");
        GameMatchPlayerFullscreenHelper.syncState(this);
        if (player != null) {
            GameMatchPlayerHelper.reattachPlayerSurface(this);
            player.setPlayWhenReady(true);
        } else if (getWindow().getDecorView().findViewWithTag("yt_wv") == null) {
            int replaySpinnerIdx = currentSpinnerIndex;
            if (replaySpinnerIdx >= 0 && GameMatchPlaybackGateHelper.shouldAllowIptvPlayback(gameMatch)) {
                initPlayer();
                playChannelAtSpinnerIndex(replaySpinnerIdx);
            }
        }
    }

    /**
     * Inicializa o ExoPlayer para IPTV.
     */
    private void initPlayer() {
        // Builds the IPTV player: OkHttp data source with a fixed user agent, load control extras
        // for low-RAM devices, decoder fallback enabled, and builder extras from
        // GameMatchPlayerHelper.
        GamesPerfMonitor.markWithContext(this, "initPlayer", "start");
        playerView = findViewById(R.id.md_player);
        String userAgent = "UniTV/Supremo_Premium";
        OkHttpClient streamingClient = UnitVApp.Companion.getInstance().getNetworkManager().getStreamingOkHttpClient();
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(streamingClient)
                .setUserAgent(userAgent);
        // The retry policy takes Integer.MAX_VALUE as its minimum retry count, so failing loads
        // keep retrying instead of ending playback with an error.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this)
                .setDataSourceFactory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(Integer.MAX_VALUE));

        DefaultLoadControl.Builder loadBudget = new DefaultLoadControl.Builder();
        loadBudget = ExoPlayerLowRamHelper.applyLoadControlExtras(this, loadBudget);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .setRenderersFactory(renderersFactory)
                .setLoadControl(loadBudget.build());
        // Extras are applied before build, because an ExoPlayer.Builder cannot change the player
        // once it has been built.
        GameMatchPlayerHelper.applyBuilderExtras(this, playerBuilder);
        player = playerBuilder.build();
        if (playerView != null && player != null) {
            playerView.setPlayer(player);
            GameMatchPlayerHelper.configurePlayerView(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing only clears playWhenReady, so the player keeps its media item and onResume can
        // resume without preparing again.
        if (player != null) player.setPlayWhenReady(false);
        AppPresenceHelper.onActivityPaused(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the player so its decoders are freed, and tells the low-RAM helper only when a
        // player actually existed.
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
            LivePlaybackLowRamHelper.onPlaybackStopping(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Fullscreen gets first chance at back. Default handling runs only when it declines.
        if (!GameMatchPlayerFullscreenHelper.handleBack(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Fullscreen handling comes before the x-ray panel, and the x-ray panel comes before
        // default handling.
        if (GameMatchPlayerFullscreenHelper.handleKey(this, keyCode, event)) {
            return true;
        }
        if (GameMatchXRayHelper.onKeyDown(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Fullscreen may consume the event before the normal dispatch chain sees it.
        boolean handled = GameMatchPlayerFullscreenHelper.dispatchKeyEvent(this, event);
        return handled ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FixedTvDisplay.onConfigurationChanged(this);
    }

    private String pickBenchPlayerName(JSONObject jp) {
        // Name fields are tried in this order: name, jogador, nome, short_name, jogador_nome. The
        // result is "" when all are empty.
        String nm = jp.optString("name", "");
        if (nm.length() > 0) return nm;
        nm = jp.optString("jogador", "");
        if (nm.length() > 0) return nm;
        nm = jp.optString("nome", "");
        if (nm.length() > 0) return nm;
        nm = jp.optString("short_name", "");
        if (nm.length() > 0) return nm;
        return jp.optString("jogador_nome", "");
    }

    /**
     * For example, bench entries "A", an entry with no name, and "C" give "Reservas\nA • C". It
     * returns "" when no entry has a name.
     */
    private String buildBenchArrayText(JSONArray bench) {
        if (bench == null) return "";
        int count = bench.length();
        if (count <= 0) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("Reservas\n");
        boolean any = false;
        for (int i = 0; i < count; i++) {
            JSONObject jp = bench.optJSONObject(i);
            if (jp == null) continue;
            String nm = pickBenchPlayerName(jp);
            if (nm.length() <= 0) continue;
            if (any) sb.append(" \u2022 ");
            sb.append(nm);
            any = true;
        }
        return any ? sb.toString() : "";
    }

    private boolean shouldBenchRedTitularSubbedOut(JSONObject game, String side, String playerName) {
        // True only for a player recorded as having gone off, which is state 3 from
        // getPlayerSubState.
        return game != null && playerName != null && playerName.length() != 0
            && getPlayerSubState(game, playerName) == 3;
    }

    private JSONArray resolveBenchArray(JSONObject game, String side) {
        // Uses lineups.<side>.bench unless escalacao.<side>.reservas is longer. For example, a
        // 5-entry bench against 9 reserves returns the reserves. It returns null when neither
        // exists.
        JSONArray playersBench = null;
        JSONArray escBench = null;

        JSONObject lineups = game.optJSONObject("lineups");
        if (lineups != null) {
            JSONObject lSide = lineups.optJSONObject(side);
            if (lSide != null) playersBench = lSide.optJSONArray("bench");
        }

        JSONObject esc = game.optJSONObject("escalacao");
        if (esc != null) {
            JSONObject eSide = esc.optJSONObject(side);
            if (eSide != null) escBench = eSide.optJSONArray("reservas");
        }

        if (playersBench != null) {
            return (escBench != null && playersBench.length() < escBench.length()) ? escBench : playersBench;
        }
        return escBench;
    }

    private void fillBenchPitchSlots(ViewGroup pitch, int slotIndex, JSONArray bench, JSONObject game, String side) {
        View benchRoot = pitch.getChildAt(slotIndex);
        if (benchRoot != null) {
            // Banco ocupa metade da largura do campo
            int containerW = pitch.getWidth() / 2;
            // The bench is sized to half the pitch width. Before layout the width is 0 and the
            // layout params are left unchanged.
            if (containerW > 0) {
                ViewGroup.LayoutParams lp = benchRoot.getLayoutParams();
                if (lp != null) {
                    lp.width = containerW;
                    benchRoot.setLayoutParams(lp);
                }
            }
            // An empty bench hides the root and the first 12 items. The text of an item is hidden
            // only when its image view exists.
            if (bench == null || bench.length() <= 0) {
                benchRoot.setVisibility(View.GONE);
                ViewGroup benchContainer = (ViewGroup) ((HorizontalScrollView) benchRoot).getChildAt(0);
                if (benchContainer != null) {
                    for (int i = 0; i < 12; i++) {
                        View itemView = benchContainer.getChildAt(i);
                        if (itemView != null) {
                            ViewGroup vg = (ViewGroup) itemView;
                            View imgView = vg.getChildAt(0);
                            View txtView = vg.getChildAt(1);
                            if (imgView != null) {
                                imgView.setVisibility(View.GONE);
                                if (txtView != null) { txtView.setVisibility(View.GONE); }
                            }
                        }
                    }
                }
            } else {
                benchRoot.setVisibility(View.VISIBLE);
                ViewGroup benchContainer = (ViewGroup) ((HorizontalScrollView) benchRoot).getChildAt(0);
                if (benchContainer != null) {
                    for (int i = 0; i < 12; i++) {
                        View itemView = benchContainer.getChildAt(i);
                        if (itemView == null) continue;
                        ViewGroup vg = (ViewGroup) itemView;
                        View imgView = vg.getChildAt(0);
                        View txtView = vg.getChildAt(1);
                        if (imgView == null || txtView == null) continue;

                        // Up to 12 bench entries are shown, and slots beyond the bench length are
                        // hidden.
                        if (i < bench.length()) {
                            JSONObject jp = bench.optJSONObject(i);
                            if (jp != null) {
                                String img = jp.optString("img_url", "");
                                if (img.length() > 0) {
                                    imgView.setVisibility(View.VISIBLE);
                                    // A substitute who came on is shown as the starter who went
                                    // off. For example, if "B" replaced "A", this chip uses A's
                                    // name and picture, and the ring is tinted with the first
                                    // colour because A has state 3.
                                    String pname = pickBenchPlayerName(jp);
                                    String subOutNm = getSubOutForIn(game, pname);
                                    if (subOutNm.length() > 0) {
                                        pname = subOutNm;
                                        String subOutImg = getImgUrlByName(game, subOutNm);
                                        if (subOutImg.length() > 0) img = subOutImg;
                                    }
                                    boolean isRedSub = shouldBenchRedTitularSubbedOut(game, side, pname);
                                    loadPitchAvatar((ImageView) imgView, img);
                                    applyPlayerChipRingTint((ImageView) imgView, isRedSub ? -44462 : -6969946);
                                } else {
                                    imgView.setVisibility(View.GONE);
                                }

                                TextView txt = (TextView) txtView;
                                String num = jp.optString("number", "");
                                if (num.length() <= 0) num = jp.optString("jersey_number", "");
                                String nm = jp.optString("name", "");
                                if (nm.length() <= 0) nm = pickBenchPlayerName(jp);
                                // The label applies the same swap, so it reads "number name", then
                                // an optional event badge line and an optional goal line.
                                String subOutNm = getSubOutForIn(game, nm);
                                if (subOutNm.length() > 0) nm = subOutNm;
                                pickBenchPlayerName(jp);
                                StringBuilder benchLabel = new StringBuilder();
                                if (num.length() > 0) benchLabel.append(num).append(" ");
                                benchLabel.append(nm);
                                if (jp.optString("name", nm).length() <= 0) {
                                }
                                String eventBadge = getPlayerEventBadge(game, nm);
                                if (eventBadge.length() > 0) benchLabel.append("\n").append(eventBadge);
                                String goalTime = getGoalMinute(game, nm);
                                if (goalTime.length() > 0) benchLabel.append("\n").append(goalTime);
                                txt.setText(benchLabel.toString());
                                txt.setVisibility(View.VISIBLE);
                            } else {
                                // An entry that is not an object is shown as its plain text
                                // without a picture. An entry that gives no text hides both views.
                                String nm = bench.optString(i);
                                if (nm.length() > 0) {
                                    imgView.setVisibility(View.GONE);
                                    TextView txt = (TextView) txtView;
                                    txt.setText(nm);
                                    txt.setVisibility(View.VISIBLE);
                                } else {
                                    imgView.setVisibility(View.GONE);
                                    txtView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            imgView.setVisibility(View.GONE);
                            txtView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        // The scroll animation starts even for an empty, hidden bench, provided the child is a
        // HorizontalScrollView.
        View scrollRoot = pitch.getChildAt(slotIndex);
        if (scrollRoot instanceof HorizontalScrollView) {
            HorizontalScrollView hsv = (HorizontalScrollView) scrollRoot;
            startBenchAutoScroll(hsv);
        }
    }

    private void startBenchAutoScroll(HorizontalScrollView scrollView) {
        // Scrolls the bench from 0 to the overflow width and restarts forever. When the content
        // fits, or before layout when both widths are 0, it uses 140 px. This method keeps no
        // reference to the animator it starts.
        if (scrollView == null) return;
        View child = scrollView.getChildAt(0);
        if (child == null) return;
        int totalW = child.getWidth();
        int visibleW = scrollView.getWidth();
        int maxScroll = totalW - visibleW;
        if (maxScroll <= 0) {
            maxScroll = 140;
        }
        scrollView.scrollTo(0, 0);
        ObjectAnimator anim = ObjectAnimator.ofInt(scrollView, "scrollX", 0, maxScroll);
        // About 40 ms per pixel plus 1.5 s. For example, an overflow of 300 px gives 1500 + 12000
        // = 13500 ms per pass.
        long durationMs = 1500L + (maxScroll * 40L);
        anim.setDuration(durationMs);
        anim.setStartDelay(1500L);
        anim.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        anim.setRepeatMode(android.animation.ValueAnimator.RESTART);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }

    /**
     * Set back to 0 whenever the overlay sees a live or finished match.
     */
    private long finishDetectedAtMs = 0L;
    /**
     * Set when the overlay starts a YouTube search. onCreate reads it to avoid starting a second
     * search.
     */
    private boolean overlayYoutubeSearchStarted = false;
    /**
     * Created lazily and reposted every second while a match has not started. It is removed when a
     * live or finished state is detected.
     */
    GameMatchDetailsActivity$OverlayCountdownRunnable overlayCountdown;

    // Atualiza visibilidade e conteudo do player_overlay conforme status do jogo
    void updatePlayerOverlay(JSONObject g) {
        // Draws the overlay from the match status. A live game with channels hides it, a live game
        // without channels shows where to watch and searches YouTube, a finished game shows the
        // score, and an upcoming game shows a countdown.
        View ov = findViewById(R.id.md_player_overlay);
        if (ov == null) return;
        GameMatchPlayerOverlayHelper.tuneOverlayNames(this);
        Activity act = (Activity) this;
        // The stadium background is added once, at child index 0 so it sits behind the other
        // overlay content, found again later by its tag.
        if (((ViewGroup) ov).findViewWithTag("stadium_bg") == null) {
            ImageView stadiumBg = new ImageView(act);
            stadiumBg.setTag("stadium_bg");
            stadiumBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            stadiumBg.setAlpha(0.5f);
            // Adiciona camada no fundo da interface do ov
            ((ViewGroup) ov).addView(stadiumBg, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            GameMatchImageHelper.bindStadiumBg(act, stadiumBg, 2131231063);
        }

        String status = g.optString("status", "").toLowerCase(Locale.ROOT);
        // Live markers are checked before finished ones, and a live match returns before the
        // finished branch, so a status matching both is treated as live.
        boolean isLive = status.contains("ao_vivo") || status.contains("live") || status.contains("inprogress") || status.contains("1h") || status.contains("2h") || status.contains("ht");
        boolean isDone = status.contains("ft") || status.contains("encerrado") || status.contains("finished") || status.contains("aet") || status.contains("ended");

        int diffSec = -1;
        int hd = 0, md = 0, sd = 0;

        // The countdown uses HH:MM from horario_raw or horario. An unparsable time leaves diffSec
        // at -1, which shows the plain scheduled label.
        if (!isLive && !isDone) {
            // Logica de contagem regressiva
            String hora = g.optString("horario_raw", "");
            if (hora.length() == 0) hora = g.optString("horario", "");
            if (hora.length() >= 5 && hora.contains(":")) {
                hora = hora.substring(0, 5);
                if (hora.matches("^\\d{1,2}:\\d{2}$")) {
                    String[] p = hora.split(":");
                    int target = Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60;
                    Calendar now = Calendar.getInstance();
                    int curr = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
                    diffSec = target - curr;
                    // A start more than 6 hours in the past is taken as tomorrow. For example, a
                    // 01:00 start at 23:00 gives 3600 - 82800 = -79200, plus 86400 = 7200 seconds,
                    // so 2 hours to go.
                    if (diffSec <= -21600) diffSec += 86400;
                    // From 10 minutes before kick-off, and up to 6 hours after it, the match
                    // follows the live path. For example, a diff of -1800 counts as live.
                    if (diffSec <= 600) {
                        // Faltando 10 minutos ou menos, segue o fluxo de jogo ao vivo
                        isLive = true;
                    } else {
                        // For example, 3725 seconds splits into 1 h, 2 min and 5 s and is shown as
                        // "01:02:05".
                        hd = diffSec / 3600; md = (diffSec % 3600) / 60; sd = diffSec % 60;
                    }
                }
            }
        }

        // The live path returns early in both cases, so shields and names below are only set for
        // finished and upcoming matches.
        if (isLive) {
            finishDetectedAtMs = 0L;
            boolean hasChannels = channels != null && !channels.isEmpty();
            if (hasChannels) {
                if (overlayCountdown != null) ov.removeCallbacks(overlayCountdown);
                ov.setVisibility(View.GONE);
                return;
            }
            ov.setVisibility(View.VISIBLE);
            View sl = ov.findViewById(R.id.md_ov_status_label);
            if (sl != null) {
                // Shows canal, or "YouTube" when the key is absent.
                String canal = g.optString("canal", "YouTube");
                ((TextView)sl).setText("Disponivel em:\n" + canal);
                // Busca o YouTube se ainda nao houver WebView ativa
                if (getWindow().getDecorView().findViewWithTag("yt_wv") == null) {
                    // Any call made before the web view exists starts another search thread,
                    // because only the web view's presence is checked.
                    overlayYoutubeSearchStarted = true;
                    new Thread(new GameMatchDetailsActivity$YoutubeSearchRunnable(this, g)).start();
                }
            }
            return;
        }

        // A finished match stops any playback and cancels the countdown. The score line comes from
        // GameMatchPlayerOverlayHelper.
        if (isDone) {
            finishDetectedAtMs = 0L;
            ov.setVisibility(View.VISIBLE);
            GameMatchPlaybackGateHelper.stopPlayback(act);
            if (overlayCountdown != null) ov.removeCallbacks(overlayCountdown);
            View scoreEl = ov.findViewById(R.id.md_ov_score);
            if (scoreEl != null) ((TextView)scoreEl).setText(GameMatchPlayerOverlayHelper.scoreLine(g));
            View sl = ov.findViewById(R.id.md_ov_status_label);
            if (sl != null) { TextView t = (TextView)sl; t.setText("Jogo Encerrado"); t.setBackgroundResource(2131231065); }
        } else {
            // Jogo ainda nao comecou
            ov.setVisibility(View.VISIBLE);

            View scoreEl = ov.findViewById(R.id.md_ov_score);
            if (scoreEl != null) ((TextView)scoreEl).setText("- x -");

            View sl = ov.findViewById(R.id.md_ov_status_label);
            if (sl != null) {
                TextView t = (TextView)sl;
                // By this point diffSec is either -1 or greater than 600, so a non-negative value
                // always means a real countdown.
                if (diffSec >= 0) {
                    t.setText("Jogo inicia em " + String.format(Locale.ROOT, "%02d:%02d:%02d", hd, md, sd));
                    t.setBackgroundResource(2131231064);
                } else {
                    t.setText("Jogo Agendado");
                    t.setBackgroundResource(2131231064);
                }
            }
            // The countdown is removed before being reposted, so repeated calls keep a single
            // pending tick.
            if (overlayCountdown == null) overlayCountdown = new GameMatchDetailsActivity$OverlayCountdownRunnable(this);
            ov.removeCallbacks(overlayCountdown);
            ov.postDelayed(overlayCountdown, 1000);
        }

        // Overlay crests use img_time1/img_time2. Names come from time1_nome/time2_nome and skip
        // the literal text "null".
        String escudoH = g.optString("img_time1", "");
        View ivH = ov.findViewById(R.id.md_ov_home_shield);
        if (ivH != null) loadShield((ImageView)ivH, escudoH);
        String nomeH = g.optString("time1_nome", "");
        if (nomeH.length() > 0 && !nomeH.equals("null")) {
            View h1 = ov.findViewById(R.id.md_ov_home_name);
            if (h1 != null) ((TextView)h1).setText(nomeH);
        }

        String escudoA = g.optString("img_time2", "");
        View ivA = ov.findViewById(R.id.md_ov_away_shield);
        if (ivA != null) loadShield((ImageView)ivA, escudoA);
        String nomeA = g.optString("time2_nome", "");
        if (nomeA.length() > 0 && !nomeA.equals("null")) {
            View h2 = ov.findViewById(R.id.md_ov_away_name);
            if (h2 != null) ((TextView)h2).setText(nomeA);
        }
    }
}
