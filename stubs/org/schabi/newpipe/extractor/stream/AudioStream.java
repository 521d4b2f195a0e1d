/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): an audio stream and its average bitrate in kbit/s.
 */
package org.schabi.newpipe.extractor.stream;

public class AudioStream extends Stream {
    private final int averageBitrate;

    public AudioStream(String content, DeliveryMethod deliveryMethod, int averageBitrate) {
        super(content, deliveryMethod);
        this.averageBitrate = averageBitrate;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }
}
