package com.belbenix.unitvpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbenix.unitvpro.stubs.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The login screen and the account flows, against the panel and Xtream stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowsTest {
    /**
     * The app singleton's DNS manager is the one the tests read and replace.
     */
    private final UnitVApp app = UnitVApp.getInstance();

    @Before
    public void setUp() {
        StandIns.start();
    }

    /** Runs the main looper until the condition holds (the network answers on other threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 50 ms, about twenty seconds. Unlike a silent timeout, the assert
        // at the end fails the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One last looper run lets work posted just as the condition became true settle before the
        // assert.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Only the latest toast counts; an earlier matching toast that was replaced does not.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The login screen once the panel's config has given it the Xtream server. */
    private LoginActivity openLogin() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Login needs the server that the panel's config supplies, and that config arrives
        // asynchronously.
        await(() -> app.getDnsManager().getCurrentDns() != null);
        return login;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private LoginActivity openMacMode() throws InterruptedException {
        LoginActivity login = openLogin();
        // A single click on the mode switch takes the screen from user login to MAC mode.
        login.findViewById(R.id.btn_switch_mode).performClick();
        return login;
    }

    @Test
    public void userPasswordLoginOfAnExpiredAccountOpensRenewalWithTheTypedAccount() throws Exception {
        LoginActivity login = openLogin();
        assertEquals(StandIns.xtreamUrl(), app.getDnsManager().getCurrentDns());
        type(login, R.id.et_user, StandIns.user());
        type(login, R.id.et_password, StandIns.pass());
        login.findViewById(R.id.btn_login).performClick();

        // For an expired account, the next activity is the renewal screen, carrying the typed dns,
        // user and password.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent renewal = shadowOf(login).getNextStartedActivity();
        assertEquals(RenewalExpiredActivity.class.getName(), renewal.getComponent().getClassName());
        assertEquals(StandIns.xtreamUrl(), renewal.getStringExtra("dns"));
        assertEquals(StandIns.user(), renewal.getStringExtra("user"));
        assertEquals(StandIns.pass(), renewal.getStringExtra("pass"));
        assertTrue(login.isFinishing());
        // An account that is not active is not kept for the next start
        assertNull(login.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("USER", null));
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheLoginScreenStays() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.et_user, StandIns.user());
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();

        awaitToast("Falha na conexão com todos os servidores.");
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_user_login).getVisibility());
    }

    @Test
    public void aServerThatDoesNotAnswerEndsTheLoginWithTheConnectionFailure() throws Exception {
        LoginActivity login = openLogin();
        int closedPort;
        // Binding port 0 gets a free port from the system. Closing the socket at once leaves that
        // port with no listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The only server left is the Xtream URL with its port replaced by the closed one, so
        // host:8080 becomes host:closedPort.
        app.getDnsManager().setDnsList(Collections.singletonList(
                StandIns.xtreamUrl().replaceFirst(":\\d+", ":" + closedPort)));
        type(login, R.id.et_user, StandIns.user());
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();

        // An unreachable server ends with the same toast as a refused password.
        awaitToast("Falha na conexão com todos os servidores.");
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_user_login).getVisibility());
    }

    @Test
    public void eachProfileOfTheMacCheckIsReadOnceWithItsOwnOrTheRootDns() {
        // A profile without its own dns takes the root one. The second profile keeps its own dns,
        // with the trailing slash removed, as the asserts show.
        MacResponse r = MacCheckFlexibleParser.INSTANCE.parse("{\"dns\":\"http://a.example\",\"profiles\":["
                + "{\"username\":\"u1\",\"password\":\"p1\"},"
                + "{\"username\":\"u2\",\"password\":\"p2\",\"dns\":\"http://b.example/\"}]}");
        assertEquals(2, r.getLists().size());
        assertEquals("http://a.example", r.getLists().get(0).getDns());
        assertEquals("http://b.example", r.getLists().get(1).getDns());
    }

    @Test
    public void anEmptyPasswordIsRefusedBeforeAnyLogin() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.et_user, StandIns.user());
        // Only the user is typed; the password stays empty.
        login.findViewById(R.id.btn_login).performClick();
        ShadowLooper.idleMainLooper();

        // The progress view staying gone shows that no login was started.
        assertEquals(View.GONE, login.findViewById(R.id.login_progress).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_user_login).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void macModeShowsTheDeviceAndItsPanelCheckKeepsAnInactiveMacOnLogin() throws Exception {
        LoginActivity login = openMacMode();
        // The expected MAC comes from the same function, so this checks how the MAC is shown, not
        // the MAC itself.
        String mac = MainActivity.Companion.getMacAddress(login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_mac_login).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.layout_user_login).getVisibility());
        assertEquals(mac, ((TextView) login.findViewById(R.id.et_mac)).getText().toString());
        assertEquals("MAC: " + mac, ((TextView) login.findViewById(R.id.tv_login_mac_footer)).getText().toString());
        assertEquals("MAC", login.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
                .getString("LOGIN_MODE", ""));

        // the check runs after 5 s and every 10 s; the panel answers inactive
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        // Sixteen simulated seconds cover the checks at 5 s and 15 s. The real sleep lets their
        // network answers arrive, and the following idle runs what they posted.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void freeTrialAsksPhoneAndEmailThenTheCodeAndStaysPending() throws Exception {
        LoginActivity login = openMacMode();
        login.findViewById(R.id.btn_free_trial).performClick();
        View modal = login.findViewById(R.id.modal_free_trial);
        TextView message = login.findViewById(R.id.tv_free_trial_message);
        await(() -> modal.getVisibility() == View.VISIBLE);
        // The steps go phone, then email, then code. The expected texts come from the helper, so
        // the test follows its wording.
        assertEquals(FreeTrialOtpUiHelper.getPhoneStepMessage(), message.getText().toString());

        type(login, R.id.et_free_trial_input, "21988887777");
        login.findViewById(R.id.btn_free_trial_confirm).performClick();
        // The phone step moves on synchronously, with no await before the check.
        assertEquals(FreeTrialOtpUiHelper.getEmailStepMessage(), message.getText().toString());
        type(login, R.id.et_free_trial_input, "novo@exemplo.com.br");
        login.findViewById(R.id.btn_free_trial_confirm).performClick();

        // Waits for FreeTrialFlow's modal mode to reach 2, after which the message asks for the
        // code.
        await(() -> FreeTrialFlow.getModalMode() == 2);
        assertEquals("Digite o codigo de confirmacao enviado para o seu e-mail.", message.getText().toString());
        // A positive cached trial id shows that the request was stored on the device while the
        // code is awaited.
        assertTrue(FreeTrialPendingHelper.getCachedTrialId(login) > 0);

        String code = StandIns.sentCode("novo@exemplo.com.br");
        // The wrong code is whichever of two six-digit strings differs from the one sent, so it
        // never equals the real code.
        type(login, R.id.et_free_trial_input, code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.btn_free_trial_confirm).performClick();
        awaitToast("Codigo invalido.");

        type(login, R.id.et_free_trial_input, code);
        login.findViewById(R.id.btn_free_trial_confirm).performClick();
        // A correct code leaves the trial pending, and no activity starts.
        awaitToast("Pedido de teste recebido. Aguarde a liberacao.");
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void rechargeCodeIsCheckedLocallyForLengthAndRedeemedOnlyWhenPaid() throws Exception {
        LoginActivity login = openMacMode();
        login.findViewById(R.id.tab_mode_recharge_wrap).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_recharge_login).getVisibility());
        assertEquals("ATIVAR", ((TextView) login.findViewById(R.id.btn_login)).getText().toString());

        // Eleven digits with dashes are refused locally by length. The toast is shown at once, so
        // no await is needed.
        type(login, R.id.et_recharge_code, "4829-1357-016");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Informe o codigo de 12 digitos.", ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_recharge_code, "4829-1357-0164");
        login.findViewById(R.id.btn_login).performClick();
        // Twelve digits pass the length check and go to the server, which answers that the code is
        // not yet paid.
        awaitToast("Codigo ainda nao pago. Conclua o pagamento com o revendedor.");
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void deviceLimitListsTheAccountsDevicesAndUnlinkingOneContinuesTheLogin() throws Exception {
        LoginActivity login = openLogin();
        String dns = StandIns.xtreamUrl();
        // Runs the gate straight on a new thread, without the login button. The MAC used differs
        // from the first listed device's.
        new Thread(() -> LoginSubscriptionGateHelper.runBackground(login, dns, StandIns.user(), StandIns.pass(),
                "00:1A:79:00:00:99", 0)).start();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DeviceLimitActivity.class.getName(), next.getComponent().getClassName());

        DeviceLimitActivity limit = Robolectric.buildActivity(DeviceLimitActivity.class, next).setup().get();
        LinearLayout list = limit.findViewById(R.id.device_list);
        // The two rows are the account's linked devices. The first row's text starts with its
        // name, a newline and its MAC.
        assertEquals(2, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString()
                .startsWith("TV Box — Sala\n00:1A:79:00:00:01"));

        list.getChildAt(0).findViewById(R.id.btn_device_unlink).performClick();
        awaitToast("Aparelho desvinculado.");
        // Unlinking finishes the limit screen, and the login goes on from the original screen.
        assertTrue(limit.isFinishing());
        // the login goes on with the account whose device was freed, to the panel's verdict: expired
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent renewal = shadowOf(login).getNextStartedActivity();
        assertEquals(RenewalExpiredActivity.class.getName(), renewal.getComponent().getClassName());
        assertEquals(StandIns.user(), renewal.getStringExtra("user"));
    }

    @Test
    public void renewalListsThePlansAndAPixChargeStaysPending() throws Exception {
        // The renewal screen is started directly, with the extras that the login passes.
        Intent in = new Intent(app, RenewalExpiredActivity.class)
                .putExtra("dns", StandIns.xtreamUrl()).putExtra("user", StandIns.user())
                .putExtra("pass", StandIns.pass()).putExtra("mac", "00:1A:79:00:00:01");
        RenewalExpiredActivity renewal = Robolectric.buildActivity(RenewalExpiredActivity.class, in).setup().get();
        LinearLayout plans = renewal.findViewById(R.id.plansContainer);
        // Plans load asynchronously: three cards, for 30, 90 and 360 days in that order.
        await(() -> plans.getChildCount() == 3);
        assertEquals("Conta: " + StandIns.user(), ((TextView) renewal.findViewById(R.id.accountBadge)).getText().toString());
        String[] days = {"30", "90", "360"};
        for (int i = 0; i < 3; i++) {
            assertEquals(days[i], ((TextView) plans.getChildAt(i).findViewById(R.id.card_day_number)).getText().toString());
        }
        // The price uses a comma for decimals and a space after the currency sign.
        assertEquals("R$ 90,00", ((TextView) plans.getChildAt(1).findViewById(R.id.card_price)).getText().toString());
        assertEquals("MAIS VENDIDO", ((TextView) plans.getChildAt(1).findViewById(R.id.card_badge)).getText().toString());

        plans.getChildAt(1).performClick();
        View pix = renewal.findViewById(R.id.pixOverlay);
        await(() -> pix.getVisibility() == View.VISIBLE);
        // Only the prefix of the code in the copy field is checked.
        assertTrue(((TextView) renewal.findViewById(R.id.pixCopyField)).getText().toString().startsWith("000201"));
        // the payment is polled and never reported paid
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Ten simulated seconds let the payment poll run, and the real sleep and idle let its
        // answer land. The status then still reads waiting.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals("Aguardando pagamento PIX...", ((TextView) renewal.findViewById(R.id.pixStatus)).getText().toString());
        assertFalse(renewal.isFinishing());
    }

    @Test
    public void theRemotesDigitAndDeleteKeysTypeIntoTheTvKeyboard() throws Exception {
        LoginActivity login = openLogin();
        EditText user = login.findViewById(R.id.et_user);
        user.setText("");
        TvLoginKeyboardHelper.show(login, user);
        ShadowLooper.idleMainLooper();   // a key button takes the focus
        Dialog keyboard = ShadowDialog.getLatestDialog();
        // The keys 4, 2, delete, 7 give 4, 42, 4 and then 47.
        for (int key : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_7}) {
            keyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals("47", user.getText().toString());
    }
}
