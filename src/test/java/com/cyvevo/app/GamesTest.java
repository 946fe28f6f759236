/*
 * Tests the sports side's JSON readers and formatters as plain JUnit: the home highlights feed, a
 * game read from nested or flat keys and turned into the card's time line and sort rank, the match
 * centre's lineups, statistics and incidents, and how image paths become full URLs. JSON is
 * written with single quotes and converted by json(); object() parses it into a JsonObject for
 * readers that take a parsed tree. The live case takes its kick-off time from the current clock in
 * America/Sao_Paulo, so its expected state holds whenever the test runs.
 */
package com.cyvevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvevo.app.data.GameCardFormatter;
import com.cyvevo.app.data.GameEntry;
import com.cyvevo.app.data.GameImageUrl;
import com.cyvevo.app.data.GameJsonCompat;
import com.cyvevo.app.data.GameMatchParser;
import com.cyvevo.app.data.GameStatusHelper;
import com.cyvevo.app.data.Highlight;
import com.cyvevo.app.data.HighlightParser;
import com.cyvevo.app.data.MatchIncident;
import com.cyvevo.app.data.MatchPlayer;
import com.cyvevo.app.data.MatchStat;
import com.cyvevo.app.data.TeamLineup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonObject;

import org.junit.Test;

/** Home highlights, the games feed's JSON, the game card line and the match centre's details. */
public class GamesTest {

    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    private static JsonObject object(String singleQuoted) {
        return (JsonObject) Json.Default.parseToJsonElement(json(singleQuoted));
    }

    @Test
    public void highlightsAreReadWithBadgesAndBackdropFallback() {
        // Four items: a movie with a string id, one with id 0, a series, and a bare number.
        List<Highlight> items = HighlightParser.INSTANCE.parse(json("{'items':["
                + "{'content_id':'12','title':'Filme','image_url':'p.jpg','fanart_url':'f.jpg','badge_type':'top1'},"
                + "{'content_id':0,'title':'sem id'},"
                + "{'content_id':5,'content_type':'series','backdrop_url':'null','background_image_url':'b.jpg',"
                + "'badge_label':'EXCLUSIVO','media_age':'14'},7]}"));

        // Id 0 and the non-object 7 are dropped.
        assertEquals(2, items.size());
        // content_type defaults to movie, fanart_url fills the backdrop, badge_type top1 becomes
        // the label TOP 1, and absent fields are empty strings.
        assertEquals(new Highlight(12, "movie", "Filme", "p.jpg", "f.jpg", "", "TOP 1", "", "", ""), items.get(0));
        assertEquals("series", items.get(1).getContentType());
        // A backdrop_url holding the text null counts as absent, so background_image_url is used.
        assertEquals("b.jpg", items.get(1).getBackdropUrl());
        assertEquals("EXCLUSIVO", items.get(1).getBadgeLabel());
        // media_age is exposed as the age rating.
        assertEquals("14", items.get(1).getAgeRating());
        assertTrue(HighlightParser.INSTANCE.parse("oops").isEmpty());
    }

    @Test
    public void gameJsonIsReadFromNestedOrFlatKeysAndFormattedForTheCard() {
        // Home team from a nested object, away team from the flat keys time2_nome and img_time2,
        // league from a nested nome; the scores come as a string and a number.
        GameEntry finished = GameJsonCompat.INSTANCE.parse(object("{'time1':{'nome':'Flamengo','img':'f.png'},"
                + "'time2_nome':'Vasco','img_time2':'v.png','liga':{'nome':'Carioca'},'data_jogo':'2020-01-05',"
                + "'horario':'Horário: 16:00 BRT','status':' Encerrado ','placar_time1':'2','placar_time2':1}"));
        assertEquals("Flamengo x Vasco", finished.getTitle());
        assertEquals("v.png", finished.getAwayImage());
        assertEquals("Carioca", finished.getLeagueName());
        // The time is cut to HH:mm out of the surrounding text, and the status is trimmed and
        // lower-cased.
        assertEquals("16:00", finished.getHorario());
        assertEquals("encerrado", finished.getStatus());
        // A finished game shows its score instead of a time, and sortRank gives it 2.
        assertEquals("2 - 1", GameCardFormatter.INSTANCE.formatTimeLine(finished));
        assertEquals(2, GameStatusHelper.INSTANCE.sortRank(finished));

        GameEntry later = GameJsonCompat.INSTANCE.parse(object(
                "{'time1_nome':'A','time2_nome':'B','data_jogo':'2099-12-31','horario':'21:30','status':'Agendado'}"));
        // A scheduled game shows day/month and time; the 2099 date keeps it in the future whenever
        // the test runs.
        assertEquals("31/12 · 21:30", GameCardFormatter.INSTANCE.formatTimeLine(later));

        // Formats the present moment in that zone, so the game's horario is the current minute
        // there.
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        hm.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        GameEntry live = GameJsonCompat.INSTANCE.parse(object("{'time1_nome':'A','time2_nome':'B','horario':'"
                + hm.format(new Date()) + "','status':'ao_vivo','current_minute':'35','period':'1T'}"));
        // ao_vivo with a kick-off of now gives LIVE, and the card then shows minute and period.
        assertEquals(GameStatusHelper.EffectiveState.LIVE, GameStatusHelper.INSTANCE.effectiveState(live));
        assertEquals("35' · 1T", GameCardFormatter.INSTANCE.formatTimeLine(live));
    }

