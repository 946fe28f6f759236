/*
 * Works out the season and episode numbers for an Episode, trying in order the value stored on the
 * episode, its place in a map of episode lists keyed by season, and finally a pattern in its
 * title. A result of 0 means no number was found. The map keys are season numbers written as
 * strings, which ties resolveSeason and resolveSeasonFromMapKey to the list lookup in
 * resolveEpisodeNum.
 */
package com.belbenix.unitvpro;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntroSeasonEpisodeResolver {
    
    private static int parseEpisodeFromTitle(String title) {
        if (title == null) {
            return 0;
        }
        // Matches "E", "Ep" or "Episode" in any case, not directly after a letter, followed by up
        // to three digits, and the first match wins. Example: "S02E07" gives 7.
        Matcher matcher = Pattern.compile("(?i)(?<![a-z])E(?:p(?:isode)?)?\\s*(\\d{1,3})").matcher(title);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }

    private static int parseSeasonFromTitle(String title) {
        if (title == null) {
            return 0;
        }
        // Takes the first S in any case that is directly followed by one or two digits, for
        // example "S01E05" gives 1. Nothing is checked before the S, so any word ending in s that
        // runs straight into a digit also matches.
        Matcher matcher = Pattern.compile("(?i)S(\\d{1,2})").matcher(title);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }

    /**
     * The episode's position in its season's list becomes a 1-based number, for example the third
     * entry resolves to 3, so the list order must follow episode order for this to be right.
     */
    public static int resolveEpisodeNum(Map<String, List<Episode>> map, Episode episode, int season) {
        if (episode == null) {
            return 0;
        }
        Integer episodeNum = episode.getEpisodeNum();
        if (episodeNum != null && episodeNum > 0) {
            return episodeNum;
        }
        if (map != null && season > 0) {
            String id = episode.getId();
            if (id != null) {
                // Looked up by the plain decimal season string, so season 2 uses the key "2" and a
                // key such as "02" would not match.
                List<Episode> list = map.get(String.valueOf(season));
                if (list != null) {
                    for (int index = 0; index < list.size(); index++) {
                        Episode candidate = list.get(index);
                        if (candidate != null && id.equals(candidate.getId())) {
                            return index + 1;
                        }
                    }
                }
            }
        }
        return parseEpisodeFromTitle(episode.getTitle());
    }

    public static int resolveSeason(Map<String, List<Episode>> map, Episode episode) {
        if (episode == null) {
            return 0;
        }
        Integer season = episode.getSeason();
        if (season != null && season > 0) {
            return season;
        }
        if (map != null) {
            String id = episode.getId();
            if (id != null) {
                // Map iteration order decides which season wins when the same id appears in
                // several lists. Within a list, only the first match counts, and if that list's
                // key does not parse to a positive number, the scan moves on to the next entry.
                for (Map.Entry<String, List<Episode>> entry : map.entrySet()) {
                    String key = entry.getKey();
                    List<Episode> value = entry.getValue();
                    if (value != null) {
                        for (Episode candidate : value) {
                            if (candidate != null && id.equals(candidate.getId())) {
                                int resolveSeasonFromMapKey = resolveSeasonFromMapKey(key);
                                if (resolveSeasonFromMapKey > 0) {
                                    return resolveSeasonFromMapKey;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return parseSeasonFromTitle(episode.getTitle());
    }

    /**
     * Null, empty or non-numeric keys give 0. Negative keys parse as they are, so callers check
     * for a positive result.
     */
    public static int resolveSeasonFromMapKey(String key) {
        if (key == null || key.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
