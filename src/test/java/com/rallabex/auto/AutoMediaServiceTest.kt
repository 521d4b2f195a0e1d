/*
 * AutoMediaService as Android Auto uses it, through a media3 MediaBrowser connected to its
 * session in-process, over a library written into AsyncStorage's database as the app writes it,
 * with search and stream resolution going to the stand-in YouTube server.
 */
package com.rallabex.auto

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.LibraryParams
import com.rallabex.Server
import com.rallabex.done
import com.rallabex.librarySession
import com.rallabex.playlist
import com.rallabex.track
import com.rallabex.waitUntil
import com.rallabex.writeLibrary
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import standin.YouTubeServer

@RunWith(RobolectricTestRunner::class)
class AutoMediaServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: String
    private lateinit var controller: ServiceController<AutoMediaService>
    private lateinit var player: Player
    private lateinit var browser: MediaBrowser
    /**
     * Stays null until the browser listener reports a search; a test sets it back to null before a
     * new search so that the wait sees the next report, not the old one.
     */
    private var searchCount: Int? = null

    @Before
    fun setUp() {
        server = Server.url()
        // Tracks are shared between folders so that the tests can check de-duplication:
        // VeraCorti01 is in the favorites and in p1, TrioLago001 in m1 and p2, and MBellini001 in
        // p1 and p2.
        val b1 = track("MBellini001", "Aurora boreale")
        val v1 = track("VeraCorti01", "Lune di vetro")
        val l1 = track("TrioLago001", "Lago d'inverno")
        writeLibrary(
            app,
            "favorites" to JSONArray(listOf(v1, track("loc1", "Registrazione", "$server/media/loc1/A128"))),
            "playlists" to JSONArray(
                listOf(
                    playlist("p1", "Viaggio", "playlists", b1, v1),
                    playlist("m1", "Memo", "media", l1),
                    playlist("e1", "Vuota", "playlists"),
                    playlist("p2", "Lago", "playlists", l1, b1),
                ),
            ),
        )
        // create() runs the service's onCreate, which builds the library session that the next
        // line reads by reflection.
        controller = Robolectric.buildService(AutoMediaService::class.java).create()
        val session = librarySession(controller.get())
        player = session.player
        val listener = object : MediaBrowser.Listener {
            override fun onSearchResultChanged(browser: MediaBrowser, query: String, itemCount: Int, params: LibraryParams?) {
                searchCount = itemCount
            }
        }
        // The browser connects in-process through the session token; done() keeps the main looper
        // running until the connection completes.
        browser = MediaBrowser.Builder(app, session.token).setListener(listener).buildAsync().done()
    }

    @After
    fun tearDown() {
        browser.release()
        controller.destroy()
    }

    private fun children(parent: String) = browser.getChildren(parent, 0, 100, null).done().value!!.map { it.mediaId }

    private fun row(id: String) = MediaItem.Builder().setMediaId(id).build()

    /**
     * Reads the service's own player rather than going through the browser, so it shows what the
     * service placed there after expanding a row.
     */
    private fun playerIds() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }

    /** Sets one browse item, as Auto does on a tap, and waits for the player to hold [ids]. */
    private fun play(item: MediaItem, vararg ids: String) {
        browser.setMediaItem(item)
        // A single check would not do: the queue reaches the player only after the main looper has
        // run the service's handling.
        waitUntil { playerIds() == ids.toList() }
    }

    private fun uri(index: Int) = player.getMediaItemAt(index).localConfiguration!!.uri.toString()

    @Test
    fun browseGivesTheRootTheFoldersAndEachItem() {
        assertEquals("root", browser.getLibraryRoot(null).done().value!!.mediaId)
        // The "media" playlist and the empty one are not listed.
        assertEquals(listOf("shuf::all", "fav", "pl:p1", "pl:p2"), children("root"))
        // The local track gets the med:: prefix, while YouTube tracks get trk::. Each folder
        // starts with its own shuffle entry.
        assertEquals(listOf("shuf::fav", "trk::fav::VeraCorti01", "med::fav::loc1"), children("fav"))
        assertEquals(listOf("shuf::pl:p1", "trk::pl:p1::MBellini001", "trk::pl:p1::VeraCorti01"), children("pl:p1"))
        // The empty playlist is not listed at the root, yet browsing its id still works and gives
        // no children.
        assertEquals(emptyList<String>(), children("pl:e1"))

        fun title(id: String) = browser.getItem(id).done().value!!.mediaMetadata.title.toString()
        assertEquals("Brani preferiti", title("fav"))
        assertEquals("Lago", title("pl:p2"))
        assertEquals("Aurora boreale", title("trk::pl:p1::MBellini001"))
        assertEquals("Registrazione", title("med::fav::loc1"))
        // An id whose track is not in the named folder answers BAD_VALUE instead of an item.
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, browser.getItem("trk::pl:p1::nothere").done().resultCode)
    }

    @Test
    fun aRowPlaysItsFolderItsStreamIsResolvedWhenLoadedAndRetriedOnFailure() {
        var error: PlaybackException? = null
        player.addListener(object : Player.Listener {
            override fun onPlayerError(e: PlaybackException) {
                error = e
            }
        })
        // Tapping one row queues its whole folder, here the favorites, and starts at that row's
        // index 1 with shuffle off.
        play(row("med::fav::loc1"), "trk::fav::VeraCorti01", "med::fav::loc1")
        assertEquals(1, player.currentMediaItemIndex)
        assertFalse(player.shuffleModeEnabled)
        // A YouTube row keeps the ytsoniq: placeholder until it is loaded, while a local row plays
        // its stored streamUrl directly.
        assertEquals("ytsoniq:VeraCorti01", uri(0))
        assertEquals("$server/media/loc1/A128", uri(1))

        // Loading the YouTube row asks the resolver, then the stream URL it gave; the stand-in
        // serves no media, so the player reports that URL.
        browser.seekToDefaultPosition(0)
        browser.prepare()
        waitUntil { error != null }
        val failed = error!!.cause as HttpDataSource.InvalidResponseCodeException
        assertEquals("$server/media/VeraCorti01/A160", failed.dataSpec.uri.toString())

        // A failed item is retried with its URL dropped: with YouTube now out of reach, the retry
        // finds no stream.
        System.clearProperty(YouTubeServer.PROPERTY)
        // Cleared so that the wait below catches the retry's error and not the first one.
        error = null
        waitUntil { error != null }
        assertEquals("No playable stream for VeraCorti01", error!!.cause!!.message)
    }

    @Test
    fun shuffleEntriesPlayTheirPoolShuffledUntilARowIsTapped() {
        // Playlists outside "media", no track twice.
        play(row("shuf::all"), "trk::all::MBellini001", "trk::all::VeraCorti01", "trk::all::TrioLago001")
        // A shuffle entry turns on shuffle mode and repeat-all. The queue itself keeps the saved
        // order; only the play order is shuffled.
        assertTrue(player.shuffleModeEnabled)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        // A second shuffle entry replaces the queue with p2's tracks in their stored order.
        play(row("shuf::pl:p2"), "trk::pl:p2::TrioLago001", "trk::pl:p2::MBellini001")

        // Tapping a track row turns shuffle off, sets repeat to off, and starts at that row inside
        // its folder.
        play(row("trk::pl:p1::VeraCorti01"), "trk::pl:p1::MBellini001", "trk::pl:p1::VeraCorti01")
        assertEquals(1, player.currentMediaItemIndex)
        assertFalse(player.shuffleModeEnabled)
        assertEquals(Player.REPEAT_MODE_OFF, player.repeatMode)
    }

    @Test
    fun voiceSearchPlaysTheResultsAndABlankQueryFallsThrough() {
        // Android Auto's voice request carries the query in the request metadata; the media id may
        // be empty.
        fun voice(query: String, id: String = "") = MediaItem.Builder().setMediaId(id)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setSearchQuery(query).build()).build()
        play(voice("vera corti"), "trk::search::VeraCorti01", "trk::search::VeraCorti02", "trk::search::VeraCorti03")
        assertFalse(player.shuffleModeEnabled)
        assertEquals("ytsoniq:VeraCorti02", uri(1))

        // A query of only spaces is ignored, and the media id is played as a normal row tap
        // instead.
        play(voice("  ", "trk::fav::VeraCorti01"), "trk::fav::VeraCorti01", "med::fav::loc1")
    }

    @Test
    fun searchReportsTheCountAndPagesTheResults() {
        browser.search("vera corti", null).done()
        waitUntil { searchCount != null }
        assertEquals(3, searchCount)
        // Page n with size 2 starts at result 2n, so page 1 holds only the third result.
        fun page(n: Int) = browser.getSearchResult("vera corti", n, 2, null).done().value!!.map { it.mediaId }
        assertEquals(listOf("trk::search::VeraCorti01", "trk::search::VeraCorti02"), page(0))
        assertEquals(listOf("trk::search::VeraCorti03"), page(1))
        // A page past the end gives an empty list, not an error.
        assertEquals(emptyList<String>(), page(2))

        searchCount = null
        browser.search("nessun risultato", null).done()
        waitUntil { searchCount != null }
        // A search with no hits still reports its count, which is 0.
        assertEquals(0, searchCount)
    }

    @Test
    fun addedBrowseRowsBecomePlayable() {
        play(row("trk::fav::VeraCorti01"), "trk::fav::VeraCorti01", "med::fav::loc1")
        // Added rows are each expanded to a single playable item, not to their folders, and are
        // appended after the current queue.
        browser.addMediaItems(listOf(row("trk::pl:p1::MBellini001"), row("med::fav::loc1")))
        waitUntil { player.mediaItemCount == 4 }
        assertEquals("ytsoniq:MBellini001", uri(2))
        assertEquals("$server/media/loc1/A128", uri(3))
    }

    @Test
    fun treeIdsAndLibraryRules() {
        // The parent is all that lies between the first and the last "::".
        assertEquals("ytsoniq:VeraCorti01", AutoTree.toPlayable(app, row("trk::a::b::VeraCorti01")).localConfiguration!!.uri.toString())
        // A tapped id no longer in its folder starts the folder from its first track.
        assertEquals(0, AutoTree.expand(app, row("trk::pl:p2::gone"))!!.index)
        // An empty folder gives nothing to play, so expand returns null.
        assertNull(AutoTree.expand(app, row("trk::pl:e1::gone")))

        // A missing key, then a missing database, give empty lists.
        writeLibrary(app, "playlists" to JSONArray())
        app.getDatabasePath("RKStorage").delete()
        writeLibrary(app, "favorites" to JSONArray())
        assertEquals(emptyList<AutoLibrary.Playlist>(), AutoLibrary.playlists(app))
        app.getDatabasePath("RKStorage").delete()
        assertEquals(emptyList<AutoLibrary.TrackData>(), AutoLibrary.favorites(app))
        // With no database, the root lists nothing at all, not even the shuffle-all or favorites
        // entries.
        assertEquals(emptyList<String>(), children("root"))
    }

    @Test
    fun resolvedStreamsAreCachedUntilInvalidated() {
        val url = "$server/media/TrioLago001/A160"
        assertEquals(url, StreamResolver.resolve("TrioLago001"))
        // With the server out of reach, the cache still answers; once invalidated, nothing does.
        System.clearProperty(YouTubeServer.PROPERTY)
        assertEquals(url, StreamResolver.resolve("TrioLago001"))
        StreamResolver.invalidate("TrioLago001")
        // After invalidation the resolver must ask the server again, which is now out of reach, so
        // it returns null.
        assertNull(StreamResolver.resolve("TrioLago001"))
    }
}
