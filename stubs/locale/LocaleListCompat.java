// Stand-in for the AndroidX core library's LocaleListCompat: a list of locales that wraps the
// framework's LocaleList, or plain locales before API 24.
package locale;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class LocaleListCompat {

    public final LocaleItemList items;

    public LocaleListCompat(LocaleItemList items) {
        this.items = items;
    }

    public static LocaleListCompat create(Locale... locales) {
        final List<Locale> list = Arrays.asList(locales);
        return new LocaleListCompat(new LocaleItemList() {

            @Override
            public int size() {
                return list.size();
            }

            @Override
            public Locale get(int index) {
                return list.get(index);
            }
        });
    }
}
