/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): the services on offer, here only YouTube.
 */
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService();

    private ServiceList() {
    }
}
