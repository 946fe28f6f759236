/*
 * Decides from configuration and system features whether the device gets the touch phone home
 * screen or the TV-style MainActivity, and keeps focused rows visible in scroll views.
 */
package com.belbenix.unitvpro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import android.widget.ScrollView

object DeviceModeHelper {
    fun isPhoneLike(context: Context): Boolean {
        val configuration = context.resources.configuration
        val uiModeType = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val isTv = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val isTouchDevice = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        val isLeanback = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val smallestWidthDp = configuration.smallestScreenWidthDp

        // Phone-like only when no disqualifier holds: TV mode, leanback, no touchscreen, or a
        // smallest width of 900dp or more; an undefined width does not count. A 600dp touch tablet
        // therefore counts as phone-like.
        return !(isTv || isLeanback || !isTouchDevice || (smallestWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED && smallestWidthDp >= 900))
    }

    fun openAdaptiveHome(activity: Activity) {
        val target = if (isPhoneLike(activity)) {
            PhoneHomeActivity::class.java
        } else {
            MainActivity::class.java
        }
        activity.startActivity(Intent(activity, target))
    }

    /** Rola o ScrollView para que o filho focado fique visivel. */
    fun ensureFocusedChildVisible(scrollView: ScrollView, child: View) {
        scrollView.post {
            // 16px margin. Example: top 100 with scrollY 200 scrolls to 84; bottom 900 with height
            // 600 and scrollY 0 scrolls to 316.
            val top = child.top - 16
            val bottom = child.bottom + 16
            if (top < scrollView.scrollY) {
                scrollView.smoothScrollTo(0, top.coerceAtLeast(0))
            } else if (bottom > scrollView.scrollY + scrollView.height) {
                scrollView.smoothScrollTo(0, bottom - scrollView.height)
            }
        }
    }
}
