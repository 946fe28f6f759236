/*
 * Tests the catalogue's parsers and mappers as plain JUnit, without Robolectric. Panel JSON
 * sections become channel collections, browse posters and slider artwork; database entity rows
 * become API stream models through the Observe flows; and live channels are collapsed across
 * quality variants and matched against a game's broadcaster names. Test JSON is written with
 * single quotes and turned into valid JSON by json(). Flows are read with runBlocking and
 * FlowKt.first, so each flow only needs to emit once.
 */
package com.cyvevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevo.app.data.BrowsePoster;
import com.cyvevo.app.data.BrowsePosters;
import com.cyvevo.app.data.BrowsePostersParser;
import com.cyvevo.app.data.CategoryKeywords;
import com.cyvevo.app.data.ChannelCollection;
import com.cyvevo.app.data.ChannelCollectionParser;
import com.cyvevo.app.data.GameChannelMatch;
import com.cyvevo.app.data.LiveChannelQuality;
import com.cyvevo.app.data.LiveStream;
import com.cyvevo.app.data.ObserveMovieCategoriesFlow;
import com.cyvevo.app.data.ObserveMoviesForCategoriesFlow;
import com.cyvevo.app.data.ObserveSeriesForCategoryFlow;
import com.cyvevo.app.data.SeriesStream;
import com.cyvevo.app.data.SliderArtwork;
import com.cyvevo.app.data.SliderArtworkParser;
import com.cyvevo.app.data.SliderArtworks;
import com.cyvevo.app.data.VodCategory;
import com.cyvevo.app.data.VodStream;
import com.cyvevo.app.data.XtreamModelsKt;
import com.cyvevo.app.data.db.VodCategoryEntity;
import com.cyvevo.app.data.db.VodMovieEntity;
import com.cyvevo.app.data.db.VodSeriesEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;

import org.junit.Test;

/** Channel collections, browse and slider posters, catalogue rows as streams, channel variants and game channels. */
public class CatalogTest {

