/*
 * Hides which library supplies currency data for a locale, giving callers its code, symbol,
 * display name and a name localized for another locale.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import java.util.Locale;

/**
 * The currency of one locale, read through java.util or android.icu. Each getter gives null when
 * the locale has no currency.
 */
interface CurrencyCompat {
    String getCurrencyCode();

    String getSymbol();

    String getDisplayName();

    String getLocalizedDisplayName(Locale locale);
}
