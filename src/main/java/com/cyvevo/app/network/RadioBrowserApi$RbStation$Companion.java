/*
 * Returns the shared RbStationSerializer singleton as the kotlinx.serialization serializer for
 * RbStation entries.
 */
package com.cyvevo.app.network;

import remote.RbStationSerializer;

import kotlinx.serialization.KSerializer;

public final class RadioBrowserApi$RbStation$Companion {
    public final KSerializer serializer() {
        return RbStationSerializer.INSTANCE;
    }
}
