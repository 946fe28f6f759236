/*
 * On sign-out, deletes the active account's local cache: its EPG rows in the SQLite store, every
 * cached channel logo, and the XMLTV file with its temporary copy.
 */
package com.belbenix.unitvpro;

import android.content.Context;

import java.io.File;

/**
 * Limpa o cache local da conta ao encerrar a sessão (EPG, logos e XMLTV).
 */
public final class UnitvLocalCacheClear {

    private UnitvLocalCacheClear() {}

    public static void onSessionCleared(Context ctx) {
        if (ctx == null) return;
        ctx = ctx.getApplicationContext();
        // The account key is built from the saved preferences, so this must run before those
        // credentials are erased.
        String key = UnitvCachePaths.accountKey(ctx);
        EpgSqliteStore store = EpgSqliteStore.get(ctx);
        // A null store skips only the EPG step. Logos and files are still removed.
        if (store != null && !key.isEmpty()) {
            store.clearForAccount(key);
        }
        ChannelLogoDiskCache.clearAll(ctx);
        deleteIfExists(new File(UnitvCachePaths.cacheDir(ctx), "xmltv.xml"));
        deleteIfExists(new File(UnitvCachePaths.cacheDir(ctx), "xmltv.xml.tmp"));
    }

    private static void deleteIfExists(File f) {
        // A failed delete is ignored, so a leftover file raises no error.
        if (f != null && f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }
}
