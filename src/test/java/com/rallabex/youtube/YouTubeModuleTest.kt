/*
 * YouTubeExtractor as React Native calls it, through YouTubePackage's module, with every
 * page fetched by YouTubeDownloader from the stand-in YouTube server.
 */
package com.rallabex.youtube

import com.facebook.react.bridge.ReactApplicationContext
import com.rallabex.RecordingPromise
import com.rallabex.Server
import com.rallabex.list
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class YouTubeModuleTest {
    private lateinit var server: String
    private lateinit var module: YouTubeModule

    @Before
    fun setUp() {
        server = Server.url()
        val rc = ReactApplicationContext(RuntimeEnvironment.getApplication())
        rc.registerPackages(YouTubePackage())
        module = rc.getNativeModule(YouTubeModule.NAME) as YouTubeModule
    }

    private fun call(job: (RecordingPromise) -> Unit) = RecordingPromise().also(job).await()

    private fun ids(tracks: Any?) = list(tracks).map { it["id"] }

    @Test
    fun searchGivesSongsAndFallsBackToVideos() {
        val songs = call { module.search("vera corti", it) }.maps()
        assertEquals(listOf("VeraCorti01", "VeraCorti02", "VeraCorti03"), songs.map { it["id"] })
        assertEquals(
            mapOf(
                "id" to "VeraCorti01",
                "url" to "https://www.youtube.com/watch?v=VeraCorti01",
                "title" to "Lune di vetro",
                "artist" to "Vera Corti",
                "duration" to 215.0,
                "artwork" to "$server/vi/VeraCorti01/hq.jpg",
            ),
            songs[0],
        )
        // No song matches: the videos take their place.
        assertEquals(listOf("Lezione0001", "Lezione0002"), call { module.search("chitarra", it) }.maps().map { it["id"] })
    }

    @Test
    fun searchPagesThenFollowsTheMixOfTheFirstResult() {
        val first = call { module.searchStart("vera corti", it) }.map()
        assertEquals(listOf("VeraCorti01", "VeraCorti02", "VeraCorti03"), ids(first["tracks"]))
        assertEquals(true to false, first["hasMore"] to first["related"])

        val page2 = call { module.searchMore(it) }.map()
        assertEquals(listOf("VeraCorti04"), ids(page2["tracks"]))
        // No search pages left, but the seed still promises its Mix.
        assertEquals(true to false, page2["hasMore"] to page2["related"])

        // The Mix's first page holds only tracks already given, so the next page is fetched too.
        val mix = call { module.searchMore(it) }.map()
        assertEquals(listOf("MBellini001", "MBellini002"), ids(mix["tracks"]))
        assertEquals(true to true, mix["hasMore"] to mix["related"])

        val last = call { module.searchMore(it) }.map()
        assertEquals(listOf("MBellini003", "TrioLago001", "TrioLago002"), ids(last["tracks"]))
        assertEquals(false to true, last["hasMore"] to last["related"])

        // A new search starts a new session: tracks given before may come again.
        val again = call { module.searchStart("vento", it) }.map()
        assertEquals(listOf("VeraCorti04", "MBellini003"), ids(again["tracks"]))
    }

    @Test
    fun aMixWhoseFirstPageFailsIsLoadedAgain() {
        call { module.searchStart("fiume lento", it) }
        // The Mix's first answer cannot be read; the next request gets the real one.
        var broken = true
        NewPipe.init(object : Downloader() {
            override fun execute(request: Request): Response =
                if (broken && "list=RD" in request.url()) {
                    broken = false
                    Response(200, "OK", mapOf(), "stream\tbroken", request.url())
                } else {
                    YouTubeDownloader.getInstance().execute(request)
                }
        })
        try {
            assertEquals("SEARCH_MORE_ERROR", call { module.searchMore(it) }.code)
            val mix = call { module.searchMore(it) }.map()
            assertEquals(listOf("VeraCorti01", "VeraCorti02"), ids(mix["tracks"]))
            assertEquals(true to true, mix["hasMore"] to mix["related"])
        } finally {
            NewPipe.init(YouTubeDownloader.getInstance())
        }
    }

    @Test
    fun albumSearchMergesTheChannelsAlbums() {
        // The channel is the artist's: its albums come first; the reissue with the same title and
        // artist and the album with no tracks are left out.
        val artist = call { module.searchAlbums("Vera Corti", it) }.maps()
        assertEquals(listOf("Fiume lento", "Lune di vetro"), artist.map { it["title"] })
        assertEquals(
            mapOf(
                "title" to "Fiume lento",
                "artist" to "Vera Corti",
                "url" to "https://www.youtube.com/playlist?list=OLAKvera002",
                "artwork" to "$server/vi/VeraCorti03/hq.jpg",
                "count" to 2.0,
            ),
            artist[0],
        )
        // A label's channel: the search results stay first, and no album comes twice.
        val label = call { module.searchAlbums("aurora", it) }.maps()
        assertEquals(listOf("Aurora boreale", "Lago d'inverno"), label.map { it["title"] })
    }

    @Test
    fun playlistGivesEveryPageAndRejectsAnUnknownList() {
        val playlist = call { module.getPlaylist("https://www.youtube.com/playlist?list=PLviaggio01", it) }.map()
        assertEquals("Canzoni per il viaggio" to "Scuola Corde", playlist["title"] to playlist["uploader"])
        assertEquals(
            listOf("VeraCorti01", "MBellini001", "TrioLago001", "VeraCorti04", "MBellini003", "VeraCorti02", "TrioLago002"),
            ids(playlist["tracks"]),
        )
        assertEquals("PLAYLIST_ERROR", call { module.getPlaylist("https://www.youtube.com/playlist?list=PLnone", it) }.code)
    }

    @Test
    fun audioStreamPrefersProgressiveAudioThenTheLightestMuxedVideo() {
        val best = call { module.getAudioStream("https://www.youtube.com/watch?v=VeraCorti01", it) }.map()
        // Progressive audio wins over the DASH stream's higher bitrate.
        assertEquals("$server/media/VeraCorti01/A160" to 160, best["url"] to best["bitrate"])
        assertEquals("Lune di vetro" to 215.0, best["title"] to best["duration"])

        // No audio: the lowest progressive muxed stream, not the HLS or video-only ones.
        val muxed = call { module.getAudioStream("https://www.youtube.com/watch?v=MBellini002", it) }.map()
        assertEquals("$server/media/MBellini002/M240" to 0, muxed["url"] to muxed["bitrate"])

        assertEquals("NO_AUDIO", call { module.getAudioStream("https://www.youtube.com/watch?v=TrioLago002", it) }.code)
        assertEquals("STREAM_ERROR", call { module.getAudioStream("https://www.youtube.com/watch?v=Unknown0000", it) }.code)
    }
}
