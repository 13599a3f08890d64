/**
 * Parses a link record from an array of string segments. isGenericLinkUrl checks only the prefix
 * of segment zero. The constructor skips segment zero, rejects arrays shorter than six entries,
 * and reads type, url, title, domain and description from segments one to five, in that order.
 * Extra segments are ignored. isPreview and isSubscriptionMetaLicense compare the stored type
 * against fixed strings.
 */
public final class GenericLinkDocument extends AbstractEntryList {
    public static boolean isGenericLinkUrl(String[] seg) {
        return seg[0].startsWith("generic_link_page://");
    }

    public String title = null;
    public String url = null;
    public String domain = null;
    public String description = null;
    private String type = null;

    public GenericLinkDocument(String[] seg) {
        super(1);
        if (seg.length < 6) {
            throw new IllegalArgumentException("parse error for GenericLinkDocument " + seg.length);
        }
        int index = 1;
        this.type = seg[index++];
        this.url = seg[index++];
        this.title = seg[index++];
        this.domain = seg[index++];
        this.description = seg[index++];
    }

    public final String getLabel() {
        return "GenericLinkDocument";
    }

    public final boolean isPreview() {
        return this.type.equals("preview");
    }

    public final boolean isSubscriptionMetaLicense() {
        return this.type.equals("subscriptionMetaLicense");
    }
}
