/*
 * Adds match events onto the lineup players of a game JSON object, in place. enrichGameLineups
 * reads the game's incidents array, then its eventos and eventos_espn objects. For each goal, card
 * or substitution it picks the home or away side and finds the player in that side's players,
 * substitutes or bench arrays by id or name. It then writes counters and flags such as goals,
 * yellow_cards, red_card, sub_in and sub_out onto that player object. Events whose player cannot
 * be found are skipped, and failed writes are ignored.
 */
package com.belbenix.unitvpro;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overlay de gols, cartões e substituições nas escalações do jogo.
 */
public final class GameMatchLineupEventsHelper {

    private GameMatchLineupEventsHelper() {
    }

    /**
     * Mutates game in place and returns nothing. Counters are added to existing values, so calling
     * it twice on the same object counts each goal and card twice. Incidents are merged before
     * eventos.
     */
    public static void enrichGameLineups(JSONObject game) {
        if (game == null) {
            return;
        }
        mergeIncidentsIntoLineups(game);
        mergeEventosIntoLineups(game);
    }

    private static void mergeIncidentsIntoLineups(JSONObject game) {
        JSONArray incidents = game.optJSONArray("incidents");
        if (incidents == null || incidents.length() == 0) {
            return;
        }

        JSONObject root = resolveLineupsRoot(game);
        if (root == null) {
            return;
        }

        for (int i = 0; i < incidents.length(); i++) {
            JSONObject incident = incidents.optJSONObject(i);
            if (incident == null) {
                continue;
            }

            // Type matching is by substring and in this order, so a type containing both goal and
            // card is handled as a goal. Any type containing substitut (substitution, substitute)
            // is a substitution, and other types are ignored.
            String type = incidentType(incident);
            if (type.contains("goal")) {
                applyGoal(root, incident);
                continue;
            }

            if (type.contains("card")) {
                applyCard(root, incident, type);
                continue;
            }

            if (type.contains("substitut")) {
                applySubstitution(root, incident);
            }
        }
    }

    private static void applyGoal(JSONObject root, JSONObject incident) {
        boolean isHome = resolveIsHome(incident);
        int playerId = incidentPlayerId(incident);
        String playerName = incidentPlayerName(incident);
        JSONObject player = findLineupPlayer(root, isHome, playerId, playerName);
        if (player == null) {
            return;
        }
        // A missing goals field counts as 0, so the first goal gives 1.
        int goals = player.optInt("goals", 0) + 1;
        // put can throw JSONException; a failed write is dropped so one bad entry does not stop
        // the merge.
        try {
            player.put("goals", goals);
        } catch (Exception ignore) {
        }
    }

    private static void mergeEventosIntoLineups(JSONObject game) {
        JSONObject eventos = game.optJSONObject("eventos");
        if (eventos != null) {
            mergeEventosRoot(game, eventos);
        }

        // When both eventos and eventos_espn are present, both are merged into the same lineup
        // root, each adding to the same counters.
        JSONObject eventosEspn = game.optJSONObject("eventos_espn");
        if (eventosEspn != null) {
            mergeEventosRoot(game, eventosEspn);
        }
    }

    private static void mergeEventosRoot(JSONObject game, JSONObject eventos) {
        if (eventos == null) {
            return;
        }

        JSONObject root = resolveLineupsRoot(game);
        if (root == null) {
            return;
        }

        JSONArray gols = eventos.optJSONArray("gols");
        mergeEventosGols(root, gols);

        JSONArray cartoes = eventos.optJSONArray("cartoes");
        mergeEventosCards(root, cartoes);
    }

    private static void mergeEventosGols(JSONObject root, JSONArray gols) {
        if (gols == null) {
            return;
        }

        for (int i = 0; i < gols.length(); i++) {
            JSONObject gol = gols.optJSONObject(i);
            if (gol == null) {
                continue;
            }

            // Side, id and name come from eventos-specific key sets. The id reuses the incident
            // rule, so without a positive player_id the event's id field is tried.
            boolean isHome = resolveEventosIsHome(gol);
            int playerId = incidentPlayerId(gol);
            String playerName = eventosPlayerName(gol);
            JSONObject player = findLineupPlayer(root, isHome, playerId, playerName);
            if (player == null) {
                continue;
            }

            try {
                player.put("goals", player.optInt("goals", 0) + 1);
            } catch (Exception ignore) {
            }
        }
    }

