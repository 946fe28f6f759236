package com.cyvevo.app.data;

import helpers.Helpers;

import kotlin.collections.IntIterator;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

// Singleton em processo: a Casa calcula na 1ª abertura e reusa nas voltas seguintes.
// O timestamp invalida por idade (TTL_MS), e o PlaybackProgressStore.version por
// versão de posição.
public final class HubRowsCache {
  private HubRowsCache() {}

  public static final HubRowsCache INSTANCE = new HubRowsCache();
  private static final long TTL_MS = 30L * 60_000L;

  // Referência volátil, compartilhada entre threads.
  private static volatile HubRows rows = null;

  public HubRows getRows() { return rows; }

  public void setRows(HubRows value) { rows = value; }

  // Válida se dentro do TTL e com a mesma versão de posição.
  public HubRows fresh() {
    // Read the volatile field once so every check and the return apply to the same instance, even
    // if another thread swaps it meanwhile.
    HubRows r = rows;
    if (r == null) return null;
    // Any progress change since the rows were built makes them stale, whatever their age.
    if (r.getProgressVersion() != PlaybackProgressStore.INSTANCE.getVersion().get()) return null;
    // TTL_MS is 30 × 60,000 = 1,800,000 ms. Rows exactly 30 minutes old already count as expired.
    if (System.currentTimeMillis() - r.getBuiltAtMs() >= TTL_MS) return null;
    return r;
  }

  public void invalidate() { rows = null; }

  // Cache persistente das 2 linhas de tendências (séries e filmes), num único prefs.
  private static final String PREFS = "hub_trending_v1";

  public Pair<List<HubCard>, List<HubCard>> loadTrending(Context context) {
    try {
      SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String raw = prefs.getString("v", null);
      // A missing value, malformed JSON or any other failure yields null, never a partial pair.
      if (raw == null) return null;
      JSONObject root = new JSONObject(raw);
      return new Pair<>(loadCards(root, "series"), loadCards(root, "movies"));
    } catch (Throwable e) { return null; }
  }

  /**
   * On failure the error goes to Helpers.failure and nothing is written. apply() writes to disk
   * asynchronously.
   */
  public void saveTrending(Context context, List<HubCard> series, List<HubCard> movies) {
    try {
      List<JSONObject> seriesJson = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(series, 10));
      for (HubCard c : series) seriesJson.add(toJson(c));
      JSONObject root = new JSONObject().put("series", new JSONArray(seriesJson));
      List<JSONObject> moviesJson = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(movies, 10));
      for (HubCard c : movies) moviesJson.add(toJson(c));
      root = root.put("movies", new JSONArray(moviesJson));
      context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit().putString("v", root.toString()).apply();
    } catch (Throwable e) { Helpers.failure(e); }
  }

  /**
   * A missing key gives an empty list. Array entries that are not objects are skipped.
   */
  private List<HubCard> loadCards(JSONObject root, String key) {
    JSONArray arr = root.optJSONArray(key);
    if (arr == null) return (List) EmptyList.INSTANCE;
    List<HubCard> out = new ArrayList<>();
    Iterator iterator = RangesKt.until(0, arr.length()).iterator();
    while (iterator.hasNext()) {
      JSONObject o = arr.optJSONObject(((IntIterator) iterator).nextInt());
      HubCard c = (o != null) ? toCard(o) : null;
      if (c != null) out.add(c);
    }
    return out;
  }

  // Campos curtos e tolerantes a faltantes (optString/optInt/optDouble).
  private HubCard toCard(JSONObject o) {
    return new HubCard(
        o.optBoolean("s"),
        o.optInt("id"),
        o.optString("t"),
        o.optString("i"),
        0f,
        null,
        (float) o.optDouble("r", 0.0),
        o.optString("y"),
        o.optInt("n"),
        // Máscara 48: os dois parâmetros acima (0f e null) usam o valor padrão.
        48,
        null);
  }

  /**
   * Keys must match toCard. The two fields toCard fills with defaults are not stored, so they
   * don't survive a round trip.
   */
  private JSONObject toJson(HubCard c) throws JSONException {
    return new JSONObject()
        .put("s", c.isSeries())
        .put("id", c.getId())
        .put("t", c.getTitle())
        .put("i", c.getImageUrl())
        .put("r", (double) c.getRating())
        .put("y", c.getYear())
        .put("n", c.getSeasons());
  }
}
