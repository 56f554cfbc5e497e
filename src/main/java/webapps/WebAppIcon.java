/*
 * Pair of an icon id and its encoded image string, with no setters and no equals or hashCode
 * override, so comparison is by identity.
 */
package webapps;

/**
 * Data object representing a web app icon.
 */
public class WebAppIcon {

    private String id;
    private String encodedImage;

    public WebAppIcon(final String id,
                      final String encodedImage) {
        this.id = id;
        this.encodedImage = encodedImage;
    }

    public String getId() {
        return id;
    }

    public String getEncodedImage() {
        return encodedImage;
    }

    @Override
    public String toString() {
        // The whole encoded image is printed, so this string can be long.
        return "WebAppIcon{" +
                "id='" + id + '\'' +
                ", encodedImage='" + encodedImage + '\'' +
                '}';
    }
}
