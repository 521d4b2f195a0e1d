/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): a playlist or album in a list.
 */
package org.schabi.newpipe.extractor.playlist;

import java.util.List;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;

public class PlaylistInfoItem extends InfoItem {
    private final String uploaderName;
    private final long streamCount;

    public PlaylistInfoItem(String url, String name, List<Image> thumbnails, String uploaderName, long streamCount) {
        super(url, name, thumbnails);
        this.uploaderName = uploaderName;
        this.streamCount = streamCount;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public long getStreamCount() {
        return streamCount;
    }
}
