/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): a channel and its tabs, each a list with its content
 * filter ("videos", "albums").
 */
package org.schabi.newpipe.extractor.channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public class ChannelInfo {
    private final List<ListLinkHandler> tabs = new ArrayList<>();

    public static ChannelInfo getInfo(StreamingService service, String url) throws IOException {
        ChannelInfo info = new ChannelInfo();
        for (String[] f : service.fetch(url)) {
            if (f[0].equals("tab")) info.tabs.add(new ListLinkHandler(f[1], List.of(f[2])));
        }
        return info;
    }

    public List<ListLinkHandler> getTabs() {
        return tabs;
    }
}
