/*
 * Shows league standings as a sidebar of leagues beside a table for the chosen league. onCreate
 * wires the views and starts a thread that fetches the leagues; the sidebar then calls
 * startStandingsLoad, whose thread fetches a table and posts applyStandings back to the UI thread.
 * lastRequestedNome is the state shared across these steps, and it keeps only the latest request's
 * table on screen. Rows are inflated from a layout and filled by bindRow. Group headers are added
 * either by row count or by each row's grupo field.
 */
package com.belbenix.unitvpro;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeagueStandingsActivity extends AppCompatActivity {

    LinearLayout sidebar;
    LinearLayout standingsList;
    TextView tvHeader;
    /**
     * Name of the most recently requested league. startStandingsLoad sets it from UI-thread
     * callers, and applyStandings compares replies against it.
     */
    private String lastRequestedNome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If enforce returns false, the layout is never set, the view fields stay null and no
        // league fetch starts. The null checks further down cover that case.
        if (!RuntimeHardening.enforce(this)) return;
        setContentView(R.layout.activity_league_standings);

        sidebar = findViewById(R.id.ls_sidebar);
        standingsList = findViewById(R.id.ls_list);
        tvHeader = findViewById(R.id.ls_header);

        View btnBack = findViewById(R.id.ls_back);
        if (btnBack != null) btnBack.setOnClickListener(new LeagueStandingsActivity$BackClickListener(this));

        new Thread(new LeagueStandingsActivity$LeaguesRunnable(this)).start();
    }

    /**
     * Each call starts its own thread, so replies can arrive out of order. Recording the name
     * first lets applyStandings ignore an earlier request that finishes later.
     */
    public void startStandingsLoad(final String slug, final String nome) {
        lastRequestedNome = nome;
        new Thread(new LeagueStandingsActivity$LoadRunnable(this, slug, nome)).start();
    }

    /**
     * Negative values are modes, not sizes: knockout shows a message, and by-field groups rows on
     * each row's grupo. Zero gives one ungrouped list, and a positive value inserts a header every
     * that many rows.
     */
    static final int GROUP_KNOCKOUT = -1;
    static final int GROUP_REGULAR  = 0;
    static final int GROUP_BY_FIELD = -2;

    public void applyStandings(String nome, JSONArray tabela, int groupSize) {
        // Example: clicking league A and then B sets this to B, so if A's reply arrives afterwards
        // it returns here. Two leagues with the same name are not told apart.
        if (lastRequestedNome != null && !lastRequestedNome.equals(nome)) return;
        if (groupSize == GROUP_KNOCKOUT) {
            showKnockoutMessage(nome);
            return;
        }
        if (isFinishing()) return;
        if (tvHeader != null) tvHeader.setText(nome);

        if (standingsList == null) return;
        standingsList.removeAllViews();

        int row = 0;

        // Rows with an empty grupo are skipped. A header is added each time grupo differs from the
        // previous row's, so rows must arrive sorted by group or a group's header repeats.
        if (groupSize == GROUP_BY_FIELD) {
            // MODO GRUPO POR CAMPO: grupo vindo direto do JSON
            String lastGrupo = "";
            for (int i = 0; i < tabela.length(); i++) {
                try {
                    JSONObject t = tabela.getJSONObject(i);
                    String grupoNome = t.optString("grupo", "");
                    if (!grupoNome.isEmpty()) {
                        if (!grupoNome.equals(lastGrupo)) {
                            addGroupHeaderStr(grupoNome);
                            lastGrupo = grupoNome;
                            row = 0;
                        }
                        View item = getLayoutInflater().inflate(R.layout.item_standing_row, standingsList, false);
                        bindRow(item, t);
                        // Row parity restarts at 0 after each header, so each group's first row
                        // gets the stronger 0x16FFFFFF stripe.
                        if (row % 2 == 0) item.setBackgroundColor(0x16FFFFFF);
                        else item.setBackgroundColor(0x08FFFFFF);
                        standingsList.addView(item);
                        row++;
                    }
                } catch (Exception e) { row++; }
            }
        } else {
            // MODO LOTE (REGULAR): grupo por contagem automatica
            int groupIndex = 0;
            for (int i = 0; i < tabela.length(); i++) {
                // With groupSize 4, indices 0, 4 and 8 add headers Grupo A, B and C. GROUP_REGULAR
                // adds no headers, and knockout returned earlier, so no negative modulus is taken
                // here.
                if (groupSize != GROUP_REGULAR && (i % groupSize == 0)) {
                    addGroupHeader(groupIndex++);
                    row = 0;
                }
                try {
                    JSONObject t = tabela.getJSONObject(i);
                    View item = getLayoutInflater().inflate(R.layout.item_standing_row, standingsList, false);
                    bindRow(item, t);
                    if (row % 2 == 0) item.setBackgroundColor(0x16FFFFFF);
                    else item.setBackgroundColor(0x08FFFFFF);
                    standingsList.addView(item);
                    row++;
                } catch (Exception e) { row++; }
            }
        }
    }

    // Exibe mensagem para competições em mata-mata (sem tabela)
    private void showKnockoutMessage(String competicao) {
        if (tvHeader != null) tvHeader.setText(competicao);
        if (standingsList != null) {
            standingsList.removeAllViews();
            TextView msg = new TextView(LeagueStandingsActivity.this);
            String texto =
                "Fase Eliminatoria - Mata-Mata\n\n" +
                "Esta competicao nao utiliza\n" +
                "tabela de pontos corridos.\n\n" +
                "Verifique o calendario de\n" +
                "jogos para acompanhar\n" +
                "os confrontos.";
            msg.setText(texto);
            msg.setTextColor(0xCCFFFFFF);
            msg.setTextSize(13);
            msg.setPadding(24, 24, 24, 24);
            standingsList.addView(msg);
        }
    }

    private void addGroupHeader(int idx) {
        TextView tv = new TextView(this);
        // The letter comes from adding idx to 'A', so idx 0 gives Grupo A and idx 2 gives Grupo C.
        tv.setText("Grupo " + (char)('A' + idx));
        tv.setTextColor(0xFFFFCC00);
        tv.setTextSize(11);
        tv.setBackgroundColor(0x33000000);
        tv.setPadding(8, 4, 8, 4);
        if (standingsList != null) standingsList.addView(tv);
    }

    private void addGroupHeaderStr(String grupoNome) {
        TextView tv = new TextView(this);
        tv.setText("Grupo " + grupoNome);
        tv.setTextColor(0xFFFFCC00);
        tv.setTextSize(11);
        tv.setBackgroundColor(0x33000000);
        tv.setPadding(8, 4, 8, 4);
        if (standingsList != null) standingsList.addView(tv);
    }

    private void bindRow(View item, JSONObject t) {
        TextView v;
        // Missing numeric keys show as 0 and missing strings as empty, so a partial row still
        // binds.
        String pos = Integer.toString(t.optInt("pos", 0));
        v = item.findViewById(R.id.item_std_pos); if (v != null) v.setText(pos);
        String team = t.optString("team", "");
        v = item.findViewById(R.id.item_std_name); if (v != null) v.setText(team);

        String logoUrl = t.optString("img_team", "");
        ImageView ivLogo = item.findViewById(R.id.item_std_logo);
        if (ivLogo != null) {
            if (logoUrl.length() != 0) {
                // Glide is not started for an activity that is finishing.
                if (!isFinishing()) {
                    Glide.with((Context) LeagueStandingsActivity.this).load(logoUrl).fitCenter().into(ivLogo);
                }
            }
        }

        String j    = Integer.toString(t.optInt("j",  0)); v = item.findViewById(R.id.item_std_j);  if (v != null) v.setText(j);
        String vv   = Integer.toString(t.optInt("v",  0)); v = item.findViewById(R.id.item_std_v);  if (v != null) v.setText(vv);
        String e    = Integer.toString(t.optInt("e",  0)); v = item.findViewById(R.id.item_std_e);  if (v != null) v.setText(e);
        String d    = Integer.toString(t.optInt("d",  0)); v = item.findViewById(R.id.item_std_d);  if (v != null) v.setText(d);
        String gp   = Integer.toString(t.optInt("gp", 0)); v = item.findViewById(R.id.item_std_gp); if (v != null) v.setText(gp);
        String gc   = Integer.toString(t.optInt("gc", 0)); v = item.findViewById(R.id.item_std_gc); if (v != null) v.setText(gc);
        int sg = t.optInt("sg", 0);
        StringBuilder sgBldr = new StringBuilder();
        // Zero and positive goal differences get a plus sign, so 5 shows as +5, 0 as +0 and -3 as
        // -3.
        if (sg >= 0) sgBldr.append("+");
        String sgStr = sgBldr.append(sg).toString();
        v = item.findViewById(R.id.item_std_sg); if (v != null) v.setText(sgStr);
        String pts  = Integer.toString(t.optInt("pts",0)); v = item.findViewById(R.id.item_std_pts); if (v != null) v.setText(pts);
        String form = t.optString("form", ""); v = item.findViewById(R.id.item_std_form); if (v != null) v.setText(form);
    }
}
