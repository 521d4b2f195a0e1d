/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): a video stream and its resolution, such as "360p".
 */
package org.schabi.newpipe.extractor.stream;

public class VideoStream extends Stream {
    private final String resolution;

    public VideoStream(String content, DeliveryMethod deliveryMethod, String resolution) {
        super(content, deliveryMethod);
        this.resolution = resolution;
    }

    public String getResolution() {
        return resolution;
    }
}