    @Test
    public void matchDetailsGiveLineupStatsAndIncidents() {
        // Home has a formation, two starters and a bench; away has no lineup. Stats carry
        // possession for both sides and fouls only for home.
        JsonObject raw = object("{'lineups':{'home':{'formation':'4-3-3',"
                + "'players':[{'player_id':1,'name':'Gabigol','jersey_number':9,'position':'F','img_url':'g.png',"
                + "'goals':1,'sub_out':'70','replaced_by_player_id':2},{'player_id':3,'name':'Rossi','position':'G'}],"
                + "'bench':[{'player_id':2,'name':'Pedro','position':'F'}]}},"
                + "'live_stats':{'home':{'ball_possession':55,'fouls':'10'},'away':{'ball_possession':45}},"
                + "'incidents':[{'minute':12,'type':'goal'},{'minute':'30','type':'var','text':'VAR checa'}]}");

        TeamLineup lineup = GameMatchParser.INSTANCE.parseLineup(raw, "home");
        assertEquals("4-3-3", lineup.getFormation());
        // The jersey number becomes a string, and sub_out with replaced_by_player_id sets the
        // substitution flag and takes the replacement's name from the bench by player id.
        assertEquals(new MatchPlayer("Gabigol", "9", "F", "g.png", false, false, true, 1, "Pedro"),
                lineup.getStarters().get(0));
        assertEquals("Pedro", lineup.getBench().get(0).getName());
        // linesFor groups starters by position, with the goalkeeper line before the forwards.
        assertEquals(List.of(List.of(lineup.getStarters().get(1)), List.of(lineup.getStarters().get(0))),
                GameMatchParser.INSTANCE.linesFor(lineup));
        // A side with no lineup gives null rather than an empty lineup.
        assertNull(GameMatchParser.INSTANCE.parseLineup(raw, "away"));

        // Only possession is emitted, as percentages; fouls, present for home only, gives no row.
        assertEquals(List.of(new MatchStat("Posse de bola", "55%", "45%")), GameMatchParser.INSTANCE.parseStats(raw));
        // A goal without text gets a default label, the string minute is kept as given, and a
        // given text replaces the default.
        assertEquals(List.of(new MatchIncident("12", "goal", "⚽ Gol"), new MatchIncident("30", "var", "VAR checa")),
                GameMatchParser.INSTANCE.parseIncidents(raw));
    }

    @Test
    public void gameImagePathsBecomeUrls() {
        // Paths with or without a leading slash or an images/ prefix resolve under the same base;
        // an absolute URL is returned unchanged and a blank path gives an empty string.
        assertEquals("https://media-host.example/api-jogos/images/teams/fla.png",
                GameImageUrl.INSTANCE.resolve("/teams/fla.png"));
        assertEquals("https://media-host.example/api-jogos/images/x.png", GameImageUrl.INSTANCE.resolve("images/x.png"));
        assertEquals("https://cdn.other/x.png", GameImageUrl.INSTANCE.resolve("https://cdn.other/x.png"));
        assertEquals("", GameImageUrl.INSTANCE.resolve(" "));
    }
}
