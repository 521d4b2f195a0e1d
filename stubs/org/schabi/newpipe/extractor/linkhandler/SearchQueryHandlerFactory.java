/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): makes the search URL for a query and its content filter.
 */
package org.schabi.newpipe.extractor.linkhandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SearchQueryHandlerFactory {
    public SearchQueryHandler fromQuery(String query, List<String> contentFilters, String sortFilter) {
        String filter = contentFilters.isEmpty() ? "" : contentFilters.get(0);
        return new SearchQueryHandler("https://www.youtube.com/results?search_query="
                + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&sp=" + filter, contentFilters);
    }
}
