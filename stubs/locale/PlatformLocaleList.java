// Stand-in for the AndroidX core library's wrapper of the framework's android.os.LocaleList
// (API 24+).
package locale;

import android.os.LocaleList;

import java.util.Locale;

public final class PlatformLocaleList implements LocaleItemList {

    public final LocaleList list;

    public PlatformLocaleList(LocaleList list) {
        this.list = list;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Locale get(int index) {
        return list.get(index);
    }
}
