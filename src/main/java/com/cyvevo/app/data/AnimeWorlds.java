/*
 * Holds a fixed, ordered catalog of six anime entries. Each entry is built from a slug id, a
 * display name, three image URLs at w1280 and w500 sizes, an image path under CH, a long constant,
 * and lowercase title keywords. The list is created once when the class loads and handed out as-is
 * by getALL.
 */
package com.cyvevo.app.data;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class AnimeWorlds {

    /**
     * Differs from every slug id in ALL, so it cannot collide with a real entry's id.
     */
    public static final String TODOS_ID = "__todos__";

    private static final String LG = "https://image.tmdb.org/t/p/w500";
    private static final String BD = "https://image.tmdb.org/t/p/w1280";
    private static final String PO = "https://image.tmdb.org/t/p/w500";

    /**
     * Base path: each entry appends "/<slug>.png" to it, for example CH + "/naruto.png".
     */
    private static final String CH = "https://assets.example/anime";

    public static final AnimeWorlds INSTANCE = new AnimeWorlds();

    /**
     * Order here is the order callers get from getALL. Keyword lists hold spelling variants, e.g.
     * "dragon ball" and "dragonball", or "pokemon" and "pokémon". The keyword "cavaleiros do zod"
     * stops before the accented letter, so under a substring test it covers both "Zodíaco" and
     * "Zodiaco".
     */
    private static final List<AnimeWorld> ALL = CollectionsKt.listOf(new AnimeWorld[]{
            new AnimeWorld(
                    "dragon-ball",
                    "Dragon Ball",
                    "https://image.tmdb.org/t/p/w1280/ydf1CeiBLfdxiyNTpskM0802TKl.jpg",
                    "https://image.tmdb.org/t/p/w500/yMoktMFgvqnsQ1Pii9xwturAHx4.png",
                    "https://image.tmdb.org/t/p/w500/kbkuYkaFsDwL6cyMgnBf77LczEo.jpg",
                    CH + "/dragon-ball.png",
                    4294940672L,
                    CollectionsKt.listOf(new String[]{"dragon ball", "dragonball"})
            ),
            new AnimeWorld(
                    "naruto",
                    "Naruto",
                    "https://image.tmdb.org/t/p/w1280/5F0HVEgkgP99fEWDjPyikGt9jQi.jpg",
                    "https://image.tmdb.org/t/p/w500/kaZ99sfclCKWnUgmW7AYrok03Am.png",
                    "https://image.tmdb.org/t/p/w500/9ptbVZpKNy5NY9D4zq4KGiYWRQY.jpg",
                    CH + "/naruto.png",
                    4294929664L,
                    CollectionsKt.listOf("naruto")
            ),
            new AnimeWorld(
                    "one-piece",
                    "One Piece",
                    "https://image.tmdb.org/t/p/w1280/qD211Hb5XwFxrszzBBe5EUYJerh.jpg",
                    "https://image.tmdb.org/t/p/w500/573oxRtw673XSPgEWS61dy1llxz.png",
                    "https://image.tmdb.org/t/p/w500/aesLt9fsKSA6KCgGxA60VVxjtLk.jpg",
                    CH + "/one-piece.png",
                    4293212469L,
                    CollectionsKt.listOf("one piece")
            ),
            new AnimeWorld(
                    "cavaleiros-zodiaco",
                    "Cavaleiros do Zodíaco",
                    "https://image.tmdb.org/t/p/w1280/lA3MKdT3QOrYGe5dg7Uzuceu8zZ.jpg",
                    "https://image.tmdb.org/t/p/w500/pKEgFijyOrtGBbPIEd7Mo6T4Os2.png",
                    "https://image.tmdb.org/t/p/w500/j39p6zfHETY2O8nakbOHcwcMxay.jpg",
                    CH + "/cavaleiros-zodiaco.png",
                    4294951175L,
                    CollectionsKt.listOf(new String[]{"cavaleiros do zod", "saint seiya", "os cavaleiros"})
            ),
            new AnimeWorld(
                    "pokemon",
                    "Pokémon",
                    "https://image.tmdb.org/t/p/w1280/yYpQV25I7XB6S0POJOScPjxYWV5.jpg",
                    "https://image.tmdb.org/t/p/w500/jIFyRJTLTzkygjF0BCAdKwxEaGt.png",
                    "https://image.tmdb.org/t/p/w500/ck1nfqYxMkiGvBVztIuM6b7fHoC.jpg",
                    CH + "/pokemon.png",
                    4294953512L,
                    CollectionsKt.listOf(new String[]{"pokemon", "pokémon"})
            ),
            new AnimeWorld(
                    "demon-slayer",
                    "Demon Slayer",
                    "https://image.tmdb.org/t/p/w1280/3GQKYh6Trm8pxd2AypovoYQf4Ay.jpg",
                    "https://image.tmdb.org/t/p/w500/ecghlDeabR3X3Vv8tXIOeXHQvQe.png",
                    "https://image.tmdb.org/t/p/w500/xUfRZu2mi8jH6SzQEJGP6tjBuYj.jpg",
                    CH + "/demon-slayer.png",
                    4280731354L,
                    CollectionsKt.listOf(new String[]{"demon slayer", "kimetsu"})
            )
    });

    private AnimeWorlds() {}

    /**
     * Returns the same read-only list on every call; callers must not expect a copy.
     */
    public final List<AnimeWorld> getALL() {
        return ALL;
    }
}
