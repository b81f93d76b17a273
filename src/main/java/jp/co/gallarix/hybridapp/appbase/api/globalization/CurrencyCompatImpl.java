/*
 * Wraps java.util.Currency for one locale behind CurrencyCompat. The constructor looks up the
 * currency once and stores null when the lookup throws, so every getter returns null instead of
 * failing for such locales.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import java.util.Currency;
import java.util.Locale;

/**
 * Skip {@link android.icu.util.Currency}.
 */
class CurrencyCompatImpl implements CurrencyCompat {
    public final Currency currency;

    public CurrencyCompatImpl(Locale locale) {
        Currency currency;
        try {
            currency = Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
            // a locale with no country, or one with no currency
            currency = null;
        }
        this.currency = currency;
    }

    @Override
    public final String getCurrencyCode() {
        return currency == null ? null : currency.getCurrencyCode();
    }

    @Override
    public final String getSymbol() {
        return currency == null ? null : currency.getSymbol();
    }

    @Override
    public final String getDisplayName() {
        return currency == null ? null : currency.getDisplayName();
    }

    @Override
    public final String getLocalizedDisplayName(final Locale locale) {
        // The locale argument only picks the language of the name; for example, Locale.ENGLISH
        // gives the English name of this locale's currency.
        return currency == null ? null : currency.getDisplayName(locale);
    }
}