    /**
     * Swaps every single quote for a double quote, so test data cannot contain apostrophes.
     */
    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /**
     * Blocks the test thread until the flow's first emission and returns it; a flow that never
     * emits would hang the test.
     */
    private static <T> T first(Flow<T> flow) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> FlowKt.first(flow, cont));
    }

    /**
     * The id is used both as the stream id and as the third constructor argument; the fourth is
     * empty and the last null.
     */
    private static LiveStream channel(int id, String name, String category) {
        return new LiveStream(id, name, id, "", category, null);
    }

    private static List<Integer> ids(List<LiveStream> channels) {
        List<Integer> ids = new ArrayList<>();
        for (LiveStream c : channels) ids.add(c.getStream_id());
        return ids;
    }

    @Test
    public void channelCollectionsNeedANameCoverAndCategories() {
        // Four groups: 3 has mixed category ids, 4 a blank cover, 5 no categories, and 6 its own
        // accent.
        List<ChannelCollection> groups = ChannelCollectionParser.INSTANCE.parse(json("{'groups':["
                + "{'id':'3','name':'Esportes','cover_url':'c.png','category_ids':[7,'8',{'x':1}]},"
                + "{'id':4,'name':'Sem capa','cover_url':' ','category_ids':[1]},"
                + "{'id':5,'name':'Vazio','cover_url':'v.png','category_ids':[]},"
                + "{'id':6,'name':'Cinema','cover_url':'k.png','accent':'#00FF00','category_ids':['9']}]}"));

        // Group 3 keeps 7 and '8' as the strings "7" and "8" and drops the object entry, and
        // without an accent it gets #E53935; groups 4 and 5 are dropped for the blank cover and
        // the empty list, and 6 keeps #00FF00.
        assertEquals(List.of(new ChannelCollection(3, "Esportes", "c.png", "#E53935", List.of("7", "8")),
                new ChannelCollection(6, "Cinema", "k.png", "#00FF00", List.of("9"))), groups);
        // A top-level array instead of an object gives an empty list, not an error.
        assertTrue(ChannelCollectionParser.INSTANCE.parse("[]").isEmpty());
        // A category name with accented letters matches the kids VOD keyword set.
        assertTrue(CategoryKeywords.INSTANCE.matches("Animação Infantil", CategoryKeywords.INSTANCE.getKIDS_VOD_CATEGORY()));
    }

    @Test
    public void browseAndSliderPostersAreReadPerSection() {
        // Kids entries are sorted by position, so content 4 (position 1) comes before 3; the
        // missing image becomes "", content_type defaults to movie, and content_id -1 is dropped.
        // Unknown keys such as extra are ignored.
        BrowsePosters posters = BrowsePostersParser.INSTANCE.parse(json("{'kids':["
                + "{'content_id':3,'title':'B','image_url':'b.jpg','position':2},{'content_id':4,'title':'A','position':1},"
                + "{'content_id':-1,'title':'x'}],'anime':[{'content_id':'9','content_type':'series'}],'extra':1}"));
        assertEquals(List.of(new BrowsePoster("movie", 4, "A", "", 1), new BrowsePoster("movie", 3, "B", "b.jpg", 2)),
                posters.getKids());
        // A section absent from the body reads as an empty list.
        assertTrue(posters.getExploreMovies().isEmpty());
        // The string content_id '9' is accepted, and content_type series is kept.
        assertEquals("series", posters.getAnime().get(0).getContentType());

        // The slide with an empty image_url is dropped, and kids, given as a string instead of an
        // array, reads as an empty list.
        SliderArtworks slides = SliderArtworkParser.INSTANCE.parse(json("{'movies':[{'content_id':1,'image_url':'m.jpg',"
                + "'title':'M'},{'content_id':2,'image_url':'','title':'x'}],'kids':'none'}"));
        assertEquals(List.of(new SliderArtwork(1, "m.jpg", "M")), slides.getMovies());
        assertTrue(slides.getKids().isEmpty());
        // firstBackdropUrl takes the first element of a JSON array.
        assertEquals("b1.jpg", XtreamModelsKt.firstBackdropUrl(Json.Default.parseToJsonElement("[\"b1.jpg\",\"b2.jpg\"]")));
    }

    @Test
    public void catalogueRowsBecomeStreamsThroughTheObserveFlows() throws InterruptedException {
        // The entity's id 7, category "3", name, icon, extension and added time map onto
        // VodStream, and the backdrop becomes an empty JSON array.
        VodMovieEntity movie = new VodMovieEntity(7, "3", "Filme", "i.png", "mkv", "1700000000", 0, "", "", "", 0f, "");
        assertEquals(List.of(new VodStream("Filme", 7, "i.png", new JsonArray(List.of()), "mkv", "3", "1700000000")),
                first(new ObserveMoviesForCategoriesFlow(FlowKt.flowOf(List.of(movie)))));

        VodSeriesEntity series = new VodSeriesEntity(8, "4", "Série", "c.png", "1700000001", 0, "", "", "", 0f, "");
        assertEquals(List.of(new SeriesStream("Série", 8, "c.png", new JsonArray(List.of()), "4", "1700000001")),
                first(new ObserveSeriesForCategoryFlow(FlowKt.flowOf(List.of(series)))));

        // The category entity's boolean flag is dropped, leaving VodCategory(id, name).
        assertEquals(List.of(new VodCategory("3", "Ação")),
                first(new ObserveMovieCategoriesFlow(FlowKt.flowOf(List.of(new VodCategoryEntity("3", false, "Ação"))))));
    }

    @Test
    public void channelVariantsCollapseAndGamesFindTheirChannels() {
        // Channels 1, 2 and 4 share a base name once the quality suffix is removed, so only one is
        // kept and HD (2) wins over FHD and SD; the 4K channel 3 has its own name and stays.
        List<LiveStream> variants = List.of(channel(1, "Globo FHD", "1"), channel(2, "Globo HD", "1"),
                channel(3, "ESPN 4K", "1"), channel(4, "Globo SD", "1"));
        assertEquals(List.of(2, 3), ids(LiveChannelQuality.INSTANCE.deduplicateForDisplay(variants)));
        // displayName strips the quality suffix from the name.
        assertEquals("Globo", LiveChannelQuality.INSTANCE.displayName(variants.get(1)));
        // A 4K suffix is labelled UHD.
        assertEquals("UHD", LiveChannelQuality.INSTANCE.qualityLabel("ESPN 4K"));

        List<LiveStream> catalog = List.of(channel(10, "SPORTV HD", "1"), channel(11, "Globo", "1"),
                channel(12, "PPV Premiere", "1"), channel(13, "Premiere Clubes", "1"), channel(14, "SporTV 2", "1"));
        // Letter case is ignored: 10 and 14 match the first comma-separated name, 13 and 12 the
        // second, and 11 matches neither. Results are grouped in the order of the name list, and
        // within the second group 13 precedes 12 although it comes later in the catalogue.
        assertEquals(List.of(10, 14, 13, 12),
                ids(GameChannelMatch.INSTANCE.matchChannels("SporTV, Premiere", catalog, List.of(), Map.of(), null)));
        // The fallback label upper-cases the name, drops its accent and puts a fixed service label
        // in front.
        assertEquals("YouTube - CAZETV", GameChannelMatch.INSTANCE.youtubeFallbackLabel("CazéTV"));
    }
}
