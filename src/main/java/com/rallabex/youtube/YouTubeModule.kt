/*
 * Exposes YouTube lookups to React Native through NewPipe Extractor: a one-shot song search, a
 * paged search session that continues as a Mix radio seeded by the first result, an album search
 * topped up from the artist channel, playlist import with retries, and resolution of a playable
 * audio URL. Each bridge method runs on a cached thread pool, calls ensureInit first, and answers
 * through its Promise with a map or array, or rejects with an error code. searchStart and
 * searchMore share the session fields under searchLock. searchStart resets the session and must
 * run before searchMore can return tracks. pickStream lives in the companion so other code can
 * resolve streams without a module instance.
 */
package com.rallabex.youtube

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * Bridge nativo YouTube via NewPipe Extractor.
 *
 * Tutto polling-free: le chiamate vivono su executor thread e restituiscono
 * una Promise. Mai blocking dal lato RN.
 */
class YouTubeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    /**
     * A cached pool creates threads on demand and reuses idle ones, so slow network calls from
     * different bridge methods run in parallel rather than queueing.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    // --- stato della sessione di ricerca (searchStart/searchMore) --------------
    private var sHandler: SearchQueryHandler? = null
    /**
     * Next page of the current search, or null once the search is exhausted; searchMore then moves
     * on to the Mix.
     */
    private var sNextPage: Page? = null
    /**
     * First returned video id of exactly 11 characters; it seeds the Mix URL once the search runs
     * out.
     */
    private var sSeedId: String? = null
    /**
     * Mix playlist extractor, null until searchMore first opens the Mix; later pages are fetched
     * through it.
     */
    private var sMix: PlaylistExtractor? = null
    /**
     * Continuation of the Mix; when null after the Mix has started, the session has nothing more
     * to give.
     */
    private var sMixNext: Page? = null
    /**
     * Once true, searchMore stops paging the search and reads only from the Mix.
     */
    private var sMixStarted = false
    /**
     * Every id returned in this session, from both search and Mix pages, so no track is sent
     * twice.
     */
    private val sSeen = HashSet<String>()
    /**
     * Guards all the session fields above; searchStart and searchMore hold it while reading or
     * changing them.
     */
    private val searchLock = Any()

    /**
     * Cerca brani (filtro YouTube "Music Songs").
     * Fallback su video se music_songs è vuoto.
     */
    @ReactMethod
    fun search(query: String, promise: Promise) {
        executor.execute {
            try {
                ensureInit()
                // ifEmpty runs the second request only when the song filter yields no stream
                // items, so a fallback costs two network round trips.
                val items = searchItems(query, "music_songs")
                    .ifEmpty { searchItems(query, "videos") }
                val arr = Arguments.createArray()
                for (item in items) arr.pushMap(mapItem(item))
                promise.resolve(arr)
            } catch (e: Exception) {
                promise.reject("SEARCH_ERROR", e.message ?: "Search failed", e)
            }
        }
    }

    /**
     * Avvia una sessione di ricerca e restituisce la prima pagina;
     * le pagine successive arrivano da searchMore.
     */
    @ReactMethod
    fun searchStart(query: String, promise: Promise) {
        executor.execute {
            try {
                ensureInit()
                val service = ServiceList.YouTube
                // Preferisci i brani; se music_songs è vuoto ripiega sui video.
                var handler = service.searchQHFactory
                    .fromQuery(query, listOf("music_songs"), "")
                // Network fetch of the first result page only; later pages come from searchMore
                // through sHandler and sNextPage.
                var info = SearchInfo.getInfo(service, handler)
                var streams = info.relatedItems.filterIsInstance<StreamInfoItem>()
                if (streams.isEmpty()) {
                    handler = service.searchQHFactory
                        .fromQuery(query, listOf("videos"), "")
                    info = SearchInfo.getInfo(service, handler)
                    streams = info.relatedItems.filterIsInstance<StreamInfoItem>()
                }

                val arr = Arguments.createArray()
                // The searches above run outside the lock; only the session swap is locked, so a
                // searchMore that is running finishes against the old state before the reset.
                val hasMore = synchronized(searchLock) {
                    sHandler = handler
                    sNextPage = info.nextPage
                    sMix = null
                    sMixNext = null
                    sMixStarted = false
                    sSeen.clear()
                    sSeedId = null
                    for (item in streams) {
                        // extractVideoId returns the whole URL when it finds no id, so the length
                        // check below keeps such values from becoming the seed.
                        val id = extractVideoId(item.url)
                        // A repeated id in the same page is skipped without being sent.
                        if (!sSeen.add(id)) continue
                        if (sSeedId == null && id.length == 11) sSeedId = id
                        arr.pushMap(mapItem(item))
                    }
                    // More is available if the search has another page, or if a seed exists for
                    // the Mix even when the search has no more pages.
                    sNextPage != null || sSeedId != null
                }
                val out = Arguments.createMap()
                out.putArray("tracks", arr)
                out.putBoolean("hasMore", hasMore)
                out.putBoolean("related", false)
                promise.resolve(out)
            } catch (e: Exception) {
                promise.reject("SEARCH_ERROR", e.message ?: "Search failed", e)
            }
        }
    }

    /**
     * Carica la prossima pagina; quando la ricerca si esaurisce ripiega su
     * "brani simili" (YouTube Mix/radio dalla traccia seed), così la lista
     * continua ad alimentare lo streaming.
     */
    @ReactMethod
    fun searchMore(promise: Promise) {
        executor.execute {
            try {
                ensureInit()
                val service = ServiceList.YouTube
                val arr = Arguments.createArray()
                var related = false

                val hasMore = synchronized(searchLock) {
                    // Starts as true when the Mix was already running, so the response marks its
                    // tracks as related.
                    related = sMixStarted
                    var hops = 0
                    // Up to three fetches per call while nothing new was added. For example, a
                    // search page made only of already-seen ids triggers a second fetch from the
                    // next page or the Mix.
                    while (arr.size() == 0 && hops < 3) {
                        hops++
                        val handler = sHandler
                        // Search pages are read only while the Mix has not started and a next page
                        // exists; the lock stays held across these network calls.
                        if (!sMixStarted && handler != null && sNextPage != null) {
                            // 1) pagine successive della ricerca corrente
                            val res =
                                SearchInfo.getMoreItems(service, handler, sNextPage)
                            // A null here makes the next hop, or the next call, fall through to
                            // the Mix branch.
                            sNextPage = res.nextPage
                            for (item in res.items.filterIsInstance<StreamInfoItem>()) {
                                val id = extractVideoId(item.url)
                                if (!sSeen.add(id)) continue
                                // If the first page gave no usable id, a later search page can
                                // still provide the seed.
                                if (sSeedId == null && id.length == 11) sSeedId = id
                                arr.pushMap(mapItem(item))
                            }
                        } else if (sSeedId != null && (sMix == null || sMixNext != null)) {
                            // 2) "brani simili": Mix/radio dalla traccia seed
                            if (sMix == null) {
                                // The radio playlist for the seed video is addressed by the list
                                // parameter "RD" followed by the video id.
                                val mixUrl = "https://www.youtube.com/watch?v=" +
                                    sSeedId + "&list=RD" + sSeedId
                                val ex = service.getPlaylistExtractor(mixUrl)
                                // fetchPage must run before initialPage is read; if it throws,
                                // sMix stays null and a later call tries to open the Mix again.
                                ex.fetchPage()
                                val page = ex.initialPage
                                sMix = ex
                                sMixStarted = true
                                sMixNext = page.nextPage
                                for (item in page.items.filterIsInstance<StreamInfoItem>()) {
                                    val id = extractVideoId(item.url)
                                    // Ids from the Mix never replace the seed; only search results
                                    // set it.
                                    if (!sSeen.add(id)) continue
                                    arr.pushMap(mapItem(item))
                                }
                            } else {
                                // Reached only when sMix is non-null, and the branch condition
                                // then guarantees sMixNext is non-null too.
                                val page = sMix!!.getPage(sMixNext)
                                sMixStarted = true
                                sMixNext = page.nextPage
                                for (item in page.items.filterIsInstance<StreamInfoItem>()) {
                                    val id = extractVideoId(item.url)
                                    if (!sSeen.add(id)) continue
                                    arr.pushMap(mapItem(item))
                                }
                            }
                            related = true
                        } else {
                            // Neither source can produce anything: the session is exhausted, or
                            // searchStart never ran.
                            break
                        }
                    }
                    // After the Mix starts, only its continuation matters. Before that, an
                    // exhausted search with a seed still reports true, and the next call opens the
                    // Mix.
                    if (sMixStarted) sMixNext != null
                    else (sNextPage != null || sSeedId != null)
                }
                val out = Arguments.createMap()
                out.putArray("tracks", arr)
                out.putBoolean("hasMore", hasMore)
                out.putBoolean("related", related)
                promise.resolve(out)
            } catch (e: Exception) {
                // A failure here can leave the session partly advanced: a page pointer may already
                // have moved past items that were never sent.
                promise.reject("SEARCH_MORE_ERROR", e.message ?: "Search failed", e)
            }
        }
    }

    /**
     * Cerca ALBUM/EP ("Music Albums"). Se la ricerca restituisce pochi
     * risultati, completa con gli album letti dal canale dell'artista.
     * Scarta gli elementi con zero brani.
     */
    @ReactMethod
    fun searchAlbums(query: String, promise: Promise) {
        executor.execute {
            try {
                ensureInit()
                val service = ServiceList.YouTube
                val handler = service.searchQHFactory
                    .fromQuery(query, listOf("music_albums"), "")
                // Only the first page of album results is used.
                val info = SearchInfo.getInfo(service, handler)
                val fromSearch = info.relatedItems.filterIsInstance<PlaylistInfoItem>()
                val items = mergeWithReleases(query, fromSearch)
                val arr = Arguments.createArray()
                for (p in items) {
                    // Only a count of exactly zero is dropped; any other count is kept.
                    if (p.streamCount == 0L) continue
                    val m = Arguments.createMap()
                    m.putString("title", safe(p.name))
                    m.putString("artist", safe(p.uploaderName))
                    m.putString("url", p.url)
                    m.putString("artwork", bestThumbnail(p.thumbnails))
                    // The long track count is sent as a double.
                    m.putDouble("count", p.streamCount.toDouble())
                    arr.pushMap(m)
                }
                promise.resolve(arr)
            } catch (e: Exception) {
                promise.reject("ALBUM_SEARCH_ERROR", e.message ?: "Album search failed", e)
            }
        }
    }

    /** Fonde i PlaylistInfoItem restituiti dalla ricerca con gli album del
     *  canale dell'artista quando la ricerca ha meno di 8 risultati. */
    private fun mergeWithReleases(query: String, fromSearch: List<PlaylistInfoItem>): List<PlaylistInfoItem> {
        // Eight or more search results are returned as they are, without any channel lookup.
        if (fromSearch.size >= 8) return fromSearch
        val fromChannel = channelReleases(query)
        // An empty list means the channel search failed or found no albums tab.
        if (fromChannel.isEmpty()) return fromSearch
        // Dai priorità al canale SOLO se quel canale è davvero l'artista cercato.
        val searchTerm = query.trim().lowercase()
        val channelUploader = fromChannel.firstOrNull()?.uploaderName?.trim()?.lowercase() ?: ""
        // The match works in both directions on lowercased, trimmed text. For example, query "the
        // beatles" and uploader "The Beatles - Topic" match because the uploader contains the
        // query. A blank query always matches, because any string contains "".
        val channelIsArtist = channelUploader.isNotEmpty() &&
            (channelUploader.contains(searchTerm) || searchTerm.contains(channelUploader))
        // The channel's releases come first only when the channel matches the query; otherwise
        // they are appended after the search results.
        val ordered = if (channelIsArtist) fromChannel + fromSearch else fromSearch + fromChannel
        // Dedup per playlist id (e per titolo|autore) tenendo il primo incontrato.
        val seenIds = HashSet<String>()
        val seenKeys = HashSet<String>()
        val out = ArrayList<PlaylistInfoItem>()
        for (p in ordered) {
            // Id from the list query parameter; items without one are deduplicated only by title
            // and uploader.
            val id = Regex("[?&]list=([A-Za-z0-9_-]+)").find(p.url ?: "")?.groupValues?.get(1)
            val titleKey = ((p.name ?: "") + "|" + (p.uploaderName ?: "")).lowercase()
            // The id check comes first, so a duplicate id is skipped before its title key is
            // recorded.
            if (id != null && !seenIds.add(id)) continue
            if (!seenKeys.add(titleKey)) continue
            out.add(p)
        }
        return out
    }

    /** Cerca il canale dell'artista e ne legge la tab "albums" (album/EP). */
    private fun channelReleases(query: String): List<PlaylistInfoItem> {
        // Every failure collapses to an empty list, so an album search still resolves with its own
        // search results.
        return try {
            val service = ServiceList.YouTube
            val handler = service.searchQHFactory.fromQuery(query, listOf("channels"), "")
            val search = SearchInfo.getInfo(service, handler)
            // The first channel result is taken as the artist.
            val channel = search.relatedItems.filterIsInstance<ChannelInfoItem>().firstOrNull()
                ?: return emptyList()
            val channelInfo = ChannelInfo.getInfo(service, channel.url)
            // The albums tab is the first tab whose content filters include "albums".
            val tab: ListLinkHandler = channelInfo.tabs.firstOrNull { tab ->
                tab.contentFilters.contains("albums")
            } ?: return emptyList()
            val tabInfo = ChannelTabInfo.getInfo(service, tab)
            tabInfo.relatedItems.filterIsInstance<PlaylistInfoItem>()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Searches a single page and keeps only stream items; playlists and channels in the results
     * are dropped.
     */
    private fun searchItems(query: String, contentFilter: String): List<StreamInfoItem> {
        val service = ServiceList.YouTube
        val handler = service.searchQHFactory
            .fromQuery(query, listOf(contentFilter), "")
        val info = SearchInfo.getInfo(service, handler)
        return info.relatedItems.filterIsInstance<StreamInfoItem>()
    }

    /**
     * Estrae il vero elenco tracce di una playlist/album di YouTube
     * ({ title, uploader, tracks: [...] }). Gestisce le paginazioni
     * incrementali fino a un tetto di sicurezza per non andare in loop/timeout
     * su playlist enormi. Riprova fino a 3 volte con una pausa di 400 ms.
     */
    @ReactMethod
    fun getPlaylist(playlistUrl: String, promise: Promise) {
        executor.execute {
            var lastError: Exception? = null
            // Three attempts. An empty track list or an exception leads to a 400 ms pause and
            // another try.
            repeat(3) { attempt ->
                try {
                    ensureInit()
                    val service = ServiceList.YouTube
                    val extractor = service.getPlaylistExtractor(playlistUrl)
                    // Loads the first page; initialPage and name are read only after this call.
                    extractor.fetchPage()

                    val arr = Arguments.createArray()
                    var page = extractor.initialPage
                    for (item in page.items.filterIsInstance<StreamInfoItem>()) {
                        arr.pushMap(mapItem(item))
                    }

                    var pages = 0
                    // At most 10 pages after the initial one, so at most 11 pages are read in all.
                    while (page.nextPage != null && pages < 10) {
                        page = extractor.getPage(page.nextPage)
                        for (item in page.items.filterIsInstance<StreamInfoItem>()) {
                            arr.pushMap(mapItem(item))
                        }
                        pages++
                    }

                    // Atteso un elenco non vuoto: se è vuoto e abbiamo ancora
                    // tentativi, riprova.
                    if (arr.size() == 0 && attempt < 2) {
                        Thread.sleep(400)
                        // Leaves only the current repeat iteration, so the next attempt starts.
                        return@repeat
                    }

                    val out = Arguments.createMap()
                    out.putString("title", safe(extractor.name))
                    out.putString(
                        "uploader",
                        safe(runCatching { extractor.uploaderName }.getOrNull())
                    )
                    out.putArray("tracks", arr)
                    promise.resolve(out)
                    // Leaves the whole executor task, skipping the remaining attempts and the
                    // reject below.
                    return@execute
                } catch (e: Exception) {
                    lastError = e
                    // The pause also follows the last failed attempt, just before the rejection.
                    runCatching { Thread.sleep(400) }
                }
            }
            // Reached only when the third attempt threw, so lastError is that attempt's exception.
            promise.reject("PLAYLIST_ERROR", lastError?.message ?: "Playlist import failed", lastError)
        }
    }

    /**
     * Estrae il miglior stream audio per la riproduzione.
     * Restituisce { url, bitrate, duration, title, artist, artwork }.
     */
    @ReactMethod
    fun getAudioStream(videoUrl: String, promise: Promise) {
        executor.execute {
            try {
                ensureInit()
                val service = ServiceList.YouTube
                // One network extraction provides the stream lists, metadata and any non-fatal
                // extractor errors.
                val info = StreamInfo.getInfo(service, videoUrl)

                val audioStreams = info.audioStreams
                // Gli stream video muxed servono da fallback se manca l'audio.
                val videoStreams = info.videoStreams
                // Logs the stream counts per kind, with a missing list counted as 0, plus the
                // extractor errors, to diagnose why nothing was playable.
                Log.d(
                    NAME,
                    "streams for ${info.name}: audio=${audioStreams?.size ?: 0} " +
                        "videoOnly=${info.videoOnlyStreams?.size ?: 0} " +
                        "muxed=${videoStreams?.size ?: 0} " +
                        "errs=${info.errors?.joinToString { it.message ?: it.toString() }}"
                )

                // bitrate is 0 whenever the URL comes from the muxed video fallback.
                val (url, bitrate) = pickStream(info)

                // Both a null and an empty URL count as nothing playable.
                if (url.isNullOrEmpty()) {
                    // Includi gli errori dell'estrattore nel messaggio.
                    val reason = info.errors?.joinToString("; ") { it.message ?: it.toString() }
                    promise.reject(
                        "NO_AUDIO",
                        "Nessuno stream riproducibile. audio=${audioStreams?.size ?: 0} muxed=${videoStreams?.size ?: 0} errs=$reason"
                    )
                    return@execute
                }

                val out = Arguments.createMap()
                out.putString("url", url)
                out.putInt("bitrate", bitrate)
                out.putString("title", safe(info.name))
                out.putString("artist", safe(info.uploaderName))
                out.putDouble("duration", info.duration.toDouble())
                out.putString("artwork", bestThumbnail(info.thumbnails))
                promise.resolve(out)
            } catch (e: Exception) {
                promise.reject("STREAM_ERROR", e.message ?: "Stream extraction failed", e)
            }
        }
    }

    /**
     * The id falls back to the full URL when extractVideoId finds no 11-character id.
     */
    private fun mapItem(item: StreamInfoItem): WritableMap {
        val m = Arguments.createMap()
        val videoId = extractVideoId(item.url)
        m.putString("id", videoId)
        m.putString("url", item.url)
        m.putString("title", safe(item.name))
        m.putString("artist", safe(item.uploaderName))
        m.putDouble("duration", item.duration.toDouble())
        m.putString("artwork", bestThumbnail(item.thumbnails))
        return m
    }

    private fun safe(s: String?): String = s ?: ""

    /**
     * Picks the thumbnail with the largest height; an empty or null list yields "".
     */
    private fun bestThumbnail(thumbnails: List<Image>?): String {
        if (thumbnails.isNullOrEmpty()) return ""
        // Prendi la più grande disponibile.
        return thumbnails.maxByOrNull { it.height }?.url ?: thumbnails.last().url
    }

    private fun extractVideoId(url: String): String {
        val regex = Regex("(?:v=|/watch\\?v=|youtu\\.be/|/shorts/)([A-Za-z0-9_-]{11})")
        val m = regex.find(url)
        return m?.groupValues?.get(1) ?: url
    }

    companion object {
        /**
         * Name under which the JavaScript side looks up this module, also used as the log tag.
         */
        const val NAME = "YouTubeExtractor"

        /**
         * Sceglie l'URL da riprodurre e il suo bitrate: il miglior stream audio, altrimenti il
         * video muxed progressivo più leggero. Usato anche da StreamResolver per Android Auto.
         */
        internal fun pickStream(info: StreamInfo): Pair<String?, Int> {
            val audioStreams = info.audioStreams
            val videoStreams = info.videoStreams
            var url: String? = null
            var bitrate = 0
            // An audio stream wins whenever the chosen one has content; its average bitrate is
            // reported.
            if (!audioStreams.isNullOrEmpty()) {
                val best = pickBestAudio(audioStreams)
                if (!best.content.isNullOrEmpty()) {
                    url = best.content
                    bitrate = best.averageBitrate
                }
            }

            // Fallback: stream video progressivo (muxed) con contenuto,
            // alla risoluzione più bassa.
            if (url.isNullOrEmpty() && !videoStreams.isNullOrEmpty()) {
                // Among progressive streams with content, the lowest resolution wins, using the
                // digits of its label: "360p" gives 360, while a label with no digits gives 9999
                // and sorts last.
                val vid = videoStreams
                    .filter { it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP &&
                        !it.content.isNullOrEmpty() }
                    .minByOrNull { it.resolution.filter { c -> c.isDigit() }.toIntOrNull() ?: 9999 }
                // When no progressive video qualifies, url stays null and callers treat that as no
                // stream.
                if (vid != null) {
                    url = vid.content
                }
            }
            return url to bitrate
        }

        /* ------------------------------------------------------------------ */
        /* prefer progressive HTTP + best bitrate                             */
        /* ------------------------------------------------------------------ */

        private fun pickBestAudio(streams: List<AudioStream>): AudioStream {
            // Preferisci gli stream progressive HTTP con contenuto, poi il bitrate più alto.
            val progressive = streams.filter {
                it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && !it.content.isNullOrEmpty()
            }
            // Without any progressive stream the whole list is used, so the result may have empty
            // content; pickStream checks for that.
            val pool = if (progressive.isNotEmpty()) progressive else streams
            // The caller passes only non-empty lists, so maxByOrNull finds a stream and first()
            // serves only as a fallback.
            return pool.maxByOrNull { it.averageBitrate } ?: pool.first()
        }

        /**
         * Volatile makes a write from one executor thread visible to the unlocked check in other
         * threads.
         */
        @Volatile
        private var initialized = false

        /**
         * Double-checked: the unlocked check skips locking after setup, and the check inside the
         * lock stops two threads that race here from both calling NewPipe.init.
         */
        private fun ensureInit() {
            if (!initialized) {
                synchronized(YouTubeModule::class.java) {
                    if (!initialized) {
                        NewPipe.init(YouTubeDownloader.getInstance())
                        initialized = true
                    }
                }
            }
        }
    }
}
