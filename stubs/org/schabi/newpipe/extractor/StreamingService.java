/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): the YouTube service. Every request goes through the
 * Downloader handed to NewPipe.init, to the stand-in YouTube server whose address is the system
 * property "youtube.server" (stubs/standin/YouTubeServer.java): a youtube.com URL keeps its path
 * and query and takes the server's address. Answers are lines of tab-separated fields, parsed
 * here into info items and pages.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class StreamingService {
    private final SearchQueryHandlerFactory searchQHFactory = new SearchQueryHandlerFactory();

    public SearchQueryHandlerFactory getSearchQHFactory() {
        return searchQHFactory;
    }

    public PlaylistExtractor getPlaylistExtractor(String url) {
        return new PlaylistExtractor(this, url);
    }

    /** Fetches a youtube.com URL from the stand-in server; anything but 200 is an IOException. */
    public List<String[]> fetch(String url) throws IOException {
        String server = System.getProperty("youtube.server");
        if (server == null) throw new IOException("youtube.server is not set");
        Response r = NewPipe.getDownloader()
                .execute(new Request("GET", server + url.replaceFirst("^https?://[^/]+", ""), Map.of(), null));
        if (r.responseCode() != 200) throw new IOException("HTTP " + r.responseCode() + " for " + url);
        List<String[]> lines = new ArrayList<>();
        for (String line : r.responseBody().split("\n")) {
            if (!line.isEmpty()) lines.add(line.split("\t", -1));
        }
        return lines;
    }

    /** The line whose first field is kind, or null. */
    public static String[] line(List<String[]> lines, String kind) {
        for (String[] f : lines) if (f[0].equals(kind)) return f;
        return null;
    }

    /** The items of an answer and its next page, when it has one. */
    public static InfoItemsPage page(List<String[]> lines) {
        List<InfoItem> items = new ArrayList<>();
        for (String[] f : lines) {
            switch (f[0]) {
                case "stream" -> items.add(new StreamInfoItem(f[1], f[2], images(f, 5), f[3], Long.parseLong(f[4])));
                case "playlist" -> items.add(new PlaylistInfoItem(f[1], f[2], images(f, 5), f[3], Long.parseLong(f[4])));
                case "channel" -> items.add(new ChannelInfoItem(f[1], f[2], images(f, 3)));
                default -> { }
            }
        }
        String[] next = line(lines, "next");
        return new InfoItemsPage(items, next == null ? null : new Page(next[1]));
    }

    /** Pairs of url and height from field from on. */
    public static List<Image> images(String[] f, int from) {
        List<Image> out = new ArrayList<>();
        for (int i = from; i + 1 < f.length && !f[i].isEmpty(); i += 2) out.add(new Image(f[i], Integer.parseInt(f[i + 1])));
        return out;
    }
}
