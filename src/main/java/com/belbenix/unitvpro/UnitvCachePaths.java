package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Pasta do cache local UniTV e chave da conta ativa.
 */
public final class UnitvCachePaths {

    public static final String PREFS = "XTREAM_PREFS";
    public static final String CACHE_DIR = "unitv_cache";

    private UnitvCachePaths() {}

    /**
     * Points under the app's internal files dir; the folder is not created here.
     */
    public static File cacheDir(Context ctx) {
        return new File(ctx.getFilesDir(), CACHE_DIR);
    }

    /** Chave da conta a partir de DNS, user e senha salvos nas preferências. */
    public static String accountKey(Context ctx) {
        // A null context gives "", meaning no account.
        if (ctx == null) return "";
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return accountKey(
                prefs.getString("DNS", ""),
                prefs.getString("USER", ""),
                prefs.getString("PASS", ""));
    }

    /**
     * Fields are trimmed, null counts as "", and they are joined with "|": " host ", "u", "p"
     * gives "host|u|p". With nothing saved the key is "||", not "".
     */
    public static String accountKey(String dns, String user, String pass) {
        return safe(dns) + "|" + safe(user) + "|" + safe(pass);
    }

    public static String safe(String s) {
        return s == null ? "" : s.trim();
    }
}
