/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): a thumbnail, its URL and height in pixels.
 */
package org.schabi.newpipe.extractor;

public class Image {
    private final String url;
    private final int height;

    public Image(String url, int height) {
        this.url = url;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getHeight() {
        return height;
    }
}
