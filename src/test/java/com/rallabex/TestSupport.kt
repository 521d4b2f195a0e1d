/*
 * What the tests share: a Promise that records how React Native would be answered, the stand-in
 * YouTube server started once on a free loopback port, a wait that idles the main looper, and the
 * library written into AsyncStorage's database as the JavaScript app writes it.
 */
package com.rallabex

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.common.util.concurrent.ListenableFuture
import com.rallabex.auto.AutoMediaService
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import standin.YouTubeServer

/** Promise che registra la risposta, come la riceverebbe JavaScript. */
class RecordingPromise : Promise {
    private val done = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        done.countDown()
    }

    override fun reject(code: String, message: String) = reject(code, message, null)

    override fun reject(code: String, message: String, throwable: Throwable?) {
        this.code = code
        done.countDown()
    }

    /** Waits for the answer, idling the main looper for work posted there. */
    fun await(): RecordingPromise {
        waitUntil { done.count == 0L }
        return this
    }

    fun map(): Map<String, Any?> = (await().value as WritableMap).toHashMap()

    fun maps(): List<Map<String, Any?>> = list(await().value)
}

@Suppress("UNCHECKED_CAST")
fun list(array: Any?): List<Map<String, Any?>> =
    (array as WritableArray).toArrayList().map { (it as WritableMap).toHashMap() }

/** Waits for a media3 future, running the main looper meanwhile. */
fun <T> ListenableFuture<T>.done(): T {
    waitUntil { isDone }
    return get()
}

/** The service's library session, which Android Auto would reach by binding the service. */
fun librarySession(service: AutoMediaService): MediaLibrarySession =
    AutoMediaService::class.java.getDeclaredField("session").apply { isAccessible = true }.get(service) as MediaLibrarySession

/**
 * Runs the main looper until [condition] holds, for at most 20 s; the clock moves on 10 ms a turn,
 * so that work delayed on the player's own threads runs too.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    assertTrue("timed out", condition())
}

/** The stand-in YouTube server, started once and handed over through its system property. */
object Server {
    private val base: String by lazy {
        YouTubeServer.start()
        System.getProperty(YouTubeServer.PROPERTY)
    }

    /** The server's address, set again in case a test cleared it. */
    fun url(): String {
        System.setProperty(YouTubeServer.PROPERTY, base)
        return base
    }
}

/** A track as the app keeps it: YouTubeModule's map, plus streamUrl for one with its own URL. */
fun track(id: String, title: String, streamUrl: String? = null): JSONObject = JSONObject()
    .put("id", id)
    .put("url", "https://www.youtube.com/watch?v=$id")
    .put("title", title)
    .put("artist", "Vera Corti")
    .put("artwork", "")
    .put("duration", 200)
    .apply { if (streamUrl != null) put("streamUrl", streamUrl).put("isLocal", true) }

fun playlist(id: String, name: String, tab: String, vararg tracks: JSONObject): JSONObject =
    JSONObject().put("id", id).put("name", name).put("tab", tab).put("tracks", JSONArray(tracks.toList()))

/** Writes AsyncStorage's RKStorage database as React Native does: one JSON value per key. */
fun writeLibrary(context: Context, vararg entries: Pair<String, JSONArray>) {
    val file = context.getDatabasePath("RKStorage")
    file.parentFile!!.mkdirs()
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        for ((key, value) in entries) {
            db.execSQL("INSERT OR REPLACE INTO catalystLocalStorage (key, value) VALUES (?, ?)", arrayOf(key, value.toString()))
        }
    }
}