    private static void mergeEventosCards(JSONObject root, JSONArray cartoes) {
        if (cartoes == null) {
            return;
        }

        for (int i = 0; i < cartoes.length(); i++) {
            JSONObject cartao = cartoes.optJSONObject(i);
            if (cartao == null) {
                continue;
            }

            boolean isHome = resolveEventosIsHome(cartao);
            int playerId = incidentPlayerId(cartao);
            String playerName = eventosPlayerName(cartao);
            String cardType = resolveEventosCardType(cartao);
            JSONObject player = findLineupPlayer(root, isHome, playerId, playerName);
            if (player == null) {
                continue;
            }

            applyCardType(player, cardType);
        }
    }

    private static String eventosPlayerName(JSONObject event) {
        return firstNonEmpty(event, "jogador", "player", "name", "nome");
    }

    /**
     * Precedence is an explicit is_home, then the text of lado or else time (home/casa/1 or
     * away/visitante/2), then a boolean casa. Anything unmatched defaults to away (false).
     */
    private static boolean resolveEventosIsHome(JSONObject event) {
        if (event.has("is_home") && !event.isNull("is_home")) {
            return event.optBoolean("is_home", false);
        }

        String side = cleanText(event.optString("lado", event.optString("time", "")))
                .toLowerCase(Locale.ROOT);
        if ("home".equals(side) || "casa".equals(side) || "1".equals(side)) {
            return true;
        }
        if ("away".equals(side) || "visitante".equals(side) || "2".equals(side)) {
            return false;
        }
        return event.optBoolean("casa", false);
    }

    /**
     * Maps Portuguese or English colour words to yellow or red. The yellow test runs first, so a
     * value naming both, such as yellowred, returns yellow. Unknown values pass through lowercased
     * and change nothing in applyCardType unless they contain yellow or red.
     */
    private static String resolveEventosCardType(JSONObject event) {
        String type = firstNonEmpty(event, "tipo", "cartao", "card", "color")
                .toLowerCase(Locale.ROOT);
        if (type.contains("amarel") || type.contains("yellow")) {
            return "yellow";
        }
        if (type.contains("vermel") || type.contains("red")) {
            return "red";
        }
        return type;
    }

    private static void applyCardType(JSONObject player, String cardType) {
        // The current count is yellow_cards if present, else 1 when only the boolean yellow_card
        // is true, else 0.
        int yellowCards = player.optInt("yellow_cards",
                player.optBoolean("yellow_card", false) ? 1 : 0);
        try {
            // Checked before the single-colour branches because a combined value like yellowred
            // contains both words. The count is raised to at least 2: a player with no recorded
            // yellow ends at 2, and one with 2 already ends at 3.
            if (cardType.contains("yellow") && cardType.contains("red")) {
                int nextYellow = Math.max(yellowCards + 1, 2);
                player.put("yellow_cards", nextYellow);
                player.put("yellow_card", true);
                player.put("second_yellow", true);
                player.put("red_card", true);
            } else if (cardType.contains("yellow")) {
                // A plain yellow only increments; reaching two yellows here does not set
                // second_yellow or red_card.
                int nextYellow = yellowCards + 1;
                player.put("yellow_cards", nextYellow);
                player.put("yellow_card", nextYellow > 0);
            } else if (cardType.contains("red")) {
                player.put("red_card", true);
            }
        } catch (Exception ignore) {
        }
    }

    private static void applyCard(JSONObject root, JSONObject incident, String type) {
        boolean isHome = resolveIsHome(incident);
        int playerId = incidentPlayerId(incident);
        String playerName = incidentPlayerName(incident);
        // card_type, when present, overrides the colour inferred from the incident type.
        String cardType = resolveCardType(incident, type);
        JSONObject player = findLineupPlayer(root, isHome, playerId, playerName);
        if (player == null) {
            return;
        }
        applyCardType(player, cardType);
    }

