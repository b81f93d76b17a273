// Stand-in for Google Play services' utility class: only the flag its callers read.
package playservices;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PlayServicesUtil {
    public static final AtomicBoolean flag = new AtomicBoolean();

    private PlayServicesUtil() {
    }
}
