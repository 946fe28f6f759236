/*
 * Scales and spaces TV screens. The OSD bar's padding, title and quality chips grow with a layout
 * scale read by reflection. Browse grids, sidebar buttons and game cards get padding and margins
 * from dimension resources, each with a fixed fallback. Views and dimensions are looked up by
 * name, so a missing id is skipped and a missing resource is replaced by its fallback. On the
 * legacy compatibility profile, letter spacing is reset to zero across the OSD tree. Depth goes
 * through translationZ when the profile prefers it.
 */
package com.belbenix.unitvpro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Kit visual dedicado para TV grande: spacing, escala e OSD.
 */
public final class TvVisualKit {

    private TvVisualKit() {}

    /**
     * Returns the scale only when the reflective call yields a Float strictly between 0.5 and 2.5.
     * A value of 2.5, a non-Float result or any exception gives 1.
     */
    public static float layoutScale(Context ctx) {
        try {
            Class<?> fixed = Class.forName("com.belbenix.unitvpro.FixedTvDisplay");
            Object v = fixed.getMethod("getLayoutScale").invoke(null);
            if (v instanceof Float) {
                float f = ((Float) v).floatValue();
                if (f > 0.5f && f < 2.5f) return f;
            }
        } catch (Throwable ignored) {
        }
        return 1f;
    }

