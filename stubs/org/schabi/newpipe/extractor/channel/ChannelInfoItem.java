/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): a channel in a list.
 */
package org.schabi.newpipe.extractor.channel;

import java.util.List;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;

public class ChannelInfoItem extends InfoItem {
    public ChannelInfoItem(String url, String name, List<Image> thumbnails) {
        super(url, name, thumbnails);
    }
}
