/*
 * Stand-in YouTube server (stubs/, see README.md). YouTube can't be reached here, so this small
 * HTTP server on the loopback answers the NewPipe Extractor stand-in from a line-based catalogue,
 * computing each answer from the catalogue and the request: searches by the query's words with
 * the content filters music_songs, videos, music_albums and channels, playlists by list id (the
 * Mix RD<id> of a seed video: the seed, its artist's other songs, then the other songs), channels
 * listing a videos and an albums tab (only the albums are served), and stream info whose content
 * URLs point back at this server. Lists come in pages of PAGE items. start() hands the address
 * to the stand-in through the system property "youtube.server".
 *
 * Answers are text lines of tab-separated fields:
 *   stream|playlist|channel  url  name  [uploader  duration|count]  (thumbnail-url  height)...
 *   next  url                  info  name  [uploader  duration  (thumbnail-url  height)...]
 *   tab  url  filter           audio|video|videoonly  delivery  bitrate|resolution  content-url
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class YouTubeServer {
    public static final String PROPERTY = "youtube.server";
    static final int PAGE = 3;
    private static final String SITE = "https://www.youtube.com";

    /*
     * v|id|song or video|title|artist|seconds|streams: A<kbps> progressive audio, D<kbps> DASH
     * audio, M<res> progressive muxed video, H<res> HLS muxed video, O<res> video only; a
     * trailing "-" leaves the stream without content.
     * p|list id|album or playlist|title|uploader|video ids      c|channel id|name|album list ids
     */
    private static final String CATALOGUE = """
            v|VeraCorti01|song|Lune di vetro|Vera Corti|215|A160 A128 D256 M360 M144
            v|VeraCorti02|song|Notte chiara|Vera Corti|198|D256 A128
            v|VeraCorti03|song|Fiume lento|Vera Corti|242|A96
            v|VeraCorti04|song|Sale e vento|Vera Corti|187|A160
            v|MBellini001|song|Aurora boreale|Marco Bellini|230|A160 M360
            v|MBellini002|song|Strade di luce|Marco Bellini|204|M720 H144 M240 O1080
            v|MBellini003|song|Vento del nord|Marco Bellini|260|A128
            v|TrioLago001|song|Lago d'inverno|Trio Lago|301|A160
            v|TrioLago002|song|Riva|Trio Lago|176|A128- M360-
            v|Lezione0001|video|Lezione di chitarra per principianti|Scuola Corde|900|M360 M720
            v|Lezione0002|video|Accordi di chitarra facili|Scuola Corde|640|M480
            p|OLAKvera001|album|Lune di vetro|Vera Corti|VeraCorti01 VeraCorti02
            p|OLAKvera002|album|Fiume lento|Vera Corti|VeraCorti03 VeraCorti04
            p|OLAKvera003|album|Inediti|Vera Corti|
            p|OLAKvera004|album|Lune di vetro|Vera Corti|VeraCorti01 VeraCorti02
            p|OLAKbell001|album|Aurora boreale|Marco Bellini|MBellini001 MBellini002 MBellini003
            p|OLAKlago001|album|Lago d'inverno|Trio Lago|TrioLago001 TrioLago002
            p|PLviaggio01|playlist|Canzoni per il viaggio|Scuola Corde|VeraCorti01 MBellini001 TrioLago001 VeraCorti04 MBellini003 VeraCorti02 TrioLago002
            c|UCveracorti|Vera Corti|OLAKvera002 OLAKvera001 OLAKvera003 OLAKvera004
            c|UCdischiaur|Dischi Aurora|OLAKlago001 OLAKbell001
            """;

    private final Map<String, String[]> videos = new LinkedHashMap<>();
    private final Map<String, String[]> lists = new LinkedHashMap<>();
    private final Map<String, String[]> channels = new LinkedHashMap<>();
    private final HttpServer http;
    private final String base;

    private YouTubeServer() throws IOException {
        for (String line : CATALOGUE.split("\n")) {
            String[] f = line.split("\\|", -1);
            (f[0].equals("v") ? videos : f[0].equals("p") ? lists : channels).put(f[1], f);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free loopback port and points the NewPipe stand-in at it. */
    public static YouTubeServer start() throws IOException {
        YouTubeServer server = new YouTubeServer();
        System.setProperty(PROPERTY, server.base);
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        List<String> out = new ArrayList<>();
        boolean found = true;
        if (path.equals("/results")) {
            search(q.getOrDefault("search_query", ""), q.getOrDefault("sp", ""), page(q), out);
        } else if (path.equals("/playlist")) {
            found = playlist(q.getOrDefault("list", ""), page(q), out);
        } else if (path.equals("/watch")) {
            found = stream(q.getOrDefault("v", ""), out);
        } else if (path.startsWith("/channel/")) {
            found = channel(path.substring("/channel/".length()).split("/"), out);
        } else {
            found = false;
        }
        byte[] body = String.join("\n", out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static int page(Map<String, String> q) {
        return Integer.parseInt(q.getOrDefault("page", "0"));
    }

    /** An entry matches when every word of the query is in its title or artist, or channel name. */
    private static boolean matches(String query, String text) {
        String t = text.toLowerCase(Locale.ROOT);
        return Arrays.stream(query.toLowerCase(Locale.ROOT).trim().split("\\s+"))
                .allMatch(t::contains);
    }

    private void search(String query, String filter, int page, List<String> out) {
        List<String> hits = new ArrayList<>();
        switch (filter) {
            case "music_songs", "videos" -> videos.values().stream()
                    .filter(v -> (filter.equals("videos") || v[2].equals("song")) && matches(query, v[3] + " " + v[4]))
                    .forEach(v -> hits.add(streamLine(v)));
            case "music_albums" -> lists.values().stream()
                    .filter(p -> p[2].equals("album") && matches(query, p[3] + " " + p[4]))
                    .forEach(p -> hits.add(playlistLine(p)));
            case "channels" -> channels.values().stream()
                    .filter(c -> matches(query, c[2]))
                    .forEach(c -> hits.add(String.join("\t", "channel", SITE + "/channel/" + c[1], c[2])));
            default -> { }
        }
        paged(hits, page, SITE + "/results?search_query=" + query.replace(' ', '+') + "&sp=" + filter, out);
    }

    private boolean playlist(String id, int page, List<String> out) {
        List<String> ids = new ArrayList<>();
        String[] seed = id.startsWith("RD") ? videos.get(id.substring(2)) : null;
        if (seed != null) {
            out.add(String.join("\t", "info", "Mix - " + seed[3], "YouTube"));
            ids.add(seed[1]);
            videos.values().stream().filter(v -> v[2].equals("song") && v != seed)
                    .sorted((a, b) -> Boolean.compare(!a[4].equals(seed[4]), !b[4].equals(seed[4])))
                    .forEach(v -> ids.add(v[1]));
        } else if (lists.containsKey(id)) {
            String[] p = lists.get(id);
            out.add(String.join("\t", "info", p[3], p[4]));
            ids.addAll(tracks(p));
        } else {
            return false;
        }
        List<String> items = new ArrayList<>();
        for (String v : ids) items.add(streamLine(videos.get(v)));
        paged(items, page, SITE + "/playlist?list=" + id, out);
        return true;
    }

    private boolean channel(String[] parts, List<String> out) {
        String[] c = channels.get(parts[0]);
        if (c == null) return false;
        String url = SITE + "/channel/" + c[1];
        if (parts.length == 1) {
            out.add(String.join("\t", "info", c[2]));
            out.add(String.join("\t", "tab", url + "/videos", "videos"));
            out.add(String.join("\t", "tab", url + "/albums", "albums"));
        } else if (parts[1].equals("albums")) {
            for (String id : c[3].split(" ")) out.add(playlistLine(lists.get(id)));
        } else {
            return false;
        }
        return true;
    }

    private boolean stream(String id, List<String> out) {
        String[] v = videos.get(id);
        if (v == null) return false;
        out.add(String.join("\t", "info", v[3], v[4], v[5], thumbs(id)));
        for (String s : v[6].split(" ")) {
            boolean empty = s.endsWith("-");
            String value = s.substring(1, s.length() - (empty ? 1 : 0));
            String content = empty ? "" : base + "/media/" + id + "/" + s;
            String kind = switch (s.charAt(0)) {
                case 'A', 'D' -> "audio";
                case 'O' -> "videoonly";
                default -> "video";
            };
            String delivery = switch (s.charAt(0)) {
                case 'D' -> "DASH";
                case 'H' -> "HLS";
                default -> "PROGRESSIVE_HTTP";
            };
            out.add(String.join("\t", kind, delivery, kind.equals("audio") ? value : value + "p", content));
        }
        return true;
    }

    private static List<String> tracks(String[] p) {
        return p[5].isEmpty() ? List.of() : Arrays.asList(p[5].split(" "));
    }

    private String streamLine(String[] v) {
        return String.join("\t", "stream", SITE + "/watch?v=" + v[1], v[3], v[4], v[5], thumbs(v[1]));
    }

    private String playlistLine(String[] p) {
        List<String> t = tracks(p);
        return String.join("\t", "playlist", SITE + "/playlist?list=" + p[1], p[3], p[4],
                String.valueOf(t.size()), t.isEmpty() ? "" : thumbs(t.get(0)));
    }

    /** Two thumbnails per video, a small and a tall one, both served by this server's address. */
    private String thumbs(String id) {
        return String.join("\t", base + "/vi/" + id + "/default.jpg", "90", base + "/vi/" + id + "/hq.jpg", "360");
    }

    private static void paged(List<String> items, int page, String url, List<String> out) {
        int from = Math.min(page * PAGE, items.size());
        int to = Math.min(from + PAGE, items.size());
        out.addAll(items.subList(from, to));
        if (to < items.size()) out.add("next\t" + url + "&page=" + (page + 1));
    }
}
