/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): holds the Downloader through which the stand-in YouTube
 * service makes every request.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {
    private static Downloader downloader;

    private NewPipe() {
    }

    public static void init(Downloader d) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }
}
