/*
 * Kotlin callback that receives a short EPG response and applies it to the OSD on the UI thread.
 * It keeps the EPG id it was created for and drops the response when the channel playing at
 * delivery time resolves to another id, so a late answer for an earlier channel does not overwrite
 * the current one.
 */
package com.belbenix.unitvpro;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class OsdEpgCallback implements Function1<ShortEpgResponse, Unit> {
    private final TvPlayerActivity activity;
    private final int expectedEpgId;

    OsdEpgCallback(@NonNull TvPlayerActivity a, int expectedEpgId) {
        this.activity = a;
        this.expectedEpgId = expectedEpgId;
    }

    @Override
    public Unit invoke(final ShortEpgResponse resp) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LiveStream cur = activity.getCurrentLiveStream();
                if (cur == null) return;
                // ignora respostas de um canal que já não está tocando
                if (cur.resolveEpgStreamId() != expectedEpgId) return;
                TvPlayerOsdController.applyEpg(activity, resp, expectedEpgId);
            }
        });
        return Unit.INSTANCE;
    }
}
