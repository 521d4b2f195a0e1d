package com.rallabex.auto

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.rallabex.auto.AutoLibrary.TrackData

/**
 * Albero navigabile esposto ad Android Auto: solo liste di brani.
 * Id dei media (media id) usati da Auto e dal player:
 *
 *  - "root"            radice
 *  - "fav"             cartella "Brani preferiti"
 *  - "pl:<id>"         cartella di una playlist
 *  - "shuf::<parent>"  voce di riproduzione casuale della cartella `parent`
 *  - "trk::<parent>::<id>"  brano YouTube contestuale alla cartella `parent`
 *                     (URI con schema ytsoniq:)
 *  - "med::<parent>::<id>"  brano con un proprio URL di stream
 */
object AutoTree {

    const val ROOT = "root"
    private const val FAV = "fav"
    private const val PL_PREFIX = "pl:"
    private const val SEP = "::"

    /** Prefisso delle voci di riproduzione casuale. */
    const val SHUF = "shuf::"

    /** Schema URI dei brani YouTube da risolvere in stream. */
    const val YT_SCHEME = "ytsoniq"

    fun rootItem(): MediaItem = folder(ROOT, "RallaBex", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)

    fun children(context: Context, parentId: String): List<MediaItem> = when {
        parentId == ROOT -> rootChildren(context)
        // A folder with no tracks returns no children, not even the shuffle entry.
        parentId == FAV -> AutoLibrary.favorites(context).let { favs ->
            if (favs.isEmpty()) emptyList()
            else listOf(actionItem("$SHUF$FAV", "🔀 Riproduzione casuale")) +
                favs.map { trackItem(it, FAV) }
        }
        parentId.startsWith(PL_PREFIX) -> AutoLibrary.playlist(context, parentId.removePrefix(PL_PREFIX))
            ?.tracks.orEmpty().let { tracks ->
                if (tracks.isEmpty()) emptyList()
                else listOf(actionItem("$SHUF$parentId", "🔀 Riproduzione casuale")) +
                    tracks.map { trackItem(it, parentId) }
            }
        else -> emptyList()
    }

    fun item(context: Context, mediaId: String): MediaItem? = when {
        mediaId == ROOT -> rootItem()
        mediaId == FAV -> folder(FAV, "Brani preferiti", MediaMetadata.MEDIA_TYPE_PLAYLIST)
        mediaId.startsWith(PL_PREFIX) -> AutoLibrary.playlist(context, mediaId.removePrefix(PL_PREFIX))
            ?.let { folder(mediaId, it.name, MediaMetadata.MEDIA_TYPE_PLAYLIST) }
        mediaId.startsWith("trk${SEP}") || mediaId.startsWith("med${SEP}") ->
            findTrackItem(context, mediaId)
        else -> null
    }

    /**
     * Rende riproducibile un elemento "browse": se ha già un URI lo lascia così;
     * un brano trk:: senza URI viene riscritto con lo schema ytsoniq, un brano med::
     * viene ricostruito dalla sua cartella. Il media id resta invariato.
     */
    fun toPlayable(context: Context, item: MediaItem): MediaItem {
        // Già riproducibile
        if (item.localConfiguration != null) return item
        val mediaId = item.mediaId
        return when {
            mediaId.startsWith("trk$SEP") -> {
                // A trk item's URI needs only its id, so no library lookup is done here.
                val parts = parse(mediaId) ?: return item
                val id = parts.third ?: return item
                item.buildUpon().setUri("$YT_SCHEME:$id").build()
            }
            // A med item needs its stream URL, which only the folder's track data holds. If the
            // track is no longer in that folder, the item is returned unchanged.
            mediaId.startsWith("med$SEP") -> findTrackItem(context, mediaId) ?: item
            else -> item
        }
    }

    /**
     * Espande una riga di brano in (lista riproducibile della sua cartella, indice della riga)
     * per avviare il player con tutta la cartella dalla riga toccata.
     * Null se l'id non è valido o la cartella è vuota.
     */
    fun expand(context: Context, item: MediaItem): Expanded? {
        val parts = parse(item.mediaId) ?: return null
        val (_, parent, _) = parts
        // The list is rebuilt from the folder's current contents at the time of the tap.
        val tracks = parentTracks(context, parent)
        if (tracks.isEmpty()) return null
        val items = tracks.map { trackItem(it, parent) }
        // If the tapped id is not found in the folder, playback starts from the first track.
        val start = tracks.indexOfFirst { it.id == parts.third }.coerceAtLeast(0)
        return Expanded(items, start)
    }

    data class Expanded(val items: List<MediaItem>, val index: Int)

    // --- interni ---

