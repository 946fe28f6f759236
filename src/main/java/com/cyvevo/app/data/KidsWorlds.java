/*
 * Holds the fixed, ordered list of six Kids-mode worlds, built once when the class loads and
 * handed out through getALL; nothing here is fetched or computed at runtime.
 */
package com.cyvevo.app.data;

import java.util.List;

import kotlin.collections.CollectionsKt;

// Catálogo fixo dos mundos do modo Kids (ver KidsWorld): id, nome, avatar, fundo,
// cor ARGB e termos de correspondência.
public final class KidsWorlds {
  private KidsWorlds() {}

  public static final KidsWorlds INSTANCE = new KidsWorlds();

  /**
   * Each world builds its images from these two prefixes by appending "/<id>.png" for the avatar
   * and "/<id>.jpg" for the background, so a new world needs matching files under both.
   */
  private static final String AV = "https://cdn.example/kids";
  private static final String BG = "https://cdn.example/kids/bg";

  /**
   * Callers get the worlds in this order, and the colour literals are longs with 0xFF alpha. Match
   * terms are lowercase and list alternate spellings, e.g. Homem-Aranha has four variants, with
   * and without a hyphen.
   */
  private static final List<KidsWorld> ALL = CollectionsKt.listOf(new KidsWorld[] {
      new KidsWorld("patrulha-canina", "Patrulha Canina", AV + "/patrulha-canina.png", BG + "/patrulha-canina.jpg", 0xFF2C7BE5L,
          CollectionsKt.listOf(new String[] {"patrulha canina", "paw patrol"})),
      new KidsWorld("bob-esponja", "Bob Esponja", AV + "/bob-esponja.png", BG + "/bob-esponja.jpg", 0xFFF2B705L,
          CollectionsKt.listOf(new String[] {"bob esponja", "spongebob"})),
      new KidsWorld("homem-aranha", "Homem-Aranha", AV + "/homem-aranha.png", BG + "/homem-aranha.jpg", 0xFFE23B36L,
          CollectionsKt.listOf(new String[] {"homem-aranha", "homem aranha", "spider-man", "aranhaverso"})),
      new KidsWorld("shrek", "Shrek", AV + "/shrek.png", BG + "/shrek.jpg", 0xFF77BC3FL,
          CollectionsKt.listOf("shrek")),
      new KidsWorld("sonic", "Sonic", AV + "/sonic.png", BG + "/sonic.jpg", 0xFF2E6BE6L,
          CollectionsKt.listOf("sonic")),
      new KidsWorld("barbie", "Barbie", AV + "/barbie.png", BG + "/barbie.jpg", 0xFFE8579FL,
          CollectionsKt.listOf("barbie"))});

  /**
   * Returns the same list instance on every call.
   */
  public List<KidsWorld> getALL() { return ALL; }
}
