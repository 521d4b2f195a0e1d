/*
 * Turns a YouTube video id into a playable stream URL for the Auto player: the stream info of
 * https://www.youtube.com/watch?v=<id> through NewPipe, with the stream chosen as
 * YouTubeModule.getAudioStream chooses it. URLs are cached per id so the prewarm of the next item
 * pays off; invalidate drops one after a playback error. Called from the player's loading thread
 * and the prewarm pool at once.
 */
package com.rallabex.auto

import com.rallabex.youtube.YouTubeModule
import java.util.concurrent.ConcurrentHashMap
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.StreamInfo

/** Risolve gli id YouTube (schema ytsoniq:) in URL di stream riproducibili. */
object StreamResolver {

    private val cache = ConcurrentHashMap<String, String>()

    /** URL dello stream per [videoId], dalla cache se c'è; null se non ce n'è uno o in caso di errore. */
    fun resolve(videoId: String): String? {
        cache[videoId]?.let { return it }
        return try {
            AutoSearch.ensureInit()
            val info = StreamInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=$videoId")
            // Only a URL is cached, so an id with no stream is asked again next time.
            YouTubeModule.pickStream(info).first?.takeIf { it.isNotEmpty() }?.also { cache[videoId] = it }
        } catch (e: Exception) {
            null
        }
    }

    /** Dimentica l'URL in cache di [videoId], così il prossimo resolve lo chiede di nuovo. */
    fun invalidate(videoId: String) {
        cache.remove(videoId)
    }
}
