/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): the items of one channel tab.
 */
package org.schabi.newpipe.extractor.channel.tabs;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public class ChannelTabInfo {
    private final List<InfoItem> relatedItems;

    private ChannelTabInfo(List<InfoItem> relatedItems) {
        this.relatedItems = relatedItems;
    }

    public static ChannelTabInfo getInfo(StreamingService service, ListLinkHandler tab) throws IOException {
        // Keeps only the first page's items, unlike NewPipe Extractor, whose ChannelTabInfo also
        // gives getNextPage.
        return new ChannelTabInfo(StreamingService.page(service.fetch(tab.getUrl())).getItems());
    }

    public List<InfoItem> getRelatedItems() {
        return relatedItems;
    }
}
