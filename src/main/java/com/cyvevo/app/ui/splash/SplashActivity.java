/*
 * Launch screen that first checks the installed app's own signing certificates against an expected
 * SHA-256 value and closes the task if none matches. On success it shows the composed splash
 * screen and then starts the splash view model with the application context.
 */
package com.cyvevo.app.ui.splash;

import core.AppSignatureReader;

import kotlin.jvm.internal.Reflection;

import viewmodel.ViewModelLazy;

import systemui.EdgeToEdge;

import format.ByteFormatter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Bundle;

import activity.ActivityLambda;
import androidx.activity.ComponentActivity;

import activitycompose.ComponentActivityKt;

import splash.SplashScreen;
import splash.SplashViewModel;

import java.security.MessageDigest;

import delegates.Lazy;

import collections.ArraysKt;

import composeruntime.ComposableLambda;

public final class SplashActivity extends ComponentActivity {

    public final ViewModelLazy viewModelLazy;
    public static final int $stable = 0;

    public SplashActivity() {
        super();
        ActivityLambda factory = new ActivityLambda(this, 16);
        this.viewModelLazy = new ViewModelLazy(Reflection.getOrCreateKotlinClass(SplashViewModel.class), new ActivityLambda(this, 17), factory, new ActivityLambda(this, 18));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // Held as a lazy value and read only when there are signatures to compare.
        Lazy expected = AppSignatureReader.expectedSignature;

        Context appCtx = this.getApplicationContext();

        // The app only starts when one of its signing certificates has the expected SHA-256 digest
        boolean passed = false;
        try {
            PackageManager packageManager = appCtx.getPackageManager();
            String packageName = appCtx.getPackageName();
            Signature[] rawSignatures = null;
            boolean hasSigInfo = true;
            // API 28 and later read SigningInfo: with several signers the current APK signers are
            // checked, otherwise the whole certificate history, so a rotated-in key or any earlier
            // one in that history can match.
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                // A null SigningInfo skips the comparison and leaves the check failed.
                hasSigInfo = signingInfo != null;
                if (hasSigInfo) {
                    rawSignatures = signingInfo.hasMultipleSigners()
                            ? signingInfo.getApkContentsSigners()
                            : signingInfo.getSigningCertificateHistory();
                }
            } else {
                rawSignatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            if (hasSigInfo) {
                // A missing array is treated as empty, which matches nothing and fails the check.
                if (rawSignatures == null) {
                    rawSignatures = new Signature[0];
                }
                // One digest instance serves every signature because digest() resets it after each
                // call.
                MessageDigest loop = MessageDigest.getInstance("SHA-256");
                String exp = (String) expected.getValue();
                for (Signature sig : rawSignatures) {
                    byte[] mfd = loop.digest(sig.toByteArray());
                    // Each hash is rendered through the byte formatter and compared with the
                    // expected text, and the first match ends the loop.
                    String prefix = ArraysKt.joinToString(mfd, new ByteFormatter(1));
                    if (prefix.equals(exp)) {
                        passed = true;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // A failing lookup counts as a failed check
            passed = false;
        }
        if (!passed) {
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity; returning keeps the UI and view model from starting.
            finishAffinity();
            return;
        }

        SplashScreen content = new SplashScreen(this, 1);
        ComponentActivityKt.setContent(this, new ComposableLambda(1206480350, content, true));

        // The view model starts after the content is set, and it gets the application context
        // rather than the activity.
        SplashViewModel splashViewModel = (SplashViewModel) this.viewModelLazy.getValue();
        Context appCtx2 = this.getApplicationContext();
        splashViewModel.start(appCtx2);
    }

    @Override
    public final void onResume() {
        super.onResume();
        EdgeToEdge.enable(this);
    }
}