    private static void applySubstitution(JSONObject root, JSONObject incident) {
        boolean isHome = resolveIsHome(incident);
        String playerIn = cleanText(incident.optString("player_in", ""));
        String playerOut = cleanText(incident.optString("player_out", ""));
        if (playerIn.isEmpty()) {
            playerIn = cleanText(incident.optString("playerIn", ""));
        }
        if (playerOut.isEmpty()) {
            playerOut = cleanText(incident.optString("playerOut", ""));
        }

        // Both players are looked up by name only (id -1) on the same side. Each records the
        // other's name: the entering player gets sub_in set to the leaving name, and the leaving
        // player gets sub_out set to the entering name.
        JSONObject inPlayer = findLineupPlayer(root, isHome, -1, playerIn);
        JSONObject outPlayer = findLineupPlayer(root, isHome, -1, playerOut);
        try {
            if (inPlayer != null && playerOut.length() > 0) {
                inPlayer.put("sub_in", playerOut);
            }
            if (outPlayer != null && playerIn.length() > 0) {
                outPlayer.put("sub_out", playerIn);
            }
        } catch (Exception ignore) {
        }
    }

    private static String resolveCardType(JSONObject incident, String type) {
        String cardType = cleanText(incident.optString("card_type", "")).toLowerCase(Locale.ROOT);
        if (cardType.length() > 0) {
            return cardType;
        }
        // yellowred and second_yellow are tested before yellow and red because they contain those
        // words. A yellowred result makes applyCardType set both the yellow and red flags.
        if (type.contains("yellowred") || type.contains("second_yellow")) {
            return "yellowred";
        }
        if (type.contains("yellow")) {
            return "yellow";
        }
        if (type.contains("red")) {
            return "red";
        }
        return type;
    }

    /**
     * The type key wins, with incidentType as fallback. The result is lowercased so the substring
     * checks in mergeIncidentsIntoLineups ignore case.
     */
    private static String incidentType(JSONObject incident) {
        String type = cleanText(incident.optString("type", ""));
        if (type.isEmpty()) {
            type = cleanText(incident.optString("incidentType", ""));
        }
        return type.toLowerCase(Locale.ROOT);
    }

    /**
     * Same precedence as resolveEventosIsHome, but with home in place of time and casa. A boolean
     * home of true reads as the text true through optString, which matches no side word, so the
     * final optBoolean on home decides.
     */
    private static boolean resolveIsHome(JSONObject incident) {
        if (incident.has("is_home") && !incident.isNull("is_home")) {
            return incident.optBoolean("is_home", false);
        }

        String side = cleanText(incident.optString("lado", incident.optString("home", "")))
                .toLowerCase(Locale.ROOT);
        if ("home".equals(side) || "casa".equals(side) || "1".equals(side)) {
            return true;
        }
        if ("away".equals(side) || "visitante".equals(side) || "2".equals(side)) {
            return false;
        }
        return incident.optBoolean("home", false);
    }

    /**
     * Only a positive player_id counts; otherwise the id field is used. A result of -1 means no
     * id, which findInArray treats as a name-only lookup.
     */
    private static int incidentPlayerId(JSONObject incident) {
        int playerId = incident.optInt("player_id", -1);
        if (playerId > 0) {
            return playerId;
        }
        return incident.optInt("id", -1);
    }

    private static String incidentPlayerName(JSONObject incident) {
        return firstNonEmpty(incident, "player", "player_name", "nome", "name");
    }

