/*
 * Login screen host: on creation it gives the application context to a lazily created view model,
 * optionally starts an automatic login from intent extras, always starts the view model's initial
 * job, then applies an optional notice and an optional trial-extension request before showing the
 * composed login screen. The view model outlives recreation, so the intent-driven steps either are
 * guarded or only update its flows.
 */
package com.cyvevo.app.ui.login;

import kotlin.jvm.internal.Reflection;

import viewmodel.ViewModelLazy;

import kotlin.text.StringsKt;

import flow.MutableStateFlow;

import systemui.EdgeToEdge;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelKt;

import activity.ActivityLambda;
import androidx.activity.ComponentActivity;

import activitycompose.ComponentActivityKt;

import screens.LoginScreen;

import loginmodel.AutoLoginJob;
import loginmodel.ExtendTrialRequest;
import loginmodel.Idle;
import loginmodel.InitJob;
import loginmodel.LoginState;
import loginmodel.LoginViewModel;
import loginmodel.TrialOptions;

import coroutines.BuildersKt;

import composeruntime.ComposableLambda;

public final class LoginActivity extends ComponentActivity {

    public static final int $stable = 0;
    /**
     * Resolves the view model on first access through the three activity-bound providers, and
     * getViewModel returns that same instance for the rest of the activity's lifetime.
     */
    public final ViewModelLazy viewModelLazy;

    public LoginActivity() {
        ActivityLambda factory = new ActivityLambda(this, 10);
        this.viewModelLazy = new ViewModelLazy(Reflection.getOrCreateKotlinClass(LoginViewModel.class), new ActivityLambda(this, 11), factory, new ActivityLambda(this, 12));
    }

    public final LoginViewModel getViewModel() {
        return (LoginViewModel) this.viewModelLazy.getValue();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        LoginViewModel vm = this.getViewModel();
        Context appContext = this.getApplicationContext();
        String autoUser = this.getIntent().getStringExtra("auto_username");
        String autoPass = this.getIntent().getStringExtra("auto_password");
        String autoDns  = this.getIntent().getStringExtra("auto_dns");
        // Set before any job is launched so the coroutines below can use the context.
        vm.appContext = appContext.getApplicationContext();
        // Auto-login runs only on a fresh start with a non-blank username and server, and the
        // password may be null. After a rotation the saved bundle is non-null, so the login is not
        // repeated.
        if (savedInstanceState == null && autoUser != null && !StringsKt.isBlank(autoUser) && autoDns != null && !StringsKt.isBlank(autoDns)) {
            Idle idleEvent = Idle.INSTANCE;
            vm.eventFlow.updateState(null, idleEvent);
            BuildersKt.launch(ViewModelKt.getViewModelScope(vm), null, null, new AutoLoginJob(vm,
                autoUser,
                autoPass,
                autoDns,
                null), 3);
        }
        // Runs on every creation, after any auto-login job has been queued.
        BuildersKt.launch(ViewModelKt.getViewModelScope(vm), null, null, new InitJob(vm, null), 3);

        String loginNotice = this.getIntent().getStringExtra("login_notice");
        if (loginNotice != null) {
            // A blank notice is dropped, so an extra of "  " leaves the state untouched.
            String it = StringsKt.isBlank(loginNotice) ? null : loginNotice;
            if (it != null) {
                MutableStateFlow flow = this.getViewModel().state;
                Object value = flow.getValue();
                flow.updateState(null, LoginState.copy((LoginState) value, null, null, null, null, false, it, 31));
            }
        }

        boolean startExtendTrial = this.getIntent().getBooleanExtra("start_extend_trial", false);
        if (startExtendTrial) {
            LoginViewModel vm2 = this.getViewModel();
            ExtendTrialRequest event = new ExtendTrialRequest(new TrialOptions(true, 31));
            vm2.eventFlow.updateState(null, event);
        }

        LoginScreen content = new LoginScreen(1, this);
        ComponentActivityKt.setContent(this, new ComposableLambda(274043384, content, true));
    }

    @Override
    public final void onResume() {
        super.onResume();
        EdgeToEdge.enable(this);
    }
}
