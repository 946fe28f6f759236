/*
 * Orders EpgProgram values by ascending start time in milliseconds, for EpgParser.parse to sort
 * its output.
 */
package com.cyvevo.app.data;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class EpgParser$parse$$inlined$sortedBy$1<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.compareValues(((EpgProgram) t).getStartMillis(), ((EpgProgram) t2).getStartMillis());
    }
}