    public static void applyToOsdBar(Activity activity, View osdBar) {
        if (activity == null || osdBar == null) return;
        float scale = layoutScale(activity);
        // A scale within 0.02 of 1 (say 1.01) on a non-legacy device leaves the bar's sizes as
        // laid out.
        if (Math.abs(scale - 1f) < 0.02f && !TvCompatProfile.isLegacy()) {
            clearLegacyLetterSpacing(osdBar);
            return;
        }
        Resources r = activity.getResources();
        int padH = dimen(r, "tv_osd_padding_h", 28);
        int padV = dimen(r, "tv_osd_padding_v", 14);
        int chipH = dimen(r, "tv_osd_chip_h", 32);
        int chipPadH = dimen(r, "tv_osd_chip_pad_h", 14);
        float titleSp = dimenSp(r, "tv_osd_title_sp", 20f);
        float chipSp = dimenSp(r, "tv_osd_chip_sp", 13f);
        // Pixel values are multiplied by the scale and rounded. With the fallback 28 and a scale
        // of 1.5, the horizontal padding becomes 42.
        int padHPx = Math.round(padH * scale);
        int padVPx = Math.round(padV * scale);
        int chipHPx = Math.round(chipH * scale);
        int chipPadHPx = Math.round(chipPadH * scale);

        // Padding goes to each direct child of tv_osd_root, or of the bar itself when that id is
        // absent.
        View root = osdBar.findViewById(id(activity, "tv_osd_root"));
        if (root == null) root = osdBar;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child != null) {
                    child.setPadding(padHPx, padVPx, padHPx, padVPx);
                }
            }
        }
        TextView title = (TextView) osdBar.findViewById(id(activity, "tv_osd_channel_name"));
        if (title != null) {
            // Text size is sp times the scale, so the fallback 20 at a scale of 1.5 gives 30 sp.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp * scale);
            clearLetterSpacing(title);
        }
        String[] chipNames = PlayerOsdKit.QUALITY_CHIP_NAMES;
        for (String name : chipNames) {
            View chip = osdBar.findViewById(id(activity, name));
            // Hidden chips, and chips that are not TextViews, keep their size and padding.
            if (chip instanceof TextView && chip.getVisibility() == View.VISIBLE) {
                TextView tv = (TextView) chip;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, chipSp * scale);
                ViewGroup.LayoutParams lp = tv.getLayoutParams();
                if (lp != null) {
                    lp.height = chipHPx;
                    tv.setLayoutParams(lp);
                }
                tv.setPadding(chipPadHPx, 0, chipPadHPx, 0);
                clearLetterSpacing(tv);
            }
        }
        // Runs last so that on legacy devices the whole bar loses letter spacing, not just the
        // title and chips.
        clearLegacyLetterSpacing(osdBar);
    }

    /**
     * Converts dp to pixels by display density, rounded: 10 dp at density 1.5 gives 15. A null
     * context returns the input unchanged.
     */
    public static int dp(Context ctx, int dp) {
        if (ctx == null) return dp;
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** Padding lateral dos grids e margem dos botões laterais de jogos. */
    public static void applyBrowseDimens(Activity activity) {
        if (activity == null) return;
        Resources r = activity.getResources();
        // Each lookup falls back to a second resource and then to a constant. Padding is
        // tv_browse_padding_h, else app_content_padding_h, else 10.
        int padH = dimen(r, "tv_browse_padding_h", dimen(r, "app_content_padding_h", 10));
        int gap = dimen(r, "tv_grid_card_margin", dimen(r, "app_grid_card_margin", 8));
        applyRootPadding(activity, "games_grid", padH);
        applyRootPadding(activity, "movies_grid", padH);
        applyRootPadding(activity, "series_grid", padH);
        applyRootPadding(activity, "main_grid", padH);
        applyRootPadding(activity, "kids_grid", padH);
        applyRootPadding(activity, "anime_grid", padH);
        applySidebarCardMargin(activity, "btn_games_todos", gap);
        applySidebarCardMargin(activity, "btn_games_calendario", gap);
        applySidebarCardMargin(activity, "btn_games_classificacao", gap);
    }

    public static void applyGameCardSpacing(View card) {
        if (card == null) return;
        Resources r = card.getContext().getResources();
        // The horizontal margin falls back to the grid card margin and then to 8. The vertical gap
        // falls back to 6.
        int margin = dimen(r, "tv_game_card_margin_h", dimen(r, "tv_grid_card_margin", 8));
        int vGap = dimen(r, "tv_game_card_margin_v", 6);
        ViewGroup.LayoutParams lp = card.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.leftMargin = margin;
            mlp.rightMargin = margin;
            mlp.topMargin = vGap;
            mlp.bottomMargin = vGap;
            card.setLayoutParams(mlp);
        } else if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.leftMargin = margin;
            llp.rightMargin = margin;
            llp.topMargin = vGap;
            llp.bottomMargin = vGap;
            card.setLayoutParams(llp);
        }
        // Flattens the card to zero depth after its spacing is set.
        applyCardElevation(card, 0f);
    }

    public static void applyGameListSpacing(Activity activity) {
        if (activity == null) return;
        View list = activity.findViewById(activity.getResources()
                .getIdentifier("games_dynamic_list", "id", activity.getPackageName()));
        if (!(list instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null || !isGameCard(child)) continue;
            applyGameCardSpacing(child);
        }
    }

    /**
     * A String tag starting with a brace counts as a game card. Without a String tag, any view
     * with a real id counts.
     */
    private static boolean isGameCard(View child) {
        Object tag = child.getTag();
        if (tag instanceof String) {
            return ((String) tag).startsWith("{");
        }
        return child.getId() != View.NO_ID && child.getId() != 0;
    }

    private static void applyRootPadding(Activity activity, String idName, int padH) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = id != 0 ? activity.findViewById(id) : null;
        if (v != null) {
            // Only the left and right padding change. Top and bottom keep their current values.
            v.setPadding(padH, v.getPaddingTop(), padH, v.getPaddingBottom());
        }
    }

    private static void applySidebarCardMargin(Activity activity, String idName, int margin) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = id != 0 ? activity.findViewById(id) : null;
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Sets one margin on all four sides. Views whose layout params carry no margins are left
        // unchanged.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.leftMargin = margin;
            mlp.rightMargin = margin;
            mlp.topMargin = margin;
            mlp.bottomMargin = margin;
            v.setLayoutParams(mlp);
        }
    }

    public static void applyCardElevation(View view, float dp) {
        if (view == null) return;
        float density = view.getResources().getDisplayMetrics().density;
        float px = dp * density;
        // A view's rendered depth is elevation plus translationZ. Each branch therefore puts the
        // whole amount in one of them and zeroes the other.
        if (TvCompatProfile.preferTranslationZOverElevation()) {
            view.setTranslationZ(px);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setElevation(0);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(px);
            view.setTranslationZ(0);
        } else {
            view.setTranslationZ(px);
        }
    }

    private static void clearLegacyLetterSpacing(View root) {
        // Recurses through the whole view tree, but only on the legacy profile.
        if (!TvCompatProfile.isLegacy() || root == null) return;
        if (root instanceof TextView) {
            clearLetterSpacing((TextView) root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                clearLegacyLetterSpacing(g.getChildAt(i));
            }
        }
    }

    private static void clearLetterSpacing(TextView tv) {
        if (tv == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tv.setLetterSpacing(0f);
        }
    }

    /**
     * Looked up by name in package com.belbenix.unitvpro; a missing id or a lookup error gives the
     * fallback.
     */
    private static int dimen(Resources r, String name, int fb) {
        int id = r != null ? r.getIdentifier(name, "dimen", "com.belbenix.unitvpro") : 0;
        if (id == 0) return fb;
        try {
            return r.getDimensionPixelSize(id);
        } catch (Throwable t) {
            return fb;
        }
    }

    private static float dimenSp(Resources r, String name, float fb) {
        int id = r.getIdentifier(name, "dimen", "com.belbenix.unitvpro");
        if (id == 0) return fb;
        try {
            // Converts the pixel dimension back to sp, which setTextSize then uses: 30 px at a
            // scaled density of 1.5 gives 20.
            return r.getDimension(id) / r.getDisplayMetrics().scaledDensity;
        } catch (Throwable t) {
            return fb;
        }
    }

    /**
     * Ids are resolved in the activity's package. Dimensions, by contrast, use the fixed package
     * name.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
