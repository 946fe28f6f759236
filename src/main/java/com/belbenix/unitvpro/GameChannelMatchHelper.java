/*
 * Picks the live streams whose names match a game's channel text and returns them best match
 * first. The channel text is parsed into normalized tokens, each stream name is normalized into a
 * key the same way, and scoreMatch rates every token against that key; the best score wins and -1
 * rejects. Kept streams are deduplicated by stream id and sorted by score, then by ESPN number,
 * then by key length. filterForGameSpinner runs the same filter and then passes the result to
 * LiveChannelQualityHelper.deduplicateForDisplay.
 */
package com.belbenix.unitvpro;

import android.util.Log;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filtra os streams ao vivo pelo texto de canal do jogo e ordena por pontuacao de correspondencia.
 * Cascata: exato > familia/numero > marca > prefixo.
 */
public final class GameChannelMatchHelper {

    private static final String TAG = "GameChannelMatch";

    /**
     * Holds a stream with its best score and its normalized key, so the comparator can reuse the
     * key without normalizing the name again.
     */
    private static final class ScoredStream {
        final LiveStream stream;
        final int score;
        final String chanKey;

        ScoredStream(LiveStream stream, int score, String chanKey) {
            this.stream = stream;
            this.score = score;
            this.chanKey = chanKey;
        }
    }

    private GameChannelMatchHelper() {
    }

    /**
     * Always returns a new list; it is empty when the input is null or empty, or when the channel
     * text yields no token.
     */
    public static List<LiveStream> filterStreams(List<LiveStream> all, String exibicao) {
        List<LiveStream> out = new ArrayList<>();
        if (all == null || all.isEmpty()) {
            return out;
        }
        List<String> tokens = parseGameTokens(exibicao);
        if (tokens.isEmpty()) {
            Log.d(TAG, "no tokens for canal=" + exibicao);
            return out;
        }
        List<ScoredStream> scored = new ArrayList<>();
        Set<Integer> seenIds = new HashSet<>();
        for (LiveStream stream : all) {
            if (stream == null) {
                continue;
            }
            String name = stream.getName();
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            String chanKey = normalizeKey(name);
            // Keys shorter than two characters are skipped, the same minimum that addUniqueToken
            // applies to tokens.
            if (chanKey.length() < 2) {
                continue;
            }
            // scoreMatch returns either -1 or a value of at least 500, so the -1 start means a
            // stream is kept only if some token accepted it.
            int bestScore = -1;
            for (String token : tokens) {
                int score = scoreMatch(token, chanKey);
                if (score > bestScore) {
                    bestScore = score;
                }
            }
            if (bestScore < 0) {
                continue;
            }
            // The id check runs after scoring, so the first matching stream with a given id is
            // kept and later ones are dropped whatever their score.
            int streamId = stream.getStreamId();
            if (seenIds.contains(streamId)) {
                continue;
            }
            seenIds.add(streamId);
            scored.add(new ScoredStream(stream, bestScore, chanKey));
        }
        // Collections.sort is stable, so streams that compare equal keep their input order.
        Collections.sort(scored, new Comparator<ScoredStream>() {
            @Override
            public int compare(ScoredStream a, ScoredStream b) {
                if (a.score != b.score) {
                    // Scores lie between 500 and 1000 here, so the subtraction cannot overflow and
                    // sorts highest first.
                    return b.score - a.score;
                }
                int na = espnNumber(a.chanKey);
                int nb = espnNumber(b.chanKey);
                // On equal scores ESPN 1 goes first, then lower ESPN numbers; two keys with the
                // same positive number compare as 0, so key length is not reached and input order
                // decides.
                if (na == 1 && nb != 1) {
                    return -1;
                }
                if (nb == 1 && na != 1) {
                    return 1;
                }
                if (na > 0 && nb > 0) {
                    return na - nb;
                }
                // Reached when at most one key has a positive ESPN number; the shorter key comes
                // first, e.g. "espn" before "espnhd".
                return a.chanKey.length() - b.chanKey.length();
            }
        });
        for (ScoredStream item : scored) {
            out.add(item.stream);
        }
        // The debug line lists at most the first eight matched names.
        int logN = Math.min(8, out.size());
        StringBuilder logTop = new StringBuilder();
        logTop.append("canal=").append(exibicao)
                .append(" tokens=").append(tokens)
                .append(" matches=").append(out.size())
                .append(" top=[");
        for (int i = 0; i < logN; i++) {
            if (i > 0) {
                logTop.append(", ");
            }
            logTop.append(out.get(i).getName());
        }
        logTop.append("]");
        Log.d(TAG, logTop.toString());
        return out;
    }

