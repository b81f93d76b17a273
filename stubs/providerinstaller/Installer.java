// Stand-in for Google Play services' security-provider installer. Nothing to install here: the
// platform's provider is used, so the install succeeds unless a test sets resultCode.
package providerinstaller;

import playservices.ApiAvailability;
import playservices.ApiAvailabilityLight;

public final class Installer {
    public static final ApiAvailabilityLight availability = ApiAvailability.instance;
    /** 0 = success; a test may set a Play services error code (1, 2, 3, 9 are recoverable). */
    public static volatile int resultCode = 0;

    private Installer() {
    }
}
