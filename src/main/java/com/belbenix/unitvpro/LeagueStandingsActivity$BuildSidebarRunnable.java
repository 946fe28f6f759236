/*
 * Runs on the UI thread after the league list has been fetched, and rebuilds the sidebar with one
 * focusable row per league showing a logo and the league name. Clicking a row starts a standings
 * load for that league's slug. The first league's standings are loaded at once, so a table appears
 * without a click.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeagueStandingsActivity$BuildSidebarRunnable implements Runnable {
    final LeagueStandingsActivity activity;
    final JSONArray leagues;

    public LeagueStandingsActivity$BuildSidebarRunnable(LeagueStandingsActivity a, JSONArray l) {
        this.activity = a; this.leagues = l;
    }

    @Override
    public void run() {
        LeagueStandingsActivity a = this.activity;
        JSONArray leaguesArr = this.leagues;

        // The activity may be closing by the time this runs, or the sidebar may be null if
        // onCreate returned early; in either case nothing is built.
        if (a.isFinishing() || a.sidebar == null) return;
        a.sidebar.removeAllViews();

        for (int i = 0; i < leaguesArr.length(); i++) {
            String nome, slug;
                try {
                    JSONObject liga = leaguesArr.getJSONObject(i);
                    nome = liga.optString("nome", "");
                    slug = liga.optString("slug", "");
                    String logoUrl = liga.optString("img_liga", "");

                    LinearLayout item = new LinearLayout(a);
                    item.setOrientation(LinearLayout.HORIZONTAL);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setFocusable(true);
                    item.setClickable(true);
                    item.setFocusableInTouchMode(true);
                    // Blocking descendant focus keeps D-pad focus on the whole row rather than on
                    // its image or text.
                    item.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    item.setPadding(8, 8, 8, 8);
                    item.setBackgroundResource(R.drawable.bg_item_selector);

                    ImageView iv = new ImageView(a);
                    LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(44, 44);
                    ivLp.rightMargin = 8;
                    iv.setLayoutParams(ivLp);
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // An empty img_liga leaves the image view blank instead of handing Glide an
                    // empty URL.
                    if (!logoUrl.isEmpty()) {
                        Glide.with((Context) a).load(logoUrl).fitCenter().into(iv);
                    }
                    item.addView(iv);

                    TextView tv = new TextView(a);
                    tv.setTextColor(Color.WHITE);
                    tv.setText(nome);
                    tv.setTextSize(13);
                    item.addView(tv);

                    item.setOnClickListener(new LeagueStandingsActivity$SidebarClickListener(a, slug, nome));
                    a.sidebar.addView(item);
                } catch (Exception e) { continue; }

                // Carregar a primeira liga automaticamente
                if (i == 0) {
                    a.startStandingsLoad(slug, nome);
                }
        }
    }
}