    /**
     * Filtra pelo canal do jogo e deduplica o mesmo canal em outra qualidade.
     */
    public static List<LiveStream> filterForGameSpinner(List<LiveStream> all, String exibicao) {
        List<LiveStream> matches = filterStreams(all, exibicao);
        if (matches.isEmpty()) {
            return matches;
        }
        // The empty case returns above, so deduplication only runs on a non-empty list.
        return LiveChannelQualityHelper.deduplicateForDisplay(matches);
    }

    /**
     * Splits on runs of , | / ; & and lets each part add its bracketed contents and its remaining
     * text. Example: "ESPN (Star+)/ Globo" gives the parts "ESPN (Star+)" and " Globo", which
     * produce the tokens star, espn and globo in that order.
     */
    static List<String> parseGameTokens(String text) {
        List<String> tokens = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return tokens;
        }
        String[] splitParts = text.split("[,|/;&]+");
        for (String part : splitParts) {
            addTokensFromPart(part, tokens);
        }
        // Retries the whole text when every split part was too short; "a/b" splits into one-letter
        // parts that are dropped, but as a whole it normalizes to "ab".
        if (tokens.isEmpty()) {
            addTokensFromPart(text, tokens);
        }
        return tokens;
    }

    private static void addTokensFromPart(String part, List<String> tokens) {
        if (part == null) {
            return;
        }
        // Each bracketed group is split again on the separators, so "(ESPN/Star+)" adds two
        // tokens.
        Matcher parenMatcher = Pattern.compile("\\(([^)]+)\\)").matcher(part);
        while (parenMatcher.find()) {
            String inner = parenMatcher.group(1);
            String[] innerParts = inner.split("[,/|;&]+");
            for (String innerPart : innerParts) {
                addUniqueToken(innerPart, tokens);
            }
        }
        // The removal pattern also matches empty brackets "()", which the capture above needs at
        // least one character for.
        String without = part.replaceAll("\\([^)]*\\)", " ").trim();
        addUniqueToken(without, tokens);
    }

    /**
     * Tokens stay in insertion order without duplicates; the linear scan is enough for the few
     * tokens a channel text gives.
     */
    private static void addUniqueToken(String raw, List<String> tokens) {
        String key = normalizeKey(raw);
        if (key.length() < 2) {
            return;
        }
        for (String existing : tokens) {
            if (existing.equals(key)) {
                return;
            }
        }
        tokens.add(key);
    }

    /**
     * Lowercases, turns listed punctuation into spaces, maps superscript two to '2', strips
     * accents, then drops spaces and tabs, so "ESPN-2 HD" becomes "espn2hd". Characters not
     * listed, such as ':', are kept.
     */
    static String normalizeKey(String text) {
        if (text == null) {
            return "";
        }
        String lower = text.toLowerCase(Locale.ROOT).trim();
        lower = lower.replace('+', ' ')
                .replace('/', ' ')
                .replace('|', ' ')
                .replace(',', ' ')
                .replace('-', ' ')
                .replace('.', ' ')
                .replace('!', ' ')
                .replace('(', ' ')
                .replace(')', ' ')
                .replace('[', ' ')
                .replace(']', ' ')
                .replace('²', '2');
        // Done after lowercasing, so "Cazé" turns into "caze".
        String stripped = stripAccents(lower);
        StringBuilder out = new StringBuilder(stripped.length());
        for (int i = 0; i < stripped.length(); i++) {
            char c = stripped.charAt(i);
            if (c == ' ' || c == '\t') {
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * The first branch that applies decides, so the order of checks matters: a token is judged by
     * the first brand it contains, and later brands are not tried. Results are 1000 for an exact
     * key, brand scores between 960 and 740, generic substring scores 650 or 500, and -1 to
     * reject.
     */
    private static int scoreMatch(String token, String chanKey) {
        if (token.equals(chanKey)) {
            return 1000;
        }

        // Runs before the family branches, so the ESPN, Disney and Premiere families never match
        // one another.
        if (isCrossBrandConflict(token, chanKey)) {
            return -1;
        }

        // Worked examples: token "espn" scores 910 on "espn2", 900 on "espn" and 846 on "espn4".
        // Token "espn2" scores 960 on "espn2hd" and rejects plain "espn", because only a token
        // numbered 1 accepts an unnumbered channel.
        if (isEspnFamily(token)) {
            if (!isEspnFamily(chanKey) || isDisneyLike(chanKey)) {
                return -1;
            }
            int tokEspn = espnNumber(token);
            int chanEspn = espnNumber(chanKey);
            if (tokEspn > 0) {
                if (chanEspn == tokEspn) {
                    return 960;
                }
                if (tokEspn == 1 && chanEspn == 0) {
                    return 920;
                }
                return -1;
            }
            if (chanEspn == 1) {
                return 960;
            }
            if (chanEspn == 2) {
                return 910;
            }
            if (chanEspn == 3) {
                return 880;
            }
            if (chanEspn == 0) {
                return 900;
            }
            if (chanEspn >= 4) {
                return 850 - chanEspn;
            }
            return 700;
        }

        if (isDisneyLike(token)) {
            if (!isDisneyLike(chanKey)) {
                return -1;
            }
            // Disney-style channels whose key mentions tenis, corrida or outros are refused.
            if (containsAny(chanKey, "tenis", "corrida", "outros")) {
                return -1;
            }
            return 850;
        }

        // A numbered token such as "premiere2" needs the same number, so it scores 910 on
        // "premiere2hd" and rejects "premiere". An unnumbered Premiere token takes any Premiere
        // channel at 750, except keys containing universal.
        int tokPrem = premiereNumber(token);
        if (tokPrem >= 0 || isPremiereFamily(token)) {
            if (!isPremiereFamily(chanKey) || chanKey.contains("universal")) {
                return -1;
            }
            if (tokPrem > 0) {
                int chanPrem = premiereNumber(chanKey);
                if (chanPrem != tokPrem) {
                    return -1;
                }
                return 910;
            }
            return 750;
        }

        // An unnumbered sportv counts as 1, so token "sportv" rejects "sportv2", and token
        // "sportv2" rejects plain "sportv" because 1 and 2 differ.
        if (token.contains("sportv")) {
            int tokSv = sportvNumber(token);
            int chanSv = sportvNumber(chanKey);
            if (!chanKey.contains("sportv")) {
                return -1;
            }
            if (tokSv > 0 && chanSv > 0 && tokSv != chanSv) {
                return -1;
            }
            if (tokSv == 1 && (chanKey.contains("sportv2") || chanKey.contains("sportv3"))) {
                return -1;
            }
            return 800;
        }

        // Checked before the plain globo branch, which rejects globoplay channels; a globoplay
        // token also accepts globoesporte channels at the same score.
        if (token.contains("globoplay") || token.contains("globo play")) {
            if (!chanKey.contains("globoplay")) {
                if (chanKey.contains("globoesporte")) {
                    return 770;
                }
                return -1;
            }
            return 770;
        }
        if (token.contains("globo")) {
            if (!chanKey.contains("globo")) {
                return -1;
            }
            if (chanKey.contains("globoplay")) {
                return -1;
            }
            return 780;
        }

        if (token.contains("caze") || token.contains("cazetv")) {
            if (chanKey.contains("caze")) {
                return 760;
            }
            return -1;
        }
        // "ge" matches only as the whole token, since a substring test would hit many names.
        if (token.contains("getv") || token.equals("ge")) {
            if (chanKey.contains("getv") || chanKey.contains("globoesporte")) {
                return 750;
            }
            return -1;
        }
        if (token.contains("sbt")) {
            if (!chanKey.contains("sbt")) {
                return -1;
            }
            return 740;
        }

        // Any token containing max matches channels containing max, but not cinemax ones.
        if (token.contains("max")) {
            if (!chanKey.contains("max") || chanKey.contains("cinemax")) {
                return -1;
            }
            return 760;
        }
        if (token.contains("tnt")) {
            if (!chanKey.contains("tnt") || containsAny(chanKey, "novela", "series")) {
                return -1;
            }
            return 760;
        }
        // A band token matches only keys containing bandsports.
        if (token.contains("band")) {
            if (!chanKey.contains("bandsports")) {
                return -1;
            }
            return 760;
        }
        // Each listed brand matches only when both sides contain it; if only the token has it, the
        // generic substring checks below still run.
        if (containsBrandPair(token, chanKey, "redetv")
                || containsBrandPair(token, chanKey, "goat")
                || containsBrandPair(token, chanKey, "uol")
                || containsBrandPair(token, chanKey, "space")
                || containsBrandPair(token, chanKey, "paramount")
                || containsBrandPair(token, chanKey, "combate")
                || containsBrandPair(token, chanKey, "prime")) {
            return 740;
        }

        // Generic fallback: a key of three or more characters without a '2' that lies inside the
        // token scores 650, and a token inside the key scores 500. For example, token "fox" on
        // "foxsportshd" scores 500.
        if (chanKey.length() >= 3 && token.contains(chanKey) && !chanKey.contains("2")) {
            return 650;
        }
        if (chanKey.length() >= 3 && chanKey.contains(token)) {
            return 500;
        }

        return -1;
    }

    private static boolean containsBrandPair(String token, String chanKey, String brand) {
        return token.contains(brand) && chanKey.contains(brand);
    }

    private static boolean isCrossBrandConflict(String token, String chanKey) {
        if (isEspnFamily(token) && isDisneyLike(chanKey)) {
            return true;
        }
        if (isDisneyLike(token) && isEspnFamily(chanKey)) {
            return true;
        }
        if (isPremiereFamily(token) && (isDisneyLike(chanKey) || isEspnFamily(chanKey))) {
            return true;
        }
        return isEspnFamily(token) && isPremiereFamily(chanKey);
    }

    /**
     * The prefix test already covers an exact "star", so any key that begins with star counts.
     */
    private static boolean isDisneyLike(String key) {
        return key.contains("disney") || key.contains("disneyplus") || key.contains("starplus")
                || key.equals("star") || key.startsWith("star");
    }

    private static boolean isPremiereFamily(String key) {
        return key.contains("premiere") || key.contains("premierefc")
                || key.contains("pfctv") || key.contains("pfceventos");
    }

    private static boolean isEspnFamily(String key) {
        return espnNumber(key) >= 0 || key.contains("espn");
    }

    /**
     * Tries 6 down to 1 and returns the first number found; returns 0 for espn without a valid
     * number and -1 without espn. "espn10" gives 0, because the digit after "espn1" disqualifies
     * it.
     */
    private static int espnNumber(String key) {
        for (int n = 6; n >= 1; n--) {
            if (hasNumberedToken(key, "espn", n)) {
                return n;
            }
        }
        if (key.contains("espn")) {
            return 0;
        }
        return -1;
    }

    /**
     * Counts down from 8 and tries four prefixes at each number, so the highest number under any
     * prefix wins; -1 means none was found.
     */
    private static int premiereNumber(String key) {
        for (int n = 8; n >= 1; n--) {
            if (hasNumberedToken(key, "premierefc", n)) {
                return n;
            }
            if (hasNumberedToken(key, "premiere", n)) {
                return n;
            }
            if (hasNumberedToken(key, "pfceventos", n)) {
                return n;
            }
            if (hasNumberedToken(key, "pfc", n)) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Only 3 and 2 are detected as numbers; any other sportv key counts as 1, and -1 means the key
     * has no sportv.
     */
    private static int sportvNumber(String key) {
        if (hasNumberedToken(key, "sportv", 3)) {
            return 3;
        }
        if (hasNumberedToken(key, "sportv", 2)) {
            return 2;
        }
        if (key.contains("sportv")) {
            return 1;
        }
        return -1;
    }

    /**
     * Finds prefix plus number not followed by another digit, and keeps searching past each
     * rejected match. In "espn10espn1" the first match fails on the '0', but the second one ends
     * the string and succeeds.
     */
    private static boolean hasNumberedToken(String key, String prefix, int number) {
        String needle = prefix + number;
        int index = key.indexOf(needle);
        while (index >= 0) {
            int end = index + needle.length();
            if (end >= key.length() || !Character.isDigit(key.charAt(end))) {
                return true;
            }
            index = key.indexOf(needle, end);
        }
        return false;
    }

    private static boolean containsAny(String key, String... needles) {
        for (String needle : needles) {
            if (key.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decomposes to NFD and removes combining marks; on any Throwable the input comes back
     * unchanged.
     */
    private static String stripAccents(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        try {
            String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
            return normalized.replaceAll("\\p{M}+", "");
        } catch (Throwable ignored) {
            return value;
        }
    }
}
