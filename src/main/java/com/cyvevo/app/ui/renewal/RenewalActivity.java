/*
 * Screen that reads username, password and dns from its launching intent, with empty strings for
 * missing extras. It starts RenewalViewModel with them, attaches a CredentialsCallback built from
 * the same values, and passes RenewalContent to e_2.a.
 */
package com.cyvevo.app.ui.renewal;

import display.ScreenMode;

import androidx.lifecycle.ViewModelLazy;

import android.content.Context;
import android.os.Bundle;

import c.k_2;
import c.l_2;

import callbacks.CredentialsCallback;

import d.e_2;

import screens.RenewalContent;
import screens.RenewalViewModel;

import kotlin.jvm.internal.Reflection;

import P.b_2;

public final class RenewalActivity extends l_2 {
    public final ViewModelLazy viewModel;

    public RenewalActivity() {
        k_2 factoryProducer = new k_2(this, 13);
        // ViewModelLazy takes the class, a store producer, a factory producer and an extras
        // producer, in that order. The model is created on the first getValue call.
        this.viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(RenewalViewModel.class), new k_2(this, 14), factoryProducer, new k_2(this, 15));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ScreenMode.apply(this);
        String username = getIntent().getStringExtra("username");
        if (username == null) {
            username = "";
        }
        String password = getIntent().getStringExtra("password");
        if (password == null) {
            password = "";
        }
        String dns = getIntent().getStringExtra("dns");
        if (dns == null) {
            dns = "";
        }
        RenewalViewModel model = (RenewalViewModel) this.viewModel.getValue();
        Context applicationContext = getApplicationContext();
        // The application context is passed rather than the activity.
        model.start(applicationContext, username, password, dns);
        // ViewModelLazy caches its value, so this is the same instance that start was called on.
        RenewalViewModel sameModel = (RenewalViewModel) this.viewModel.getValue();
        CredentialsCallback callback = new CredentialsCallback(this, username, password, dns, 1);
        RenewalContent content = new RenewalContent(this, 1, username);
        // The callback is assigned only after start has already been called.
        sameModel.callback = callback;

        e_2.a(this, new b_2(1045531559, content, true));
    }

    @Override
    public void onResume() {
        super.onResume();
        // ScreenMode is applied again on every resume, not only at creation.
        ScreenMode.apply(this);
    }
}
