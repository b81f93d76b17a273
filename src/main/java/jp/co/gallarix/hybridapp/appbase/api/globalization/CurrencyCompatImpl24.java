/*
 * Same CurrencyCompat contract, backed by android.icu.util.Currency, which Globalization only
 * builds on API level 24 (N) or later. The currency is resolved once in the constructor, and each
 * getter returns null whenever the stored currency is null.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.icu.util.Currency;

import java.util.Locale;

/**
 * Use {@link android.icu.util.Currency}.
 */
class CurrencyCompatImpl24 implements CurrencyCompat {
    public final Currency currency;

    public CurrencyCompatImpl24(final Locale locale) {
        // Nothing is caught here, so any exception thrown by the lookup reaches the caller.
        currency = Currency.getInstance(locale);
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
        return currency == null ? null : currency.getDisplayName(locale);
    }
}
