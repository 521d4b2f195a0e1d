/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): how a stream's content is delivered.
 */
package org.schabi.newpipe.extractor.stream;

public enum DeliveryMethod {
    PROGRESSIVE_HTTP,
    DASH,
    HLS
}
