/*
 * Gets a team or league object as JSON for the side "time1", "time2" or "liga". The nested object
 * under that key is used when its nome or img is non-empty. Otherwise a new object is built from
 * the flat fields.
 */
package com.belbenix.unitvpro;

import org.json.JSONObject;

/**
 * Le time/liga como objeto aninhado ou, na falta dele, monta a partir dos campos planos.
 */
public final class GameJsonCompat {

    private GameJsonCompat() {
    }

    public static JSONObject optNested(JSONObject data, String side) {
        if (data == null) {
            return null;
        }
        JSONObject nested = data.optJSONObject(side);
        // A nested object with both nome and img empty is treated as absent, and the flat fields
        // are used instead.
        if (nested != null && (nested.optString("nome", "").length() > 0
                || nested.optString("img", "").length() > 0)) {
            return nested;
        }

        String nameKey;
        String imgKey;
        if ("time1".equals(side)) {
            nameKey = "time1_nome";
            imgKey = "img_time1";
        } else if ("time2".equals(side)) {
            nameKey = "time2_nome";
            imgKey = "img_time2";
        } else if ("liga".equals(side)) {
            nameKey = "liga_nome";
            imgKey = "img_liga";
        } else {
            // Any other side name, like null data, gives null.
            return null;
        }

        try {
            JSONObject out = new JSONObject();
            out.put("nome", data.optString(nameKey, ""));
            out.put("img", data.optString(imgKey, ""));
            // The slug always comes from liga_slug, even for the two team sides; missing fields
            // become empty strings.
            out.put("slug", data.optString("liga_slug", ""));
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }
}
