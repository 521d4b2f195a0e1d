/*
 * Stand-in for NewPipe Extractor (stubs/, see README.md): what audio and video streams share, their content URL
 * (empty when there is none) and delivery method.
 */
package org.schabi.newpipe.extractor.stream;

public abstract class Stream {
    private final String content;
    private final DeliveryMethod deliveryMethod;

    protected Stream(String content, DeliveryMethod deliveryMethod) {
        this.content = content;
        this.deliveryMethod = deliveryMethod;
    }

    public String getContent() {
        return content;
    }

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }
}
