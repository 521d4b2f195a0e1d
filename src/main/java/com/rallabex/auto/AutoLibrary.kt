/*
 * Reads the library that the JavaScript app keeps in React Native's AsyncStorage database
 * (RKStorage, table catalystLocalStorage, columns key and value): key "favorites" holds a JSON
 * array of tracks, key "playlists" a JSON array of {id, name, tab, tracks}. A track is the map
 * that YouTubeModule hands to JavaScript (id, url, title, artist, artwork, duration) plus an
 * optional streamUrl and isLocal. A missing database, table or key gives empty lists.
 */
package com.rallabex.auto

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/** Libreria dell'app (preferiti e playlist) letta dall'AsyncStorage di React Native. */
object AutoLibrary {

    private const val DB_NAME = "RKStorage"

    /** Un brano come lo salva l'app; streamUrl c'è solo per i brani con un proprio URL. */
    data class TrackData(
        val id: String,
        val url: String,
        val title: String,
        val artist: String,
        val artwork: String,
        val duration: Long,
        val streamUrl: String?,
        val isLocal: Boolean,
    )

    /** Una playlist dell'app; tab è la scheda in cui l'app la mostra (es. "media"). */
    data class Playlist(val id: String, val name: String, val tab: String, val tracks: List<TrackData>)

    /** Brani preferiti. */
    fun favorites(context: Context): List<TrackData> =
        read(context, "favorites")?.let(::tracks).orEmpty()

    /** Tutte le playlist, nell'ordine salvato dall'app. */
    fun playlists(context: Context): List<Playlist> {
        val arr = read(context, "playlists") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
            Playlist(o.optString("id"), o.optString("name"), o.optString("tab"), tracks(o.optJSONArray("tracks")))
        }
    }

    /** La playlist con l'id indicato, o null. */
    fun playlist(context: Context, id: String): Playlist? = playlists(context).firstOrNull { it.id == id }

    private fun tracks(arr: JSONArray?): List<TrackData> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map(::track)
    }

    private fun track(o: JSONObject) = TrackData(
        o.optString("id"),
        o.optString("url"),
        o.optString("title"),
        o.optString("artist"),
        o.optString("artwork"),
        o.optLong("duration"),
        // optString would turn a missing or null streamUrl into "" or "null".
        if (o.isNull("streamUrl")) null else o.getString("streamUrl"),
        o.optBoolean("isLocal", false),
    )

    /** Il valore JSON salvato sotto [key], o null se il database, la tabella o la chiave mancano. */
    private fun read(context: Context, key: String): JSONArray? {
        val file = context.getDatabasePath(DB_NAME)
        if (!file.exists()) return null
        return try {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT value FROM catalystLocalStorage WHERE key = ?", arrayOf(key)).use { c ->
                    if (c.moveToFirst()) c.getString(0)?.let(::JSONArray) else null
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
