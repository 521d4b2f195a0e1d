/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): where the next page of a list is fetched from.
 */
package org.schabi.newpipe.extractor;

public class Page {
    private final String url;

    public Page(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
