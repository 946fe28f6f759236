/*
 * Holds the schema version number used when opening the EPG database.
 */
package com.cyvevo.app.data.db;

public final class UniTvEpgDatabaseKt {
    public static final int UNITV_EPG_SCHEMA_VERSION = 1;
}
