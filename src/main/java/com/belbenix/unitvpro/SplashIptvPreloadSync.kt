/*
 * Runs the repository's sequential full preload and passes each done/total progress update to
 * SplashPostPreload on the UI thread.
 */
package com.belbenix.unitvpro

import android.app.Activity

suspend fun Activity.splashIptvPreloadSync(dns: String, user: String, pass: String) {
    val app = UnitVApp.instance
    val repo = app.repository
    repo.preloadAllDataSequentially(dns, user, pass) { done, total ->
        runOnUiThread {
            SplashPostPreload.onSyncProgress(this, done, total)
        }
    }
}
