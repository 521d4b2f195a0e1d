/*
 * Searches YouTube through NewPipe Extractor and turns the stream results into
 * AutoLibrary.TrackData, remembering the last query and its results. ensureInit calls NewPipe.init
 * only once, using double-checked locking on the volatile flag, and search calls it before
 * querying. search tries the "music_songs" filter first and falls back to "videos" when that
 * returns no streams. It keeps only results whose URL yields an 11-character id and stores the
 * list for getLastResults. An exception yields an empty list and leaves the cache as it was.
 */
package com.rallabex.auto

import com.rallabex.youtube.YouTubeDownloader
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * Ricerca online via NewPipe Extractor. Restituisce solo video con un
 * videoId valido di 11 caratteri, escludendo i risultati senza id.
 */
object AutoSearch {

    @Volatile private var inited = false

    @Volatile private var lastQuery: String? = null
    @Volatile private var lastResults: List<AutoLibrary.TrackData> = emptyList()

    /** Ultimi risultati di ricerca. */
    fun getLastResults(): List<AutoLibrary.TrackData> = lastResults

    internal fun ensureInit() {
        if (inited) return
        synchronized(this) {
            if (!inited) {
                NewPipe.init(YouTubeDownloader.getInstance())
                inited = true
            }
        }
    }

    fun search(query: String): List<AutoLibrary.TrackData> {
        val q = query.trim()
        // A blank or whitespace-only query returns an empty list without contacting NewPipe or
        // touching the cache.
        if (q.isEmpty()) return emptyList()
        // Riusa l'ultima ricerca se è la stessa
        if (q == lastQuery && lastResults.isNotEmpty()) return lastResults
        return try {
            ensureInit()
            val service = ServiceList.YouTube

            // 1) Prova prima la ricerca canzoni. 2) Se vuota, ripiega sulla ricerca video generica.
            var items = SearchInfo
                .getInfo(service, service.searchQHFactory.fromQuery(q, listOf("music_songs"), ""))
                .relatedItems.filterIsInstance<StreamInfoItem>()

            if (items.isEmpty()) {
                items = SearchInfo
                    .getInfo(service, service.searchQHFactory.fromQuery(q, listOf("videos"), ""))
                    .relatedItems.filterIsInstance<StreamInfoItem>()
            }

            items
                .mapNotNull { it.toTrack() }
                .also {
                    lastQuery = q
                    lastResults = it
                }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun StreamInfoItem.toTrack(): AutoLibrary.TrackData? {
        // A null url drops the result; when no pattern matches, extractVideoId returns the whole
        // url, so the length check below decides.
        val id = extractVideoId(url ?: return null)
        if (id.length != 11) return null          // esclude i risultati senza un id valido
        return AutoLibrary.TrackData(
            id,
            url ?: "",
            name ?: "",
            uploaderName ?: "",
            bestThumbnail(thumbnails),
            duration,
            null,
            false,
        )
    }

    private fun bestThumbnail(thumbnails: List<Image>?): String {
        if (thumbnails.isNullOrEmpty()) return ""
        // Picks the URL of the tallest thumbnail.
        return thumbnails.maxByOrNull { it.height }?.url ?: thumbnails.last().url
    }

    private fun extractVideoId(url: String): String {
        val m = Regex("(?:v=|/watch\\?v=|youtu\\.be/|/shorts/)([A-Za-z0-9_-]{11})").find(url)
        return m?.groupValues?.get(1) ?: url
    }
}
