// Stand-in for the AndroidX ExifInterface reader; the tags are read by the framework's
// android.media.ExifInterface.
package exif;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public final class ExifReader {

    public final ExifInterface exif;
    /** The framework decodes values itself; the order is only handed on to ExifAttribute. */
    public final ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    public ExifReader(File file) throws IOException {
        exif = new ExifInterface(file.getPath());
    }

    public ExifReader(InputStream stream) throws IOException {
        exif = new ExifInterface(stream);
    }

    /** Returns null when the image has no such tag. */
    public ExifAttribute getAttribute(String tag) {
        String value = exif.getAttribute(tag);
        return value != null ? new ExifAttribute(value) : null;
    }
}
