package com.cyvevo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import kotlin.ResultKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

// Apaga, uma única vez, prefs, bancos, caches e arquivos residuais de instalações
// anteriores. O próprio prefs de controle deste wipe é preservado.
public final class LegacyDataWipe {
  private LegacyDataWipe() {}

  public static final LegacyDataWipe INSTANCE = new LegacyDataWipe();
  private static final String FLAG_PREFS = "unitv_wipe_flags";
  private static final String KEY_DONE = "legacy_wiped_v1";

  public void runOnce(Context context) {
    SharedPreferences flags = context.getSharedPreferences("unitv_wipe_flags", Context.MODE_PRIVATE);
    // The flag is set only after wipe returns, using commit() so it is on disk before runOnce
    // ends. If the process dies mid-wipe, the next call wipes again.
    if (flags.getBoolean("legacy_wiped_v1", false)) return;
    wipe(context);
    flags.edit().putBoolean("legacy_wiped_v1", true).commit();
  }

  private void wipe(Context ctx) {
    // 1) shared_prefs/: apaga todo arquivo de prefs exceto o deste próprio wipe;
    //    limpa cada um em memória e depois remove o arquivo do disco.
    File dataDir = new File(ctx.getApplicationInfo().dataDir);
    // Each step has its own try, so one failure doesn't stop the later steps.
    try {
      File[] files = new File(dataDir, "shared_prefs").listFiles();
      if (files != null) {
        for (File f : files) {
          // Skips any file whose name contains the flag prefs name, so the done flag survives.
          if (StringsKt.contains(f.getName(), LegacyDataWipe.FLAG_PREFS, false)) continue;
          String name = StringsKt.removeSuffix(f.getName(), ".xml");
          // Clearing through the API first keeps a cached in-process instance from still holding
          // the old values.
          try { ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit(); } catch (Throwable ex) { ResultKt.createFailure(ex); }
          try { f.delete(); } catch (Throwable ex) { ResultKt.createFailure(ex); }
        }
      }
    } catch (Throwable ex) { ResultKt.createFailure(ex); }
    // 2) Bancos SQLite.
    try { for (String db : ctx.databaseList()) ctx.deleteDatabase(db); } catch (Throwable ex) { ResultKt.createFailure(ex); }
    // 3) Caches interno e externo.
    try { File cd = ctx.getCacheDir(); if (cd != null) FilesKt.deleteRecursively(cd); } catch (Throwable ex) { ResultKt.createFailure(ex); }
    try { File ecd = ctx.getExternalCacheDir(); if (ecd != null) FilesKt.deleteRecursively(ecd); } catch (Throwable ex) { ResultKt.createFailure(ex); }
    // 4) Tudo em filesDir, inclusive subpastas inteiras.
    try {
      File fd = ctx.getFilesDir();
      if (fd != null) {
        File[] items = fd.listFiles();
        // filesDir itself is kept. Only its contents are removed.
        if (items != null) for (File item : items) FilesKt.deleteRecursively(item);
      }
    } catch (Throwable ex) { ResultKt.createFailure(ex); }
  }
}
