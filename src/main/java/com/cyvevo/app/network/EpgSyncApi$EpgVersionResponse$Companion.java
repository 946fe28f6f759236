/*
 * Returns the shared EpgVersionResponseSerializer singleton as the kotlinx.serialization
 * serializer for the EPG version response.
 */
package com.cyvevo.app.network;

import remote.EpgVersionResponseSerializer;

import kotlinx.serialization.KSerializer;

public final class EpgSyncApi$EpgVersionResponse$Companion {
    public final KSerializer serializer() {
        return EpgVersionResponseSerializer.INSTANCE;
    }
}
