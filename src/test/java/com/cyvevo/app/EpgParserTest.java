/*
 * Checks that EpgParser turns a channel's EPG payload into EpgProgram values sorted by start time,
 * with Base64 titles and descriptions decoded and second timestamps scaled to milliseconds.
 * Robolectric is needed because android.util.Base64 builds the input. Unparseable or unrecognised
 * bodies give an empty list rather than an exception.
 */
package com.cyvevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.cyvevo.app.data.EpgParser;
import com.cyvevo.app.data.EpgProgram;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide: a channel's EPG payload becomes its programmes, in airing order, so now and next can be read off. */
@RunWith(RobolectricTestRunner.class)
public class EpgParserTest {

    /**
     * NO_WRAP keeps the encoded text on one line, so it can sit inside a JSON string.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void listingsAreDecodedAndSortedByStart() {
        // Four entries: a later programme with string timestamps, an earlier one with numeric
        // timestamps and desc instead of description, a zero-length one, and one with no title.
        String body = ("{'epg_listings':["
                + "{'title':'" + b64("Jornal da Noite") + "','description':'" + b64("Notícias") + "',"
                + "'start_timestamp':'1700003600','end_timestamp':'1700007200'},"
                + "{'title':'" + b64("Novela") + "','desc':'" + b64("Capítulo 12") + "',"
                + "'start_timestamp':1700000000,'end_timestamp':1700003600},"
                + "{'title':'" + b64("Sem duração") + "','start_timestamp':1700000000,'end_timestamp':1700000000},"
                + "{'description':'sem título','start_timestamp':1700000000,'end_timestamp':1700003600}]}")
                .replace('\'', '"');

        List<EpgProgram> programs = EpgParser.INSTANCE.parse(body);

        // Only two survive: start equal to end drops one entry, and a missing title drops another.
        assertEquals(2, programs.size());
        EpgProgram now = programs.get(0);
        EpgProgram next = programs.get(1);
        // Seconds 1700000000 become 1700000000000 ms, and sorting puts the earlier start first, so
        // index 0 is now and index 1 is next.
        assertEquals(new EpgProgram("Novela", "Capítulo 12", 1700000000000L, 1700003600000L), now);
        assertEquals(new EpgProgram("Jornal da Noite", "Notícias", 1700003600000L, 1700007200000L), next);
        assertEquals(now.getEndMillis(), next.getStartMillis());
    }

    @Test
    public void otherShapesMillisecondsAndPlainTitlesAreRead() {
        // A bare array with name, start and stop, already in milliseconds; these values are kept
        // as they are.
        String bare = "[{'name':'Filme','start':1700000000000,'stop':1700003600000}]".replace('\'', '"');
        List<EpgProgram> programs = EpgParser.INSTANCE.parse(bare);
        assertEquals(1, programs.size());
        // "Filme" is no valid base64, so it stays as given; no description gives "".
        assertEquals(new EpgProgram("Filme", "", 1700000000000L, 1700003600000L), programs.get(0));

        // A plain title that the lenient decoder would still read as base64 stays as given.
        String plain = "[{'name':'Jogo ao vivo','start':1700000000000,'stop':1700003600000}]".replace('\'', '"');
        assertEquals("Jogo ao vivo", EpgParser.INSTANCE.parse(plain).get(0).getTitle());

        // Invalid JSON and an object without a listing array both yield an empty list.
        assertTrue(EpgParser.INSTANCE.parse("not json").isEmpty());
        assertTrue(EpgParser.INSTANCE.parse("{\"other\":[]}").isEmpty());
    }
}
