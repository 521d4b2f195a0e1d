/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): a list's URL and the content filters it was made with.
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class ListLinkHandler {
    private final String url;
    private final List<String> contentFilters;

    public ListLinkHandler(String url, List<String> contentFilters) {
        this.url = url;
        this.contentFilters = contentFilters;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getContentFilters() {
        return contentFilters;
    }
}
