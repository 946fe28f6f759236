package com.cyvevo.app.data.db;

/** Room schema version. */
public final class UniTvDatabaseKt {
  /**
   * This must go up whenever any entity's columns change. Never lower it.
   */
  public static final int UNITV_DB_SCHEMA_VERSION = 4;
}