    private fun rootChildren(context: Context): List<MediaItem> {
        val out = mutableListOf<MediaItem>()
        /**
         * The shuffle-all entry appears only if some playlist outside the "media" tab has tracks.
         * Playlists that are empty or in that tab are not listed.
         */
        if (allPlaylistTracks(context).isNotEmpty())
            out += actionItem("${SHUF}all", "🔀 Casuale da tutte le playlist")
        if (AutoLibrary.favorites(context).isNotEmpty())
            out += folder(FAV, "Brani preferiti", MediaMetadata.MEDIA_TYPE_PLAYLIST)
        AutoLibrary.playlists(context)
            .filter { it.tab != "media" && it.tracks.isNotEmpty() }
            .forEach {
                out += folder("$PL_PREFIX${it.id}", it.name, MediaMetadata.MEDIA_TYPE_PLAYLIST)
            }
        return out
    }

    /**
     * Search rows use the parent "search", which resolves through AutoSearch's latest results, so
     * a newer search changes what these ids point to.
     */
    fun searchItems(tracks: List<TrackData>): List<MediaItem> =
        tracks.map { trackItem(it, "search") }

    /** Brani da mescolare per la voce di riproduzione casuale indicata. */
    fun shufflePool(context: Context, shuffleMediaId: String): List<MediaItem> {
        // "shuf::all" gives the parent "all". The tracks are built with that parent so their ids
        // resolve again through parentTracks.
        val parent = shuffleMediaId.removePrefix(SHUF)
        val tracks = when {
            parent == "all" -> allPlaylistTracks(context)
            parent == FAV -> AutoLibrary.favorites(context)
            parent.startsWith(PL_PREFIX) ->
                AutoLibrary.playlist(context, parent.removePrefix(PL_PREFIX))?.tracks.orEmpty()
            else -> emptyList()
        }
        return tracks.map { trackItem(it, parent) }
    }

    /** Tutti i brani delle playlist (esclusa la scheda "media"), deduplicati per id (ordine: playlist). */
    private fun allPlaylistTracks(context: Context): List<TrackData> {
        val seen = HashSet<String>()
        val out = mutableListOf<TrackData>()
        AutoLibrary.playlists(context)
            .filter { it.tab != "media" }
            .forEach { pl -> pl.tracks.forEach { t -> if (seen.add(t.id)) out += t } }
        return out
    }

    private fun parentTracks(context: Context, parent: String): List<TrackData> = when {
        parent == FAV -> AutoLibrary.favorites(context)
        parent == "all" -> allPlaylistTracks(context)
        parent == "search" -> AutoSearch.getLastResults()
        parent.startsWith(PL_PREFIX) ->
            AutoLibrary.playlist(context, parent.removePrefix(PL_PREFIX))?.tracks.orEmpty()
        else -> emptyList()
    }

    /** Voce riproducibile (non navigabile): toccarla avvia la riproduzione casuale. */
    private fun actionItem(mediaId: String, title: String): MediaItem {
        val meta = MediaMetadata.Builder()
            .setTitle(title)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .build()
        return MediaItem.Builder().setMediaId(mediaId).setMediaMetadata(meta).build()
    }

    private fun findTrackItem(context: Context, mediaId: String): MediaItem? {
        val parts = parse(mediaId) ?: return null
        val (_, parent, id) = parts
        val track = parentTracks(context, parent).firstOrNull { it.id == id } ?: return null
        return trackItem(track, parent)
    }

    /**
     * Splits on "::". The first segment is the scheme, the last is the id, and everything between
     * is rejoined as the parent, so a parent may itself contain "::". For example,
     * "trk::pl:7::abc" gives (trk, pl:7, abc). Fewer than three segments gives null.
     */
    private fun parse(mediaId: String): Triple<String, String, String>? {
        val parts = mediaId.split(SEP)
        if (parts.size < 3) return null
        // scheme = primo, id = ultimo, parent = tutto ciò che resta in mezzo
        val scheme = parts.first()
        val id = parts.last()
        val parent = parts.subList(1, parts.size - 1).joinToString(SEP)
        return Triple(scheme, parent, id)
    }

    private fun trackItem(t: TrackData, parent: String): MediaItem {
        // A non-empty stream URL makes a med item that plays that URL. Otherwise the item is trk
        // and plays ytsoniq:<id>.
        val isMedia = !t.streamUrl.isNullOrEmpty()
        val mediaId = if (isMedia) "med$SEP$parent$SEP${t.id}" else "trk$SEP$parent$SEP${t.id}"
        val meta = MediaMetadata.Builder()
            .setTitle(t.title)
            .setArtist(t.artist)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .also { if (t.artwork.isNotEmpty()) it.setArtworkUri(Uri.parse(t.artwork)) }
            .build()
        val builder = MediaItem.Builder().setMediaId(mediaId).setMediaMetadata(meta)
        if (isMedia) {
            builder.setUri(t.streamUrl)
        } else {
            // Brano YouTube: URI con lo schema ytsoniq.
            builder.setUri("$YT_SCHEME:${t.id}")
        }
        return builder.build()
    }

    private fun folder(mediaId: String, title: String, type: Int): MediaItem {
        val meta = MediaMetadata.Builder()
            .setTitle(title)
            .setIsBrowsable(true)
            .setIsPlayable(false)
            .setMediaType(type)
            .build()
        return MediaItem.Builder().setMediaId(mediaId).setMediaMetadata(meta).build()
    }
}
