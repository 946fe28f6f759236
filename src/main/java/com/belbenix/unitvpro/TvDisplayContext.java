/*
 * Static pass-through that wraps a Context with FixedTvDisplay.wrapDisplayContext and returns
 * whatever that call produces.
 */
package com.belbenix.unitvpro;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Facade for {@link FixedTvDisplay#wrapDisplayContext}.
 */
public final class TvDisplayContext {

    private TvDisplayContext() {
    }

    @NonNull
    public static Context wrap(@NonNull Context context) {
        return FixedTvDisplay.wrapDisplayContext(context);
    }
}