    /**
     * Demo: marca segundo amarelo no jogador da casa cujo nome contém "pulgar", se ainda não marcado.
     */
    private static void applyDemoDoubleYellowSample(JSONObject game) {
        JSONObject root = resolveLineupsRoot(game);
        if (root == null) {
            return;
        }

        JSONObject homeLineup = root.optJSONObject("home");
        if (homeLineup == null) {
            return;
        }
        JSONArray players = homeLineup.optJSONArray("players");
        if (players == null) {
            return;
        }

        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null) {
                continue;
            }
            String name = cleanText(player.optString("name", "")).toLowerCase(Locale.ROOT);
            if (!name.contains("pulgar")) {
                continue;
            }
            if (player.optBoolean("second_yellow", false)) {
                return;
            }
            try {
                player.put("yellow_cards", 2);
                player.put("yellow_card", true);
                player.put("second_yellow", true);
                player.put("red_card", true);
            } catch (Exception ignore) {
            }
            return;
        }
    }

    private static JSONObject findLineupPlayer(JSONObject root, boolean isHome, int playerId,
            String playerName) {
        // Search order is players, then substitutes, then bench, and the first array with a match
        // wins. A missing side object yields null.
        JSONObject destinationLineup = root.optJSONObject(isHome ? "home" : "away");
        if (destinationLineup == null) {
            return null;
        }

        JSONArray players = destinationLineup.optJSONArray("players");
        JSONObject resolved = findInArray(players, playerId, playerName);
        if (resolved != null) {
            return resolved;
        }

        resolved = findInArray(destinationLineup.optJSONArray("substitutes"), playerId, playerName);
        if (resolved != null) {
            return resolved;
        }

        return findInArray(destinationLineup.optJSONArray("bench"), playerId, playerName);
    }

    private static JSONObject findInArray(JSONArray players, int playerId, String playerName) {
        if (players == null) {
            return null;
        }

        String targetName = normalizeName(playerName);
        // Each entry is tried by id first, then by name, and the first entry matching either way
        // is returned. So a name match on an earlier entry beats an exact id match further on. The
        // id is compared against player_id, api_id and id.
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null) {
                continue;
            }
            if (playerId > 0) {
                int apiId = player.optInt("player_id", -1);
                if (apiId == playerId || player.optInt("api_id", -1) == playerId
                        || player.optInt("id", -1) == playerId) {
                    return player;
                }
            }
            if (targetName.length() > 0) {
                String candidate = normalizeName(playerDisplayName(player));
                if (namesMatch(candidate, targetName)) {
                    return player;
                }
            }
        }

        return null;
    }

    /**
     * Name keys cover both English and Portuguese lineup layouts; the first non-empty one is used.
     */
    private static String playerDisplayName(JSONObject player) {
        return firstNonEmpty(player, "name", "jogador", "nome", "short_name", "jogador_nome");
    }

    /**
     * Keys are tried in order and each value goes through cleanText, so placeholder values like
     * null or - are skipped in favour of the next key. Returns an empty string when no key has
     * text.
     */
    private static String firstNonEmpty(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = cleanText(object.optString(key, ""));
            if (value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    /**
     * Returns the trimmed text. It returns an empty string for null, for blank text, for null or
     * undefined in any case, and for a single dash.
     */
    static String cleanText(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) || "-".equals(trimmed)
                || "undefined".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed;
    }

    /**
     * Three tests run in order: exact equality, containment either way, then equal last words
     * longer than one character. For example, target l messi (from L. Messi) is contained in
     * lionel messi and matches. leo messi and lionel messi match only through the shared last word
     * messi.
     */
    private static boolean namesMatch(String candidate, String target) {
        if (candidate.length() == 0 || target.length() == 0) {
            return false;
        }
        if (candidate.equals(target)) {
            return true;
        }
        if (candidate.contains(target) || target.contains(candidate)) {
            return true;
        }

        String lastCandidate = lastToken(candidate);
        String lastTarget = lastToken(target);
        return lastCandidate.length() > 1 && lastCandidate.equals(lastTarget);
    }

    /**
     * Returns the text after the last space. A name that ended with a period keeps a trailing
     * space after normalizeName, so its last token is empty and the last-word test in namesMatch
     * fails for it.
     */
    private static String lastToken(String name) {
        int space = name.lastIndexOf(' ');
        if (space < 0) {
            return name;
        }
        return name.substring(space + 1).trim();
    }

    /**
     * Lowercases, turns periods into spaces and collapses runs of whitespace, so L.Messi becomes l
     * messi. Trimming happens before the period replacement, so a trailing period leaves a
     * trailing space.
     */
    private static String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        return name.trim().toLowerCase(Locale.ROOT)
                .replace('.', ' ')
                .replaceAll("\\s+", " ");
    }

    /**
     * The first of lineups_bzzoiro, lineups and escalacao present is used, and the others are
     * ignored even if they exist. The lookups expect it to hold home and away objects.
     */
    private static JSONObject resolveLineupsRoot(JSONObject game) {
        JSONObject root = game.optJSONObject("lineups_bzzoiro");
        if (root == null) {
            root = game.optJSONObject("lineups");
        }
        if (root == null) {
            root = game.optJSONObject("escalacao");
        }
        return root;
    }
}
