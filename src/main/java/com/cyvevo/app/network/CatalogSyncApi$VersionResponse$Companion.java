/*
 * Returns the shared CatalogVersionResponseSerializer singleton as the kotlinx.serialization
 * serializer for the catalog version response.
 */
package com.cyvevo.app.network;

import remote.CatalogVersionResponseSerializer;

import kotlinx.serialization.KSerializer;

public final class CatalogSyncApi$VersionResponse$Companion {
    public final KSerializer serializer() {
        return CatalogVersionResponseSerializer.INSTANCE;
    }
}
