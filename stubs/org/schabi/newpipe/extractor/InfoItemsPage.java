/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): one page of a list, its items and the page after it.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

public class InfoItemsPage {
    private final List<InfoItem> items;
    private final Page nextPage;

    public InfoItemsPage(List<InfoItem> items, Page nextPage) {
        this.items = items;
        this.nextPage = nextPage;
    }

    public List<InfoItem> getItems() {
        return items;
    }

    public Page getNextPage() {
        return nextPage;
    }
}
