/*
 * At process start, fills the static build-info fields (package name, signing signature, version
 * code) from the package manager, then installs the crash reporter, flushes pending reports on a
 * newly created coroutine scope, fires a report if one was requested, and runs the one-time legacy
 * data wipe. A failure while collecting build info is caught and discarded, so startup continues
 * with whatever fields were set before it.
 */
package com.cyvevo.app;

import host.ApplicationHost;

import concurrency.Scopes;

import runtime.Results;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import buildinfo.AppSignatureReader;
import buildinfo.AppBuildInfo;

import kotlin.Result;

import com.cyvevo.app.data.CrashReporter;
import com.cyvevo.app.data.LegacyDataWipe;

public final class UniTvApplication extends Application implements ApplicationHost {

    @Override
    public final void onCreate() {
        super.onCreate();
        try {
            Context context = getApplicationContext();
            String packageName = context.getPackageName();
            // A null package name is stored as an empty string, so readers of
            // AppBuildInfo.packageName never see null.
            AppBuildInfo.packageName = packageName == null ? "" : packageName;
            AppBuildInfo.signature = AppSignatureReader.read(context);
            Object versionCode;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // From API 28 the 64-bit long version code is available; older releases only
                // expose the int field, which is widened to long here.
                versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode;
            } catch (Throwable th) {
                versionCode = Results.failure(th);
            }
            Long fallback = 0L;
            // If the lookup threw, versionCode holds a failure marker and 0 is stored instead,
            // e.g. a missing package gives versionCode 0.
            AppBuildInfo.versionCode = ((Number) (versionCode instanceof Result.Failure ? fallback : versionCode)).longValue();
        } catch (Throwable th) {
            Results.failure(th);
        }
        // These calls sit outside the try, so they run even when collecting build info throws.
        CrashReporter.INSTANCE.install(this);
        CrashReporter.INSTANCE.flushPending(Scopes.create(Scopes.defaultContext()));
        CrashReporter.INSTANCE.triggerIfRequested(this);
        LegacyDataWipe.INSTANCE.runOnce(this);
    }
}
