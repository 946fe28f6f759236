/*
 * Returns the shared FavoritesPullResultSerializer singleton as the kotlinx.serialization
 * serializer for the favorites pull result.
 */
package com.cyvevo.app.network;

import remote.FavoritesPullResultSerializer;

import kotlinx.serialization.KSerializer;

public final class WatchSyncApi$FavoritesPullResult$Companion {
    public final KSerializer serializer() {
        return FavoritesPullResultSerializer.INSTANCE;
    }
}
