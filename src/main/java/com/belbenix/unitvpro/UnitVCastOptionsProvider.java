/*
 * Supplies the options for the Google Cast framework: a receiver application id and the media
 * notification settings.
 */
package com.belbenix.unitvpro;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

/** Provider do Google Cast. */
public final class UnitVCastOptionsProvider implements OptionsProvider {

    private static final String DEFAULT_RECEIVER = "CC1AD845";

    @Override
    public CastOptions getCastOptions(Context context) {
        // Tapping the Cast media notification opens DlnaSendActivity.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(DlnaSendActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .build();
        return new CastOptions.Builder()
                .setReceiverApplicationId(DEFAULT_RECEIVER)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers are supplied beyond the default Cast session.
        return null;
    }
}
