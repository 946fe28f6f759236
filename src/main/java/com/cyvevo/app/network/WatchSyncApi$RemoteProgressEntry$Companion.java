/*
 * Returns the shared RemoteProgressEntrySerializer singleton as the kotlinx.serialization
 * serializer for a remote progress entry.
 */
package com.cyvevo.app.network;

import remote.RemoteProgressEntrySerializer;

import kotlinx.serialization.KSerializer;

public final class WatchSyncApi$RemoteProgressEntry$Companion {
    public final KSerializer serializer() {
        return RemoteProgressEntrySerializer.INSTANCE;
    }
}
