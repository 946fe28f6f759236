package com.belbenix.unitvpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agenda de todos os jogos por data: uma faixa de datas (ontem até daqui a 5 dias), a lista do dia
 * escolhido, lembretes por jogo e a abertura da partida. A rede roda em LoadRunnable, fora da UI.
 */
public class AllGamesScheduleActivity extends AppCompatActivity {

    private static final String PREFS = "GAMES_REMINDERS";
    private static final long REMINDER_TICK_MS = 60_000L;
    private static final int DAYS_BACK = 1;
    private static final int DAYS_FORWARD = 5;
    private static final TimeZone BR = TimeZone.getTimeZone("America/Sao_Paulo");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AllGamesScheduleActivity$ReminderTickRunnable reminderTick =
            new AllGamesScheduleActivity$ReminderTickRunnable(this);
    LinearLayout dates;
    LinearLayout list;
    TextView status;
    String selectedDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_games_schedule);
        dates = findViewById(R.id.ags_dates);
        list = findViewById(R.id.ags_list);
        status = findViewById(R.id.ags_status);
        findViewById(R.id.ags_back).setOnClickListener(new AllGamesScheduleActivity$BackClickListener(this));
        String today = buildDateStrip();
        onDatePicked(today);
        handler.postDelayed(reminderTick, REMINDER_TICK_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(reminderTick);
        super.onDestroy();
    }

    /** Um botão por data; devolve a data de hoje (yyyy-MM-dd, São Paulo). */
    private String buildDateStrip() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        iso.setTimeZone(BR);
        SimpleDateFormat label = new SimpleDateFormat("EEE dd/MM", new Locale("pt", "BR"));
        label.setTimeZone(BR);
        Calendar day = Calendar.getInstance(BR);
        day.add(Calendar.DAY_OF_MONTH, -DAYS_BACK);
        String today = "";
        for (int offset = -DAYS_BACK; offset <= DAYS_FORWARD; offset++) {
            String dateIso = iso.format(day.getTime());
            if (offset == 0) today = dateIso;
            TextView button = new TextView(this);
            button.setText(offset == 0 ? "Hoje" : offset == -1 ? "Ontem" : offset == 1 ? "Amanhã" : label.format(day.getTime()));
            button.setTag(dateIso);
            button.setTextColor(0xFFFFFFFF);
            button.setPadding(24, 12, 24, 12);
            button.setFocusable(true);
            button.setClickable(true);
            button.setBackgroundResource(R.drawable.bg_item_selector);
            button.setOnClickListener(new AllGamesScheduleActivity$DateClickListener(this, dateIso));
            dates.addView(button);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return today;
    }

    public void onDatePicked(String dateIso) {
        selectedDate = dateIso;
        for (int i = 0; i < dates.getChildCount(); i++) {
            View button = dates.getChildAt(i);
            button.setSelected(dateIso.equals(button.getTag()));
        }
        status.setText("Carregando jogos…");
        new Thread(new AllGamesScheduleActivity$LoadRunnable(this, dateIso)).start();
    }

    /** Monta a lista do dia; json vazio é falha de carga. Respostas de outra data são ignoradas. */
    public void applyScheduleJson(String json, String dateIso) {
        if (isFinishing() || !dateIso.equals(selectedDate)) return;
        JSONArray jogos = new JSONArray();
        try {
            if (!json.isEmpty()) jogos = AllGamesScheduleBindHelper.limitGames(new JSONObject(json).optJSONArray("jogos"));
        } catch (Exception e) {
            AllGamesScheduleBindHelper.logBindError("applyScheduleJson", e);
        }
        list.removeAllViews();
        SharedPreferences reminders = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (int i = 0; i < jogos.length(); i++) {
            JSONObject game = jogos.optJSONObject(i);
            if (game == null) continue;
            try {
                View row = getLayoutInflater().inflate(R.layout.item_game_card, list, false);
                AllGamesScheduleBindHelper.bindCard(this, row, game);
                View reminder = row.findViewById(R.id.reminder_btn);
                reminder.setVisibility(View.VISIBLE);
                reminder.setSelected(reminders.contains(game.optString("id")));
                reminder.setOnClickListener(new AllGamesScheduleActivity$ReminderIconClickListener(this));
                row.setOnKeyListener(new AllGamesScheduleActivity$ReminderRowKeyListener(reminder));
                row.setOnClickListener(new AllGamesScheduleActivity$OpenDetailsListener(this, game.toString()));
                list.addView(row);
            } catch (Exception e) {
                AllGamesScheduleBindHelper.logBindError("row " + i, e);
            }
        }
        status.setText(json.isEmpty() ? "Não foi possível carregar os jogos."
                : jogos.length() == 0 ? "Nenhum jogo nesta data." : jogos.length() + " jogo(s)");
        notifyReminderChanges(jogos);
    }

    /** Liga ou desliga o lembrete do card que tem o foco, guardando o estado atual do jogo. */
    public void toggleReminderFromFocusedCard() {
        View card = getCurrentFocus();
        while (card != null && card.getId() != R.id.game_card) {
            ViewParent parent = card.getParent();
            card = parent instanceof View ? (View) parent : null;
        }
        if (card == null || !(card.getTag() instanceof JSONObject)) return;
        JSONObject game = (JSONObject) card.getTag();
        String id = game.optString("id");
        SharedPreferences reminders = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean on = !reminders.contains(id);
        if (on) {
            reminders.edit().putString(id, GameListCardHelper.reminderStatusKey(game)).apply();
        } else {
            reminders.edit().remove(id).apply();
        }
        card.findViewById(R.id.reminder_btn).setSelected(on);
        Toast.makeText(this, (on ? "Lembrete ativado: " : "Lembrete removido: ") + title(game), Toast.LENGTH_SHORT).show();
    }

    /** Recarrega a data na tela; applyScheduleJson avisa os lembretes cujo jogo mudou de estado. */
    public void runReminderTick() {
        if (isFinishing()) return;
        if (!selectedDate.isEmpty()) new Thread(new AllGamesScheduleActivity$LoadRunnable(this, selectedDate)).start();
        handler.postDelayed(reminderTick, REMINDER_TICK_MS);
    }

    private void notifyReminderChanges(JSONArray jogos) {
        SharedPreferences reminders = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (int i = 0; i < jogos.length(); i++) {
            JSONObject game = jogos.optJSONObject(i);
            if (game == null || !reminders.contains(game.optString("id"))) continue;
            String now = GameListCardHelper.reminderStatusKey(game);
            if (now.equals(reminders.getString(game.optString("id"), now))) continue;
            reminders.edit().putString(game.optString("id"), now).apply();
            Toast.makeText(this, ("ao_vivo".equals(now) ? "Começou: " : "Terminou: ") + title(game), Toast.LENGTH_LONG).show();
        }
    }

    private static String title(JSONObject game) {
        JSONObject time1 = GameJsonCompat.optNested(game, "time1");
        JSONObject time2 = GameJsonCompat.optNested(game, "time2");
        return (time1 != null ? time1.optString("nome", "") : "") + " x " + (time2 != null ? time2.optString("nome", "") : "");
    }
}
