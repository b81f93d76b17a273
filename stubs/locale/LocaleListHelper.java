// Stand-in for the AndroidX core library's helper that reads the framework's default locale list
// (API 24+).
package locale;

import android.os.LocaleList;

public final class LocaleListHelper {

    public static LocaleList getDefaultLocaleList() {
        return LocaleList.getDefault();
    }
}
