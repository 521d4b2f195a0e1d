/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): a search, its query and content filters.
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public class SearchQueryHandler extends ListLinkHandler {
    public SearchQueryHandler(String url, List<String> contentFilters) {
        super(url, contentFilters);
    }
}
