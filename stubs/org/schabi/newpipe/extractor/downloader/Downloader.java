/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): the app's HTTP client, which performs every request the
 * service makes.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
