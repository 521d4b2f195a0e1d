/*
 * Runs a media library service that browses and plays a catalog through one ExoPlayer wrapped in a
 * MediaLibrarySession. LibraryCallback answers browsing, lookup, search and queue requests by
 * delegating to AutoTree and AutoSearch. Items whose URI uses AutoTree.YT_SCHEME are turned into
 * stream URLs by StreamResolver when the player loads them. A player listener ties playback to
 * that resolver: each item change or ready state clears the retry count and resolves the next
 * queued item early, and each error schedules a delayed re-prepare. Slow work runs on ioExecutor
 * and player changes run on the main looper, and onDestroy stops both before releasing the session
 * and player.
 */
package com.rallabex.auto

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AutoMediaService : MediaLibraryService() {
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaLibrarySession
    /**
     * One pool serves next-item prewarming, voice search and library search, adding threads as
     * these overlap; onDestroy stops it with shutdownNow.
     */
    private val ioExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Posts to the main looper, where the player is used. It carries retry attempts and the
     * shuffle reset from voice search, and onDestroy clears all of its pending posts.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Counts consecutive failed attempts for the current item and sets the retry delay. It returns
     * to 0 when the player reaches STATE_READY or moves to another item.
     */
    private var errorRetries = 0

    override fun onCreate() {
        super.onCreate()
        // ytsoniq:video_id items are resolved to a stream URL when the player
        // loads them; an unresolvable id fails the load with an IOException.
        val resolvingFactory = DefaultMediaSourceFactory(
            ResolvingDataSource.Factory(
                DefaultHttpDataSource.Factory()
                    .setUserAgent("Mozilla/5.0 (Linux; Android)")
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(30_000)
                    .setReadTimeoutMs(30_000),
                ResolvingDataSource.Resolver { dataSpec ->
                    val uri = dataSpec.uri
                    // URIs with any other scheme pass through unchanged. For the resolver scheme,
                    // the scheme-specific part is taken as the video id.
                    if (uri.scheme == AutoTree.YT_SCHEME) {
                        val videoId = uri.schemeSpecificPart
                        dataSpec.withUri(
                            Uri.parse(StreamResolver.resolve(videoId) ?: throw IOException("No playable stream for $videoId"))
                        )
                    } else {
                        dataSpec
                    }
                }
            )
        )
        // The true flag lets the player handle audio focus itself. Playback also pauses when audio
        // becomes noisy, for example when headphones are unplugged.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(resolvingFactory)
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .setHandleAudioBecomingNoisy(true)
            .build().also { exo ->
                exo.addListener(object : Player.Listener {
                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                        errorRetries = 0
                        prewarmNext()
                    }

                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_READY) {
                            errorRetries = 0
                            prewarmNext()
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Every error goes to retryCurrent. The number of attempts has no limit;
                        // only the delay between them is capped.
                        retryCurrent()
                    }
                })
            }
        // The same session is returned to every controller by onGetSession, so all controllers
        // drive this one player.
        session = MediaLibrarySession.Builder(this, player, LibraryCallback()).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    override fun onDestroy() {
        // Pending resolutions and searches are interrupted, and pending retries dropped, before
        // the session and player are released.
        ioExecutor.shutdownNow()
        mainHandler.removeCallbacksAndMessages(null)
        session.release()
        player.release()
        super.onDestroy()
    }

    /**
     * For a URI with the resolver scheme and scheme-specific part abc123, this returns abc123.
     * Items without a local configuration, or with another scheme, give null.
     */
    private fun videoIdOf(item: MediaItem?): String? {
        val uri = item?.localConfiguration?.uri ?: return null
        return if (uri.scheme == AutoTree.YT_SCHEME) uri.schemeSpecificPart else null
    }

    private fun prewarmNext() {
        // nextMediaItemIndex follows the current shuffle and repeat modes, so during shuffle with
        // REPEAT_MODE_ALL the warmed item is the one shuffle plays next. C.INDEX_UNSET means no
        // item follows.
        val next = player.nextMediaItemIndex
        if (next == C.INDEX_UNSET) return
        val videoId = videoIdOf(player.getMediaItemAt(next)) ?: return
        // The returned URL is discarded here; only the resolver's work before the player loads
        // that item matters.
        ioExecutor.execute { StreamResolver.resolve(videoId) }
    }

    private fun retryCurrent() {
        // With errorRetries at 5 the delay is 7500 ms, and from the sixth consecutive error on it
        // stays at 8000 ms. Only the listener resets the count, so repeated failures on one item
        // keep lengthening the wait.
        errorRetries += 1
        // 1.5s, 3s, 4.5s... max 8s between retries.
        // The cached URL of the current item is dropped so the resolver fetches
        // a fresh one, then the player is prepared and started again.
        mainHandler.postDelayed({
            // Items without a video id skip invalidation but are still prepared and played again.
            videoIdOf(player.currentMediaItem)?.let(StreamResolver::invalidate)
            player.prepare()
            player.play()
        }, minOf(errorRetries * 1500L, 8000L))
    }

    /**
     * Shuffle always comes with REPEAT_MODE_ALL, so a shuffled pool keeps looping. Turning shuffle
     * off also sets REPEAT_MODE_OFF, which replaces any repeat mode a controller had chosen.
     */
    private fun setShuffle(on: Boolean) {
        player.shuffleModeEnabled = on
        player.repeatMode = if (on) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(AutoTree.rootItem(), params))

        /**
         * The whole child list for parentId comes back in one result; page and pageSize are not
         * applied.
         */
        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = Futures.immediateFuture(
            LibraryResult.ofItemList(ImmutableList.copyOf(AutoTree.children(applicationContext, parentId)), params)
        )

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // An id that AutoTree cannot find yields RESULT_ERROR_BAD_VALUE instead of an item.
            val item = AutoTree.item(applicationContext, mediaId)
            return Futures.immediateFuture(
                if (item != null) LibraryResult.ofItem(item, null)
                else LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
            )
        }

        // Added items are converted to playable ones through AutoTree.
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
            mediaItems.map { AutoTree.toPlayable(applicationContext, it) }.toMutableList()
        )

        // A single item may be a voice search query, a "shuf::" shuffle entry
        // or an item that AutoTree expands into a list; anything else is
        // converted item by item.
        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // The query is read from the first item's request metadata. It is used only when that
            // item is the only one and the query is not blank.
            val voice = mediaItems.firstOrNull()?.requestMetadata?.searchQuery
            if (mediaItems.size == 1 && !voice.isNullOrBlank()) {
                return Futures.submit(
                    Callable {
                        val results = AutoTree.searchItems(AutoSearch.search(voice))
                        // This Callable runs on ioExecutor, so shuffle is turned off through the
                        // main handler rather than directly. The result list starts at index 0 and
                        // position 0.
                        mainHandler.post { setShuffle(false) }
                        MediaSession.MediaItemsWithStartPosition(results, 0, 0L)
                    },
                    ioExecutor
                )
            }
            if (mediaItems.size == 1) {
                // An id starting with AutoTree.SHUF takes its pool from AutoTree and starts at a
                // random index, for example 0 to 11 for a 12-item pool. An empty pool falls
                // through to the paths below.
                mediaItems[0].mediaId.takeIf { it.startsWith(AutoTree.SHUF) }?.let { shufId ->
                    val pool = AutoTree.shufflePool(applicationContext, shufId)
                    if (pool.isNotEmpty()) {
                        setShuffle(true)
                        return Futures.immediateFuture(
                            MediaSession.MediaItemsWithStartPosition(pool, pool.indices.random(), 0L)
                        )
                    }
                }
            }
            // Every path after this point ends with shuffle and repeat off, set before the queue
            // is replaced.
            setShuffle(false)
            if (mediaItems.size == 1) {
                // Null means AutoTree does not expand this item, so it is converted like any other
                // item.
                val expanded = AutoTree.expand(applicationContext, mediaItems[0])
                if (expanded != null) {
                    // coerceAtLeast maps C.TIME_UNSET and any other negative position to 0. The
                    // start index comes from the expansion, not from startIndex.
                    return Futures.immediateFuture(
                        MediaSession.MediaItemsWithStartPosition(
                            expanded.items,
                            expanded.index,
                            startPositionMs.coerceAtLeast(0L)
                        )
                    )
                }
            }
            // Unset values from the controller become 0. For example, INDEX_UNSET with TIME_UNSET
            // starts the first converted item at its beginning.
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(
                    mediaItems.map { AutoTree.toPlayable(applicationContext, it) },
                    if (startIndex == C.INDEX_UNSET) 0 else startIndex,
                    if (startPositionMs == C.TIME_UNSET) 0L else startPositionMs
                )
            )
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> = Futures.submit(
            Callable {
                // Only the result count is reported here. onGetSearchResult fetches the items page
                // by page and runs the same search again.
                session.notifySearchResultChanged(browser, query, AutoSearch.search(query).size, params)
                LibraryResult.ofVoid(params)
            },
            ioExecutor
        )

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = Futures.submit(
            Callable {
                val all = AutoSearch.search(query)
                // With 25 results and pageSize 10, page 2 gives items 20 to 24. Page 3 gives an
                // empty list, since 30 is past the end.
                val slice = if (page * pageSize >= all.size) emptyList()
                else all.subList(page * pageSize, minOf((page + 1) * pageSize, all.size))
                LibraryResult.ofItemList(ImmutableList.copyOf(AutoTree.searchItems(slice)), params)
            },
            ioExecutor
        )
    }
}
