/*
 * Drives MainActivity under Robolectric, each test starting signed in: signIn empties DataHolder's
 * streaming data and writes the DNS, USER and PASS from StandIns into XTREAM_PREFS. start() builds
 * the activity and waits for the category list and channel rows. pick, row and rows act on the
 * category picker and the channel RecyclerView, remote sends D-pad keys to whichever view holds
 * focus, and the dialog checks read the latest dialog Robolectric recorded. Background results
 * reach the UI through the main looper, so each wait idles that looper between short sleeps for at
 * most 500 rounds and then asserts its condition.
 */
package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Home, started behind the login with the Xtream stand-in's account in XTREAM_PREFS. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The helpers use this application for preferences, favourites, the EPG store and the cache
     * paths.
     */
    private final UnitVApp app = UnitVApp.getInstance();

    @Before
    public void signIn() {
        // DataHolder.INSTANCE is a singleton that outlives a single test, so it is emptied before
        // start() waits for the catalogue to load.
        DataHolder.INSTANCE.clearStreamingData();
        // commit() writes synchronously, so the credentials are stored before any test builds
        // MainActivity.
        prefs().edit().putString("DNS", StandIns.xtreamUrl()).putString("USER", StandIns.user())
                .putString("PASS", StandIns.pass()).commit();
    }

    @Test
    public void listsTheLiveCategoriesAndTheChannelsOfTheChosenOne() {
        MainActivity home = start();
        pick(home, "Notícias");
        assertEquals("Notícias", this.<TextView>view(home, R.id.tv_selected_category).getText().toString());
        // the HD, FHD and SD variants of a channel make one row
        assertEquals(Arrays.asList("Canal Um", "Jornal 24h"), rows(home));
    }

    @Test
    public void aPreviewWhoseStreamFailsPlaysTheNextCandidateOverHls() throws InterruptedException {
        MainActivity home = start();
        pick(home, "Animes");
        // the stand-in serves Anime Play HD as HLS alone: its .ts candidate fails
        row(home, "Anime Play").performClick();
        // The player is a private field of the activity, so it is read by reflection.
        ExoPlayer player = ReflectionHelpers.getField(home, "player");
        awaitPlayer(() -> player.getPlaybackState() >= Player.STATE_READY
                && player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/109.m3u8"));
        assertNull(player.getPlayerError());
    }

    @Test
    public void aPreviewWhoseEveryCandidateFailsEndsOnTheDashOne() throws InterruptedException {
        // the stand-in serves Canal Um SD in no format; as the one favourite, it is its row's one variant
        FavoriteManager.INSTANCE.toggleFavorite(app, 103);
        MainActivity home = start();
        pick(home, "Favoritos ⭐");
        row(home, "Canal Um").performClick();
        ExoPlayer player = ReflectionHelpers.getField(home, "player");
        // .ts, .m3u8 and /index.m3u8 fail, then the .mpd candidate loads through the DASH module and fails too
        awaitPlayer(() -> player.getPlayerError() != null
                && player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/103.mpd"));
        // Once the last candidate has failed, the loading spinner must be hidden rather than left
        // spinning.
        assertEquals(View.GONE, home.findViewById(R.id.player_loading).getVisibility());
    }

    /**
     * Unlike await, each round advances the main looper's clock by 100 ms. 500 rounds give up to
     * 50 s of looper time, so retries that wait on the clock get to run. The 20 ms real sleep lets
     * the player's own threads make progress.
     */
    private static void awaitPlayer(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the player's retries wait on the clock
            Thread.sleep(20);
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aChannelMarkedFavouriteStaysSo() {
        MainActivity home = start();
        pick(home, "Esportes");
        // The star on the row is clicked, not the row, so the channel is marked favourite without
        // opening its preview.
        row(home, "Esporte Total").findViewById(R.id.iv_favorite).performClick();

        // A second, fresh activity shows that the favourite outlives the instance that set it.
        MainActivity again = start();
        pick(again, "Favoritos ⭐");
        assertEquals(1, rows(again).size());
        // Matched by prefix, the same way row() finds a channel.
        assertTrue(rows(again).get(0).startsWith("Esporte Total"));
    }

    @Test
    public void theAdultCategoryStaysClosedToAWrongPin() {
        MainActivity home = start();
        pick(home, "Notícias");
        pick(home, "Adultos");
        Dialog lock = ShadowDialog.getLatestDialog();
        // Types 9 into each of the four single-digit PIN fields.
        for (int id : new int[] {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4}) {
            ((EditText) lock.findViewById(id)).setText("9");
        }
        lock.findViewById(R.id.btn_confirm).performClick();
        idle();
        // A wrong PIN leaves the dialog open rather than dismissing it.
        assertTrue(lock.isShowing());
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Canal Um", "Jornal 24h"), rows(home));
    }

    @Test
    public void theProfileDialogShowsTheAccount() {
        Dialog profile = openProfile(start());
        assertEquals(StandIns.user(), ((TextView) profile.findViewById(R.id.tv_profile_user)).getText().toString());
        // The regex accepts six uppercase hex pairs joined by colons, for example
        // 0A:1B:2C:3D:4E:5F.
        assertTrue(((TextView) profile.findViewById(R.id.tv_profile_mac)).getText().toString()
                .matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() throws Exception {
        MainActivity home = start();
        // the session's catalogue, cache and favourites
        LiveCategoriesBootstrapHelper.ensureCategoriesBlocking(app);
        assertFalse(DataHolder.INSTANCE.getLiveCategories().isEmpty());
        app.getSharedPreferences("app_cache_unitv", 0).edit().putString("cache_account_key", "saved").commit();
        FavoriteManager.INSTANCE.toggleFavorite(app, 101);
        String account = UnitvCachePaths.accountKey(app);
        // EPG times are in epoch seconds, so the row runs from now to now + 3600, one hour.
        long now = System.currentTimeMillis() / 1000L;
        EpgSqliteStore.get(app).insertBatch(account, Collections.singletonList(
                new EpgSqliteStore.ProgramRow(101, "canalum.br", now, now + 3600, "Bom Dia Brasil", "")));
        File xmltv = new File(UnitvCachePaths.cacheDir(app), "xmltv.xml");
        xmltv.getParentFile().mkdirs();
        // createNewFile returns true only when it made the file, so the file is known to exist
        // before the logout.
        assertTrue(xmltv.createNewFile());

        // Logout starts from the profile dialog. After it, each kind of seeded data is checked to
        // be gone.
        openProfile(home).findViewById(R.id.btn_logout).performClick();
        idle();
        assertEquals(0, EpgSqliteStore.get(app).countPrograms(account));
        assertFalse(xmltv.exists());
        // The whole of XTREAM_PREFS must be empty, credentials included, and not just the login
        // keys.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(DataHolder.INSTANCE.getLiveCategories().isEmpty());
        assertTrue(app.getSharedPreferences("app_cache_unitv", 0).getAll().isEmpty());
        assertFalse(FavoriteManager.INSTANCE.isFavorite(app, 101));
        assertLoginOpened(home);
    }

    @Test
    public void backAsksBeforeLeavingTheApp() {
        MainActivity home = start();
        home.onBackPressed();
        // The exit modal's ids are looked up by name at runtime, as the id() helper below also
        // does.
        View modal = home.findViewById(home.getResources().getIdentifier("modal_app_exit", "id", home.getPackageName()));
        assertEquals(View.VISIBLE, modal.getVisibility());
        home.findViewById(home.getResources().getIdentifier("btn_app_exit_cancel", "id", home.getPackageName())).performClick();
        assertEquals(View.GONE, modal.getVisibility());
        // Cancel only hides the modal; the activity keeps running.
        assertFalse(home.isFinishing());
    }

    @Test
    public void rightAndOkOnJogosOpenTheGamesSectionWhoseCalendarAndCardsOpenTheirScreens() {
        MainActivity home = start();
        // From the Live tab, RIGHT moves focus to the next control and CENTER presses it, opening
        // the games section.
        remote(home, R.id.tab_live, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        ViewGroup games = view(home, id(home, "games_dynamic_list"));
        // the games stand-in's three games of today, and tomorrow's too when the background merge lands first
        await(() -> games.getChildCount() >= 3);
        view(home, id(home, "btn_games_calendario")).performClick();
        assertEquals(AllGamesScheduleActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        games.getChildAt(0).performClick();
        Intent match = shadowOf(home).getNextStartedActivity();
        assertEquals(GameMatchDetailsActivity.class.getName(), match.getComponent().getClassName());
        // The intent carries the clicked game as JSON, so its id is checked inside the extra.
        assertTrue(match.getStringExtra("GAME_MATCH_JSON").contains("\"id\":100"));
    }

    @Test
    public void okOnExploreThenTheAdultCardWithThePinOpensTheHotScreen() {
        MainActivity home = start();
        // The session unlock persists between calls, so it is cleared to make sure the PIN dialog
        // appears.
        ParentalLockHelper.clearSessionUnlock();
        remote(home, R.id.tab_explore, KeyEvent.KEYCODE_DPAD_CENTER);
        view(home, R.id.card5).performClick();
        Dialog lock = ShadowDialog.getLatestDialog();
        int[] pins = {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4};
        // DEFAULT_PIN is typed one character per field, in field order.
        for (int i = 0; i < 4; i++) {
            ((EditText) lock.findViewById(pins[i])).setText(ParentalLockHelper.DEFAULT_PIN.substring(i, i + 1));
        }
        lock.findViewById(R.id.btn_confirm).performClick();
        // The correct PIN opens the adult screen straight away, with no further step.
        assertEquals(HotContentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutCredentialsTheHomeGoesToLogin() {
        // With the credentials removed, setup() alone must send the user to login.
        prefs().edit().clear().commit();
        assertLoginOpened(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Checks that login was started and that the Home finished itself, so Back cannot return to
     * it.
     */
    private void assertLoginOpened(MainActivity home) {
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("XTREAM_PREFS", 0);
    }

    /** Started, with its live categories and channels loaded from the stand-in. */
    private MainActivity start() {
        // Waits until the category adapter holds exactly 7 items and the channel list shows at
        // least one row.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView categories = view(home, R.id.rv_categories);
        await(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() == 7
                && !rows(home).isEmpty());
        return home;
    }

    /** Opens the category picker and clicks the category with this name. */
    private void pick(MainActivity home, String category) {
        // Only laid-out children can be found, so the matching category is scrolled into view
        // before the wait for it.
        view(home, R.id.btn_select_category).performClick();
        RecyclerView list = view(home, R.id.rv_categories);
        CategoryAdapter adapter = (CategoryAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (category.equals(adapter.getItem(i).getCategoryName())) list.scrollToPosition(i);
        }
        await(() -> find(list, category) != null);
        // An AssertionError from await stops this first, so find() cannot return null here.
        find(list, category).performClick();
        idle();
    }

    private Dialog openProfile(MainActivity home) {
        view(home, R.id.iv_profile).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads only the rows that are currently attached as children, not the adapter's full list. It
     * idles first so that pending binds have landed.
     */
    private List<String> rows(MainActivity home) {
        idle();
        RecyclerView list = view(home, R.id.rv_channels);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_channel_name)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the first visible row whose name starts with the prefix. If none matches, the error
     * lists the names on screen.
     */
    private View row(MainActivity home, String prefix) {
        RecyclerView list = view(home, R.id.rv_channels);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_channel_name)).getText().toString().startsWith(prefix)) return row;
        }
        throw new AssertionError("no channel " + prefix + " in " + rows(home));
    }

    /** The remote: focus on this tab, then these keys, each to the view that holds the focus. */
    private static void remote(MainActivity home, int tab, int... keys) {
        // Leaving touch mode lets requestFocus land on views that are focusable only outside touch
        // mode, as on a TV remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        home.findViewById(tab).requestFocus();
        for (int key : keys) {
            shadowOf(home).setCurrentFocus(home.getWindow().getDecorView().findFocus());   // Robolectric's getCurrentFocus reads this
            // Each key is sent as a DOWN and then an UP event, as a remote does.
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the tab's reload waits a debounce
    }

    private static int id(MainActivity home, String name) {
        return home.getResources().getIdentifier(name, "id", home.getPackageName());
    }

    /**
     * Searches direct children only, for a TextView whose text equals the given text exactly;
     * otherwise returns null.
     */
    private static View find(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) return child;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(MainActivity home, int id) {
        return (T) home.findViewById(id);
    }

    /**
     * Runs only the tasks already due, without moving the looper clock; delayed work needs
     * idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at about 20 ms each, idling the looper each round. An interrupt during
     * the sleep becomes a test failure.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
