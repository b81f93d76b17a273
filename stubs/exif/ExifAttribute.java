// Stand-in for the AndroidX ExifInterface attribute; holds the value text the framework's
// android.media.ExifInterface gives for a tag.
package exif;

import java.nio.ByteOrder;

public final class ExifAttribute {

    public final String value;

    public ExifAttribute(String value) {
        this.value = value;
    }

    /** Throws NumberFormatException when the value is not an integer. */
    public int getIntValue(ByteOrder order) {
        // The byte order is ignored and the text is parsed, where AndroidX decodes the raw bytes
        // with it.
        return Integer.parseInt(value.trim());
    }
}
