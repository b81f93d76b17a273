// Stand-in for the AndroidX core library's locale list interface (the list behind
// LocaleListCompat).
package locale;

import java.util.Locale;

public interface LocaleItemList {

    int size();

    Locale get(int index);
}
