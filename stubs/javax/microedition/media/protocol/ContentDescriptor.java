/*
 * Stand-in for the MMAPI (JSR-135) class ContentDescriptor, which the host (MicroEmulator 2.0.4)
 * lacks. It holds the content type it is made with.
 */
package javax.microedition.media.protocol;

public class ContentDescriptor {
    private String contentType;

    public ContentDescriptor(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
