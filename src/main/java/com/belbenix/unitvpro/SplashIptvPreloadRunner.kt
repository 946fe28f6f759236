/*
 * Starts splash-time data loading for an activity that is not finishing. It first tries
 * LoginActivity's own preloadEverything method through reflection. Only if that call is not made,
 * or throws, does it fall back to SplashLiveFirstSyncHelper.start with the same credentials.
 */
package com.belbenix.unitvpro

import android.app.Activity

object SplashIptvPreloadRunner {
    @JvmStatic
    fun start(activity: Activity?, dns: String?, user: String?, pass: String?) {
        if (activity == null || activity.isFinishing) return
        if (tryPreloadEverything(activity, dns, user, pass)) return
        SplashLiveFirstSyncHelper.start(activity, dns, user, pass)
    }

    @JvmStatic
    internal fun tryPreloadEverything(activity: Activity, dns: String?, user: String?, pass: String?): Boolean =
        runCatching {
            if (activity !is LoginActivity) return@runCatching false
            val m = activity.javaClass.getDeclaredMethod(
                "preloadEverything",
                String::class.java,
                String::class.java,
                String::class.java
            )
            m.isAccessible = true
            m.invoke(activity, dns, user, pass)
            true
        }.getOrDefault(false)
}
