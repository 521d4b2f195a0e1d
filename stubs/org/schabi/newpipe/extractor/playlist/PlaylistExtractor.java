/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): a playlist (a Mix too) by its list id, its name,
 * uploader and pages.
 */
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;

public class PlaylistExtractor {
    private final StreamingService service;
    private final String url;
    private List<String[]> lines;

    public PlaylistExtractor(StreamingService service, String url) {
        this.service = service;
        this.url = url;
    }

    /**
     * This fetches again on each call, while the library's fetchPage returns at once after the
     * first fetch.
     */
    public void fetchPage() throws IOException {
        Matcher m = Pattern.compile("[?&]list=([^&]+)").matcher(url);
        if (!m.find()) throw new IOException("Not a playlist URL: " + url);
        lines = service.fetch("https://www.youtube.com/playlist?list=" + m.group(1));
    }

    public InfoItemsPage getInitialPage() {
        return StreamingService.page(lines);
    }

    public InfoItemsPage getPage(Page page) throws IOException {
        return StreamingService.page(service.fetch(page.getUrl()));
    }

    public String getName() {
        return StreamingService.line(lines, "info")[1];
    }

    public String getUploaderName() {
        return StreamingService.line(lines, "info")[2];
    }
}
