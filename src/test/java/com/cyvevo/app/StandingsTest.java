/*
 * Covers the football standings readers: the league list, a league's table rows, which slugs are
 * knockout or group competitions, the coloured zones on a table, and the knockout bracket.
 * LeagueStandingsParser returns a StandingsResult that is Table, Empty or Knockout; a knockout
 * slug gives Knockout even for an empty body, and the bracket itself is read separately by
 * ChaveamentoParser. JSON is written with single quotes and converted by json().
 */
package com.cyvevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvevo.app.data.ChaveamentoParser;
import com.cyvevo.app.data.CompetitionFormat;
import com.cyvevo.app.data.CompetitionFormats;
import com.cyvevo.app.data.KnockoutBracket;
import com.cyvevo.app.data.KnockoutPhase;
import com.cyvevo.app.data.KnockoutTie;
import com.cyvevo.app.data.League;
import com.cyvevo.app.data.LeagueStandingsParser;
import com.cyvevo.app.data.StandingRow;
import com.cyvevo.app.data.StandingsResult;
import com.cyvevo.app.data.StandingsZone;

import java.util.List;

import org.junit.Test;

/** League tables, competition formats with their zones, and knockout brackets. */
public class StandingsTest {

    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    @Test
    public void leaguesAndTableRowsAreRead() {
        // The entry without a slug and the bare number are dropped.
        List<League> leagues = LeagueStandingsParser.INSTANCE.parseLeagues(json(
                "{'ligas':[{'nome':'Brasileirão','slug':'brasileirao_a','img_liga':'a.png'},{'nome':'sem slug'},3]}"));
        assertEquals(List.of(new League("Brasileirão", "brasileirao_a", "a.png")), leagues);

        // Row 1 has full counts with j as a string; row 2 has only goal difference, form and
        // group.
        StandingsResult result = LeagueStandingsParser.INSTANCE.parseStandings(json("{'tabela':["
                + "{'pos':1,'team':'Flamengo','img_team':'f.png','j':'10','v':7,'e':2,'d':1,'gp':20,'gc':8,'pts':23},"
                + "{'pos':2,'team':'Palmeiras','sg':5,'form':'VVEDV','grupo':'A'}]}"),
                "brasileirao_a", "Brasileirão");
        StandingsResult.Table table = (StandingsResult.Table) result;
        assertEquals(CompetitionFormat.LEAGUE, table.getFormat());
        // The missing sg is computed as gp minus gc, 20 - 8 = 12; the missing form becomes "-----"
        // and the missing grupo null.
        assertEquals(new StandingRow(1, "Flamengo", "f.png", 10, 7, 2, 1, 20, 8, 12, 23, "-----", null),
                table.getRows().get(0));
        // Missing counts default to 0 and the missing image to "", while the given sg of 5 is kept
        // as is.
        assertEquals(new StandingRow(2, "Palmeiras", "", 0, 0, 0, 0, 0, 0, 5, 0, "VVEDV", "A"),
                table.getRows().get(1));

        // A body without tabela and an empty tabela both give Empty.
        assertEquals(StandingsResult.Empty.INSTANCE,
                LeagueStandingsParser.INSTANCE.parseStandings(json("{'error':'sem dados'}"), "brasileirao_a", "B"));
        assertEquals(StandingsResult.Empty.INSTANCE,
                LeagueStandingsParser.INSTANCE.parseStandings(json("{'tabela':[]}"), "brasileirao_a", "B"));
    }

    @Test
    public void competitionFormatsDecideKnockoutAndZones() {
        CompetitionFormats formats = CompetitionFormats.INSTANCE;
        assertEquals(CompetitionFormat.LEAGUE_PHASE, formats.of("champions_league"));
        assertEquals(CompetitionFormat.GROUP, formats.of("libertadores"));
        assertEquals(CompetitionFormat.KNOCKOUT, formats.of("copa_brasil"));
        assertEquals(CompetitionFormat.KNOCKOUT, formats.of("league_cup"));
        assertEquals(CompetitionFormat.LEAGUE, formats.of("premier_league"));
        // A knockout slug returns Knockout carrying the display name, even for the empty body
        // "{}".
        assertEquals(new StandingsResult.Knockout("Copa do Brasil"),
                LeagueStandingsParser.INSTANCE.parseStandings("{}", "copa_brasil", "Copa do Brasil"));

        // For a 20-team league, zone index 3 covers positions 17 to 20; zoneColorFor returns the
        // colour of the zone holding a position, and null for mid-table position 14.
        List<StandingsZone> zones = formats.zones("brasileirao_a", CompetitionFormat.LEAGUE, 20);
        assertEquals(new StandingsZone(17, 20, "Rebaixamento", 4291176488L), zones.get(3));
        assertEquals(Long.valueOf(4281236786L), formats.zoneColorFor(1, zones));
        assertNull(formats.zoneColorFor(14, zones));
        // A slug with no zones defined gets an empty list.
        assertTrue(formats.zones("premier_league", CompetitionFormat.LEAGUE, 20).isEmpty());
    }

    @Test
    public void knockoutBracketKeepsPhasesTiesAndLegs() {
        // The second phase has no ties and is dropped, so one phase remains.
        KnockoutBracket bracket = ChaveamentoParser.INSTANCE.parse(json("{'tem_mata_mata':true,"
                + "'liga_nome':'Copa do Brasil','liga_slug':'copa_brasil','fases':["
                + "{'ordem':1,'fase':'Oitavas','round_name':'R16','confrontos':[{'time1':'Flamengo','time1_id':1,"
                + "'time2':'Vasco','time2_id':2,'agg1':3,'agg2':1,'ida_volta':true,'vencedor':1,'decidido':true,"
                + "'status':'ft','legs':[{'placar':'2-0','status':'ft','mandante_id':1,'data':'2025-05-01'},"
                + "{'status':'agendado','mandante_id':2,'data':'2025-05-08'}]}]},"
                + "{'ordem':2,'fase':'Quartas','confrontos':[]}]}"));

        assertEquals("Copa do Brasil", bracket.getLigaNome());
        assertEquals(1, bracket.getFases().size());
        KnockoutPhase phase = bracket.getFases().get(0);
        assertEquals("Oitavas", phase.getFase());
        KnockoutTie tie = phase.getConfrontos().get(0);
        assertEquals("Vasco", tie.getTime2());
        assertEquals(3, tie.getAgg1());
        // Penalty values absent from the tie are null.
        assertNull(tie.getPen1());
        assertTrue(tie.getIdaVolta());
        assertEquals("2-0", tie.getLegs().get(0).getPlacar());
        // A leg without a score keeps placar null.
        assertNull(tie.getLegs().get(1).getPlacar());

        // A false knockout flag or a top-level array gives null.
        assertNull(ChaveamentoParser.INSTANCE.parse(json("{'tem_mata_mata':false,'fases':[]}")));
        assertNull(ChaveamentoParser.INSTANCE.parse("[]"));
        // A tie given as an empty object still counts, so the bracket is not empty.
        assertFalse(ChaveamentoParser.INSTANCE.parse(json("{'tem_mata_mata':true,'fases':[{'confrontos':[{}]}]}"))
                .isEmpty());
    }
}
