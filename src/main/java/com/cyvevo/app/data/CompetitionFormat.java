package com.cyvevo.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Presentation shape of a competition, picked per slug by CompetitionFormats; it decides which
 * standings zones are drawn.
 */
public enum CompetitionFormat {
    /** Plain league table. */
    LEAGUE,
    /** League phase, as in the Champions League and the Europa League. */
    LEAGUE_PHASE,
    /** Group stage. */
    GROUP,
    /** Knockout-only competition. */
    KNOCKOUT;

    /**
     * Built once from values(), so entries follow declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
