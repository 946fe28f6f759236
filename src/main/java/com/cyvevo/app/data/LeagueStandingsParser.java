/*
 * Turns JSON response bodies into League lists and StandingsResult values by walking the
 * kotlinx.serialization element tree, so a missing or wrongly typed field falls back to a default
 * instead of throwing. Both public methods parse the body, check that the root is an object
 * holding the expected array, then map each element through the str and intField helpers. Elements
 * that are not objects are skipped. parseStandings checks CompetitionFormats first, so the body of
 * a knockout slug is never read.
 */
package com.cyvevo.app.data;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.serialization.json.Json;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

// Parse da tabela de classificação. Extração defensiva campo a campo: nunca quebra por
// tipo fora do esperado. Competições de mata-mata não trazem tabela → Knockout.
public final class LeagueStandingsParser {
  private LeagueStandingsParser() {}

  public static final LeagueStandingsParser INSTANCE = new LeagueStandingsParser();

  // body: {"ligas":[{"nome","slug","img_liga"}]}. Vazio/erro/inválido → lista vazia.
  public List<League> parseLeagues(String body) {
    Object root;
    // Any exception from parsing is caught and handled like a non-object root, so malformed text
    // gives an empty list.
    try { root = Json.Default.parseToJsonElement(body); } catch (Throwable ex) { root = null; }
    JsonObject rootObj = null;
    if (root instanceof JsonObject) rootObj = (JsonObject) root;
    if (rootObj == null) return (List) EmptyList.INSTANCE;
    JsonElement ligasEl = rootObj.get("ligas");
    JsonArray arr = null;
    if (ligasEl instanceof JsonArray) arr = (JsonArray) ligasEl;
    if (arr == null) return (List) EmptyList.INSTANCE;
    List<League> out = new ArrayList<>();
    for (JsonElement item : arr) {
      JsonObject o = null;
      if (item instanceof JsonObject) o = (JsonObject) item;
      League l = null;
      if (o != null) {
        String nome = str(o, "nome");
        // A league needs both nome and slug; a missing img_liga becomes "" instead of dropping the
        // entry.
        if (nome != null) {
          String slug = str(o, "slug");
          if (slug != null) {
            String img = str(o, "img_liga");
            l = new League(nome, slug, img == null ? "" : img);
          }
        }
      }
      if (l != null) out.add(l);
    }
    return out;
  }

  // Mata-mata → Knockout; corpo inválido, com "error" ou sem tabela → Empty; senão Table.
  public StandingsResult parseStandings(String body, String slug, String leagueName) {
    // The same format lookup runs again when building the Table.
    boolean isKnockout = CompetitionFormats.INSTANCE.of(slug) == CompetitionFormat.KNOCKOUT;
    if (isKnockout) return new StandingsResult.Knockout(leagueName);

    Object root;
    try { root = Json.Default.parseToJsonElement(body); } catch (Throwable ex) { root = null; }
    JsonObject rootObj = null;
    if (root instanceof JsonObject) rootObj = (JsonObject) root;
    if (rootObj == null) return StandingsResult.Empty.INSTANCE;
    // An "error" key holding JSON null still counts, because get returns a JsonNull element, not
    // Java null.
    if (rootObj.get("error") != null) return StandingsResult.Empty.INSTANCE;
    JsonElement tabelaEl = rootObj.get("tabela");
    JsonArray tabela = null;
    if (tabelaEl instanceof JsonArray) tabela = (JsonArray) tabelaEl;
    if (tabela == null) return StandingsResult.Empty.INSTANCE;
    List<?> rows = tabela;
    // An empty tabela gives Empty, but a tabela holding only non-object elements gives a Table
    // with no rows.
    if (rows.isEmpty()) return StandingsResult.Empty.INSTANCE;
    List<StandingRow> out = new ArrayList<>();
    for (JsonElement item : tabela) {
      JsonObject o = null;
      if (item instanceof JsonObject) o = (JsonObject) item;
      StandingRow r = null;
      if (o != null) r = toRow(o);
      if (r != null) out.add(r);
    }
    return new StandingsResult.Table(out, CompetitionFormats.INSTANCE.of(slug), slug);
  }

  /**
   * Any primitive comes back as its text, e.g. 5 gives "5" and true gives "true"; arrays and
   * objects give null.
   */
  private String str(JsonObject o, String k) {
    JsonElement el = o.get(k);
    JsonPrimitive p = null;
    if (el instanceof JsonPrimitive) p = (JsonPrimitive) el;
    if (p == null) return null;
    // O literal string "null" é tratado como campo ausente.
    if (p instanceof JsonNull || (p.isString() && Intrinsics.areEqual(p.getContent(), "null"))) return null;
    return p.getContent();
  }

  private Integer intField(JsonObject o, String k) {
    JsonElement el = o.get(k);
    JsonPrimitive p = null;
    if (el instanceof JsonPrimitive) p = (JsonPrimitive) el;
    // A primitive that intOrNull can't read gives null, and toRow turns that into a
    // default.
    return p == null ? null : JsonElementKt.getIntOrNull(p);
  }

  /**
   * Never returns null, so each object element becomes a row: missing numbers become 0, and team
   * and img_team become "".
   */
  private StandingRow toRow(JsonObject o) {
    Integer gpField = intField(o, "gp");
    int gp = gpField != null ? gpField : 0;
    Integer gcField = intField(o, "gc");
    int gc = gcField != null ? gcField : 0;
    Integer pos = intField(o, "pos");
    String team = str(o, "team");
    String imgTeam = str(o, "img_team");
    Integer j = intField(o, "j");
    Integer v = intField(o, "v");
    Integer e = intField(o, "e");
    Integer d = intField(o, "d");
    // Saldo ausente → calculado a partir de gols pró e contra.
    Integer sg = intField(o, "sg");
    Integer pts = intField(o, "pts");
    String form = str(o, "form");
    // A blank form such as "  " counts as absent and becomes "-----" below.
    if (form == null || StringsKt.isBlank(form)) form = null;
    // For example, {"gp":10,"gc":4} with no sg gives a saldo of 6. grupo stays null when absent,
    // unlike the other strings.
    return new StandingRow(
        pos != null ? pos : 0,
        team == null ? "" : team,
        imgTeam == null ? "" : imgTeam,
        j != null ? j : 0,
        v != null ? v : 0,
        e != null ? e : 0,
        d != null ? d : 0,
        gp,
        gc,
        sg != null ? sg : gp - gc,
        pts != null ? pts : 0,
        form == null ? "-----" : form,
        str(o, "grupo"));
  }
}
