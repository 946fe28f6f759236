/*
 * Tunes the player overlay on the details screen: the two team-name labels are forced to one line,
 * and a "home x away" score line is built from match JSON, with "-" for any missing side.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Overlay sobre o ExoPlayer na tela de detalhes.
 */
public final class GameMatchPlayerOverlayHelper {

    private static final int ID_OV_HOME_NAME = 0x7f0a03c9;
    private static final int ID_OV_AWAY_NAME = 0x7f0a03cd;

    private GameMatchPlayerOverlayHelper() {}

    public static void tuneOverlayNames(Activity activity) {
        if (activity == null) {
            return;
        }
        // IDs absent from the layout give null and are skipped.
        tuneName((TextView) activity.findViewById(ID_OV_HOME_NAME));
        tuneName((TextView) activity.findViewById(ID_OV_AWAY_NAME));
    }

    private static void tuneName(TextView tv) {
        if (tv == null) {
            return;
        }
        tv.setMaxLines(1);
        tv.setSingleLine(true);
    }

    /**
     * For example, {"placar_time1":"2"} with no second key gives "2 x -", and null data gives "- x
     * -".
     */
    public static String scoreLine(JSONObject data) {
        if (data == null) {
            return "- x -";
        }
        return formatPart(data, "placar_time1") + " x " + formatPart(data, "placar_time2");
    }

    /**
     * Trimmed text is used unless it is empty or the literal "null". Otherwise a numeric raw value
     * is truncated by intValue, so 2.7 becomes "2".
     */
    private static String formatPart(JSONObject data, String key) {
        String v = GameStatusHelper.optTrim(data, key);
        if (v.length() > 0 && !"null".equalsIgnoreCase(v)) {
            return v;
        }
        if (data.has(key) && !data.isNull(key)) {
            Object raw = data.opt(key);
            if (raw instanceof Number) {
                return String.valueOf(((Number) raw).intValue());
            }
        }
        return "-";
    }
}
