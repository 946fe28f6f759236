/*
 * Sorts a competition slug into a CompetitionFormat and supplies the colored standings zones drawn
 * beside a table. of checks fixed slug sets in a set order: league phase, then group, then
 * knockout by exact slug or cup keyword, and it falls back to LEAGUE. zones builds inclusive
 * position ranges from the slug, format and team count, and zoneColorFor looks up the color of one
 * table position in that list.
 */
package com.cyvevo.app.data;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class CompetitionFormats {

    public static final int $stable = 8;

    /**
     * Exact, case-sensitive slugs of cup competitions; other cups are caught by the keywords in
     * isCupKeyword.
     */
    private static final Set<String> KNOCKOUT = SetsKt.setOf(new String[]{
            "copa_brasil", "fa_cup", "carabao_cup", "copa_del_rey", "coppa_italia", "dfb_pokal",
            "coupe_de_france", "puchar_polski", "coupe_de_tunisie", "emperor_cup", "suomen_cup",
            "international_friendly_games"
    });

    private static final Set<String> GROUP = SetsKt.setOf(new String[]{
            "libertadores", "sudamericana", "world_cup_2026", "africa_cup_of_nations_2023",
            "caf_champions_league", "concacaf_nations_league", "copa_america_2024",
            "afc_asian_cup_2023", "concacaf_gold_cup_2025"
    });

    private static final Set<String> LEAGUE_PHASE = SetsKt.setOf(new String[]{
            "champions_league", "europa_league"
    });

    public static final CompetitionFormats INSTANCE = new CompetitionFormats();

    private CompetitionFormats() {
    }

    public final CompetitionFormat of(String slug) {
        Intrinsics.checkNotNullParameter(slug, "slug");
        // Order matters: "world_cup_2026" contains "_cup" but is matched as GROUP first.
        if (INSTANCE.LEAGUE_PHASE.contains(slug)) return CompetitionFormat.LEAGUE_PHASE;
        if (INSTANCE.GROUP.contains(slug)) return CompetitionFormat.GROUP;
        if (INSTANCE.KNOCKOUT.contains(slug) || INSTANCE.isCupKeyword(slug)) {
            return CompetitionFormat.KNOCKOUT;
        }
        return CompetitionFormat.LEAGUE;
    }

    private final boolean isCupKeyword(String slug) {
        String lowerSlug = slug.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerSlug, "toLowerCase(...)");
        // A slug whose lowercase form names a group or league-phase competition is never counted
        // as a cup, even when it contains a keyword.
        if (INSTANCE.GROUP.contains(lowerSlug) || INSTANCE.LEAGUE_PHASE.contains(lowerSlug)) {
            return false;
        }
        List keywords = CollectionsKt.listOf(new String[]{"_cup", "pokal", "coupe_", "puchar", "emperor"});
        if (keywords.isEmpty()) return false;
        Iterator iterator = keywords.iterator();
        while (iterator.hasNext()) {
            // This is a plain substring test on the lowercased slug, so "Coupe_de_la_Ligue"
            // matches through "coupe_".
            if (StringsKt.contains(lowerSlug, (String) iterator.next(), false)) return true;
        }
        return false;
    }

    /**
     * Standings zones for the given slug. teamCount is needed because some zones are anchored to the
     * table size (e.g. the relegation zone).
     */
    public final List<StandingsZone> zones(String slug, CompetitionFormat format, int teamCount) {
        // Ranges are inclusive on both ends. For a 36-team league phase the zones are 1–8, 9–24
        // and 25–36; with fewer than 25 teams the last range has from above to and matches no
        // position.
        Intrinsics.checkNotNullParameter(slug, "slug");
        Intrinsics.checkNotNullParameter(format, "format");
        if (format == CompetitionFormat.LEAGUE_PHASE) {
            return CollectionsKt.listOf(new StandingsZone[]{
                    new StandingsZone(1, 8, "Classificado (oitavas)", 4281236786L),
                    new StandingsZone(9, 24, "Playoff", 4294551589L),
                    new StandingsZone(25, teamCount, "Eliminado", 4291176488L)
            });
        }
        // The teamCount >= 16 guard keeps the relegation range after the continental ones; with 20
        // teams it covers 17–20.
        if (slug.equals("brasileirao_a") && teamCount >= 16) {
            return CollectionsKt.listOf(new StandingsZone[]{
                    new StandingsZone(1, 4, "Libertadores", 4281236786L),
                    new StandingsZone(5, 6, "Pré-Libertadores", 4284922730L),
                    new StandingsZone(7, 12, "Sul-Americana", 4279592384L),
                    new StandingsZone(teamCount - 3, teamCount, "Rebaixamento", 4291176488L)
            });
        }
        if (slug.equals("brasileirao_b") && teamCount >= 16) {
            return CollectionsKt.listOf(new StandingsZone[]{
                    new StandingsZone(1, 4, "Acesso à Série A", 4281236786L),
                    new StandingsZone(teamCount - 3, teamCount, "Rebaixamento", 4291176488L)
            });
        }
        // Other slugs and formats get no zones, so zoneColorFor returns null for every position.
        return EmptyList.INSTANCE;
    }

    public final Long zoneColorFor(int position, List<StandingsZone> zones) {
        Intrinsics.checkNotNullParameter(zones, "zones");
        Object found = null;
        // The first zone containing the position wins, so list order settles any overlap. Position
        // 18 with the zones for a 20-team brasileirao_a gives the Rebaixamento color.
        for (Object candidate : zones) {
            StandingsZone zone = (StandingsZone) candidate;
            if (position <= zone.getTo() && zone.getFrom() <= position) {
                found = candidate;
                break;
            }
        }
        StandingsZone match = (StandingsZone) found;
        return match != null ? Long.valueOf(match.getColor()) : null;
    }
}
