/*
 * Returns the shared ProgressPullResultSerializer singleton as the kotlinx.serialization
 * serializer for the progress pull result.
 */
package com.cyvevo.app.network;

import remote.ProgressPullResultSerializer;

import kotlinx.serialization.KSerializer;

public final class WatchSyncApi$ProgressPullResult$Companion {
    public final KSerializer serializer() {
        return ProgressPullResultSerializer.INSTANCE;
    }
}
