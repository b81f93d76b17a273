// Stand-in for Google Play services' security-provider installer listener.
package providerinstaller;

import android.content.Intent;

public interface InstallListener {
    void onInstalled();

    /** resultCode is a Play services error code; intent a recovery intent, or null. */
    void onInstallFailed(int resultCode, Intent intent);
}
