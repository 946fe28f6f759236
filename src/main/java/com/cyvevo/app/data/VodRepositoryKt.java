/*
 * Holds a shared empty JsonArray constant for backdrop values.
 */
package com.cyvevo.app.data;

import kotlin.collections.CollectionsKt;

import kotlinx.serialization.json.JsonArray;

public final class VodRepositoryKt {
    static final JsonArray EMPTY_BACKDROP = new JsonArray(CollectionsKt.emptyList());
}
