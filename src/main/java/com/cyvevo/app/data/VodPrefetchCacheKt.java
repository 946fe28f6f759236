/*
 * Holds a shared BrowsePosters instance whose four lists are all empty.
 */
package com.cyvevo.app.data;

import kotlin.collections.CollectionsKt;

public final class VodPrefetchCacheKt {
    static final BrowsePosters EMPTY_BROWSE_POSTERS = new BrowsePosters(CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList(), CollectionsKt.emptyList());
}
