/*
 * The start: plays the hosts' part, under Robolectric, with the project's real classes and the
 * stand-ins from stubs/. It starts the stand-in YouTube server; as React Native, registers the
 * app's packages with a ReactApplicationContext and calls the modules' methods, printing what
 * each resolves or rejects; as Android Auto, writes the app's library into AsyncStorage's
 * database, creates AutoMediaService, connects a MediaBrowser and browses, plays and searches.
 * It asserts nothing and is not part of the test run (its name matches no test pattern):
 *
 *   mvn -q test -Dtest=Example -Dquery="vera corti" -Dplaylist=<url> -Dvideo=<url> -Dgains=6,0,-3
 */
package com.rallabex.example

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import com.doublesymmetry.trackplayer.TrackPlayer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.rallabex.RecordingPromise
import com.rallabex.done
import com.rallabex.librarySession
import com.rallabex.audio.EqualizerModule
import com.rallabex.audio.EqualizerPackage
import com.rallabex.auto.AutoMediaService
import com.rallabex.auto.StreamResolver
import com.rallabex.list
import com.rallabex.playlist
import com.rallabex.waitUntil
import com.rallabex.writeLibrary
import com.rallabex.youtube.YouTubeModule
import com.rallabex.youtube.YouTubePackage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.YouTubeServer

@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = RuntimeEnvironment.getApplication()

    /** Calls a module's method and prints what JavaScript would receive. */
    private fun call(label: String, job: (Promise) -> Unit): Any? {
        val p = RecordingPromise().also(job).await()
        println(if (p.code != null) "$label -> rejected ${p.code}" else "$label -> ${p.value}")
        return p.value
    }

    @Test
    fun run() {
        val query = System.getProperty("query", "vera corti")
        val playlistUrl = System.getProperty("playlist", "https://www.youtube.com/playlist?list=PLviaggio01")
        val videoUrl = System.getProperty("video", "https://www.youtube.com/watch?v=VeraCorti01")
        val gains = System.getProperty("gains", "6,0,-3").split(',').mapNotNull { it.trim().toDoubleOrNull() }
        YouTubeServer.start()
        println("stand-in YouTube server at ${System.getProperty(YouTubeServer.PROPERTY)}")

        // React Native: the app's packages, the modules taken by name.
        val rc = ReactApplicationContext(app)
        rc.registerPackages(EqualizerPackage(), YouTubePackage(), TrackPlayer())
        (rc.getNativeModule("TrackPlayerModule") as TrackPlayer.MusicModule).setupPlayer()
        val youtube = rc.getNativeModule("YouTubeExtractor") as YouTubeModule
        val equalizer = rc.getNativeModule("RallabexEqualizer") as EqualizerModule

        val songs = call("search($query)") { youtube.search(query, it) }
        var more = call("searchStart($query)") { youtube.searchStart(query, it) }
        while (more != null && (more as WritableMap).toHashMap()["hasMore"] == true) {
            more = call("searchMore()") { youtube.searchMore(it) }
        }
        call("searchAlbums($query)") { youtube.searchAlbums(query, it) }
        val imported = call("getPlaylist($playlistUrl)") { youtube.getPlaylist(playlistUrl, it) }
        call("getAudioStream($videoUrl)") { youtube.getAudioStream(videoUrl, it) }
        val array = Arguments.createArray().apply { gains.forEach(::pushDouble) }
        call("RallabexEqualizer.apply(true, $gains)") { equalizer.apply(true, array, it) }
        call("RallabexEqualizer.sync()") { equalizer.sync(it) }

        // Android Auto: the library as the app keeps it, the searched songs as favourites and the
        // imported playlist as a playlist.
        val importedTracks = (imported as? WritableMap)?.toHashMap()?.get("tracks")
        writeLibrary(
            app,
            "favorites" to JSONArray(if (songs == null) emptyList() else list(songs).map(::JSONObject)),
            "playlists" to JSONArray(
                listOf(
                    playlist("pl1", "Importata", "playlists",
                        *(if (importedTracks == null) emptyList() else list(importedTracks)).map(::JSONObject).toTypedArray()),
                ),
            ),
        )
        val service = Robolectric.buildService(AutoMediaService::class.java).create().get()
        val session = librarySession(service)
        val browser = MediaBrowser.Builder(app, session.token).buildAsync().done()
        val root = browser.getChildren("root", 0, 100, null).done().value.orEmpty()
        println("Auto root -> ${root.map { "${it.mediaId} (${it.mediaMetadata.title})" }}")
        val folder = root.firstOrNull { it.mediaMetadata.isBrowsable == true }
        val rows = folder?.let { browser.getChildren(it.mediaId, 0, 100, null).done().value.orEmpty() }.orEmpty()
        println("Auto ${folder?.mediaId} -> ${rows.map { "${it.mediaId} (${it.mediaMetadata.title})" }}")

        rows.firstOrNull { it.mediaId.startsWith("trk::") || it.mediaId.startsWith("med::") }?.let { row ->
            browser.setMediaItem(row)
            browser.prepare()
            val player = session.player
            waitUntil { player.mediaItemCount > 0 }
            val items = (0 until player.mediaItemCount).map { player.getMediaItemAt(it) }
            println("Auto player -> ${items.map { "${it.mediaId} ${it.localConfiguration?.uri}" }}")
            val uri = items.first().localConfiguration?.uri ?: Uri.EMPTY
            val resolved = if (uri.scheme == "ytsoniq") StreamResolver.resolve(uri.schemeSpecificPart) else uri.toString()
            println("Auto first row resolves to $resolved")
        }

        browser.search(query, null).done()
        val found = browser.getSearchResult(query, 0, 10, null).done().value.orEmpty()
        println("Auto search($query) -> ${found.map { "${it.mediaId} (${it.mediaMetadata.title})" }}")
        browser.release()
    }
}
