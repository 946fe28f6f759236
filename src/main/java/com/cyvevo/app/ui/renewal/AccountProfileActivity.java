/*
 * Account profile screen host that passes the credentials and server from its intent to a view
 * model once, starts that model's loading and refresh jobs, then binds an action callback and the
 * composed profile screen to the current activity. Missing extras become empty strings, and the
 * expired flag is passed only to the screen.
 */
package com.cyvevo.app.ui.renewal;

import kotlin.jvm.internal.Reflection;

import viewmodel.ViewModelLazy;

import coroutines.BuildersKt;

import kotlinx.coroutines.flow.MutableStateFlow;

import systemui.EdgeToEdge;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelKt;

import activity.ActivityLambda;
import androidx.activity.ComponentActivity;

import activitycompose.ComponentActivityKt;

import screens.ProfileAction;

import accountprofile.AccountProfileScreen;
import accountprofile.AccountProfileState;
import accountprofile.AccountProfileViewModel;
import accountprofile.LoadAccountJob;
import accountprofile.RefreshJob;

import composeruntime.ComposableLambda;

public final class AccountProfileActivity extends ComponentActivity {

    public final ViewModelLazy viewModelLazy;
    public static final int $stable = 0;

    public AccountProfileActivity() {
        super();
        ActivityLambda factory = new ActivityLambda(this, 13);
        // Lazy view model provider; the instance survives configuration changes, and the one-time
        // setup below relies on that.
        this.viewModelLazy = new ViewModelLazy(Reflection.getOrCreateKotlinClass(AccountProfileViewModel.class), new ActivityLambda(this, 14), factory, new ActivityLambda(this, 15));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        String username = this.getIntent().getStringExtra("username");
        if (username == null) {
            username = "";
        }
        String pass = this.getIntent().getStringExtra("password");
        if (pass == null) {
            pass = "";
        }
        String dns = this.getIntent().getStringExtra("dns");
        if (dns == null) {
            dns = "";
        }
        String finalDns = dns;
        boolean isExpired = this.getIntent().getBooleanExtra("expired", false);

        AccountProfileViewModel vm = (AccountProfileViewModel) this.viewModelLazy.getValue();
        Context appCtx = this.getApplicationContext();

        // The view model is set up only once; later calls keep its state
        int count = vm.appContext != null ? 1 : 0;
        // A non-null context means an earlier creation already set up this model, so on recreation
        // the credentials are not overwritten and the jobs are not started twice.
        if (count == 0) {
            vm.appContext = appCtx.getApplicationContext();
            vm.username = username;
            vm.password = pass;
            vm.dns = dns;
            MutableStateFlow flow;
            Object value;
            // Retries the compare-and-set until no concurrent update lands between the read and
            // the write, so the copy with its first field set to true replaces exactly the state
            // it was built from.
            do {
                flow = vm.stateFlow;
                value = flow.getValue();
            } while (!flow.compareAndSet(value, AccountProfileState.copy((AccountProfileState) value, true, null, null, false, null, null, null, null, null, null, null, 0, null, 0, false, null, null, false, null, null, 0, 0, null, null, 0, null, false, null, null, false, 2147483644)));
            // Both jobs start only after the fields above are assigned, so they see the
            // credentials.
            BuildersKt.launch(ViewModelKt.getViewModelScope(vm), null, null, new LoadAccountJob(vm, null), 3);
            BuildersKt.launch(ViewModelKt.getViewModelScope(vm), null, null, new RefreshJob(vm, null), 3);
        }

        AccountProfileViewModel uVar = (AccountProfileViewModel) this.viewModelLazy.getValue();
        // Rebound on every creation so the callback and screen hold this activity rather than one
        // destroyed by recreation.
        ProfileAction profileAction = new ProfileAction(this, username, pass, dns, 1);
        uVar.onAction = profileAction;
        AccountProfileScreen content = new AccountProfileScreen(this, username, isExpired, pass, finalDns, 1);
        ComponentActivityKt.setContent(this, new ComposableLambda(-1420037833, content, true));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Edge-to-edge is applied again each time the activity returns to the foreground.
        EdgeToEdge.enable(this);
    }
}
