/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): the first page of a search, and its further pages.
 */
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;

public class SearchInfo {
    private final InfoItemsPage first;

    private SearchInfo(InfoItemsPage first) {
        this.first = first;
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler handler) throws IOException {
        return new SearchInfo(StreamingService.page(service.fetch(handler.getUrl())));
    }

    public static InfoItemsPage getMoreItems(StreamingService service, SearchQueryHandler handler, Page page)
            throws IOException {
        // The handler is ignored and only the page URL is fetched, while the library builds a
        // search extractor from the handler.
        return StreamingService.page(service.fetch(page.getUrl()));
    }

    public List<InfoItem> getRelatedItems() {
        return first.getItems();
    }

    public Page getNextPage() {
        return first.getNextPage();
    }
}
