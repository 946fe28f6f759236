/*
 * Builds the subtitle line for the details screen by joining a four-digit year, a readable
 * duration and a type label with " | ", skipping any part that is empty. A duration arrives either
 * as clock text with colons or as a plain number, and both forms are reduced to whole minutes
 * before formatting.
 */
package com.belbenix.unitvpro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailsMetaFormatter {

    public static String buildStreamingSubtitle(String apiReleaseDate, String durationRaw, String tipoPainel) {
        StringBuilder sb = new StringBuilder();
        String year = extractYear(apiReleaseDate);
        if (year.length() > 0) {
            sb.append(year);
        }

        String dur = formatDurationLabel(durationRaw != null ? durationRaw : "");
        if (dur.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }

            sb.append(dur);
        }

        if (tipoPainel != null && tipoPainel.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }

            sb.append(tipoPainel);
        }

        // For example, ("2021-05-10", "7200", "Filme") gives "2021 | 2h | Filme". With no usable
        // part, a null type gives "N/A" and an empty type gives an empty string.
        String s = sb.toString();
        if (s.length() > 0) {
            return s;
        }

        return tipoPainel != null ? tipoPainel : "N/A";
    }

    public static String extractYear(String releaseDate) {
        String year = "";
        if (releaseDate != null && releaseDate.length() >= 4) {
            // The first run of four digits anywhere in the text is taken, so both "10/05/2021" and
            // "2021-05-10" give "2021".
            Matcher m = Pattern.compile("(\\d{4})").matcher(releaseDate);
            if (m.find()) {
                year = m.group(1);
            }
        }
        return year;
    }

    public static String formatDurationLabel(String duration) {
        if (duration == null) {
            return "";
        } else {
            String trimmed = duration.trim();
            if (trimmed.length() == 0) {
                return "";
            } else if (trimmed.contains(":")) {
                // Hours and minutes come from the first two parts, so "01:45:30" gives 105
                // minutes, shown as "1h 45min". These parses sit outside the try, so a non-numeric
                // part throws NumberFormatException to the caller.
                String[] parts = trimmed.split(":");
                if (parts.length >= 3) {
                    long totalMin = (Integer.parseInt(parts[0]) * 60) + Integer.parseInt(parts[1]);
                    // Seconds are parsed but not counted.
                    Integer.parseInt(parts[2]);
                    return formatMinutes(totalMin);
                } else if (parts.length >= 2) {
                    return formatMinutes((Integer.parseInt(parts[0]) * 60L) + Integer.parseInt(parts[1]));
                } else {
                    return "";
                }
            } else {
                try {
                    double v = Double.parseDouble(trimmed);
                    if (v <= 0.0d) {
                        return trimmed;
                    }

                    // Values above 600 are read as seconds and smaller ones as minutes. "5400"
                    // becomes 90 minutes and "90" stays 90, and both show as "1h 30min". Zero or
                    // negative input is returned as typed.
                    long totalMin = v > 600 ? ((long) v) / 60 : (long) v;
                    return formatMinutes(totalMin);
                } catch (Exception e) {
                    return trimmed;
                }
            }
        }
    }

    private static String formatMinutes(long totalMin) {
        // Zero minutes gives an empty label, so the subtitle drops its duration part. For example,
        // 45 gives "45 min" and 120 gives "2h".
        if (totalMin <= 0) {
            return "";
        }

        if (totalMin < 60) {
            return totalMin + " min";
        }

        long h = totalMin / 60;
        long m = totalMin % 60;
        StringBuilder out = new StringBuilder();
        out.append(h).append("h");
        if (m > 0) {
            out.append(" ").append(m).append("min");
        }

        return out.toString();
    }
}
