/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): one video's details and streams: audio, muxed video
 * (with audio) and video only.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.StreamingService;

public class StreamInfo {
    private final String name;
    private final String uploaderName;
    private final long duration;
    private final List<Image> thumbnails;
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    /**
     * Nothing is ever added to this list here, while the library's StreamInfo records extraction
     * failures in it.
     */
    private final List<Throwable> errors = new ArrayList<>();

    private StreamInfo(String[] info) {
        name = info[1];
        uploaderName = info[2];
        duration = Long.parseLong(info[3]);
        thumbnails = StreamingService.images(info, 4);
    }

    public static StreamInfo getInfo(StreamingService service, String url) throws IOException {
        List<String[]> lines = service.fetch(url);
        StreamInfo si = new StreamInfo(StreamingService.line(lines, "info"));
        for (String[] f : lines) {
            if (f[0].equals("audio")) {
                si.audioStreams.add(new AudioStream(f[3], DeliveryMethod.valueOf(f[1]), Integer.parseInt(f[2])));
            } else if (f[0].startsWith("video")) {
                (f[0].equals("video") ? si.videoStreams : si.videoOnlyStreams)
                        .add(new VideoStream(f[3], DeliveryMethod.valueOf(f[1]), f[2]));
            }
        }
        return si;
    }

    public String getName() {
        return name;
    }

    public String getUploaderName() {
        return uploaderName;
    }

    public long getDuration() {
        return duration;
    }

    public List<Image> getThumbnails() {
        return thumbnails;
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<Throwable> getErrors() {
        return errors;
    }
}
