/*
 * Each instance stands for one registered Globalization method. invoke switches on the stored
 * index, builds the answer from the default locale or from the platform's locale and currency
 * tables, and passes it to the owner's fireEvent under the caller's callback id. Results are plain
 * strings, lists of strings, or lists of maps built by Globalization.buildLocaleInfo. Nothing is
 * cached, so each call reads the current defaults.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.os.Build;
import android.os.LocaleList;

import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class GlobalizationMethod implements ApiExecutor.NoArgMethod {
    public final int index;
    public final Globalization owner;

    public GlobalizationMethod(final Globalization owner, final int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void invoke(String callbackId) {
        switch (index) {
            case 0 : {
                // Returns the language name in US English whatever the default locale is; for
                // example, a ja_JP default gives "Japanese".
                owner.fireEvent(callbackId, Locale.getDefault().getDisplayLanguage(Locale.US));
                break;
            }
            case 1 : {
                // toString gives the underscore form, for example ja_JP, including script and
                // extension parts when they are present.
                owner.fireEvent(callbackId, Locale.getDefault().toString());
                break;
            }
            case 2 : {
                owner.fireEvent(callbackId, Locale.getDefault().getCountry());
                break;
            }
            case 3 : {
                List<Object> ret = new ArrayList<Object>();
                LocaleListCompat locales;
                // LocaleList exists only from API 24. Earlier devices have a single default
                // locale, so the list then holds just that one entry, in preference order either
                // way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locales = LocaleListCompat.wrap(LocaleList.getDefault());
                } else {
                    locales = LocaleListCompat.create(Locale.getDefault());
                }
                for (int i = 0,count = locales.size(); i < count; i++) {
                    ret.add(Globalization.buildLocaleInfo(locales.get(i)));
                }
                owner.fireEvent(callbackId, ret);
                break;
            }
            case 4 : {
                List<Object> ret = new ArrayList<Object>();
                // Every available locale is expanded through buildLocaleInfo, so the result is one
                // map per installed locale.
                Locale[] locales = Locale.getAvailableLocales();
                for (Locale locale : locales) {
                    ret.add(Globalization.buildLocaleInfo(locale));
                }
                owner.fireEvent(callbackId, ret);
                break;
            }
            case 5 : {
                owner.fireEvent(callbackId, Arrays.asList(Locale.getISOCountries()));
                break;
            }
            case 6 : {
                owner.fireEvent(callbackId, Arrays.asList(Locale.getISOLanguages()));
                break;
            }
            // Index 7 and any other unmatched index land here. Codes are gathered in a HashSet to
            // drop duplicates, so the order of the returned list is unspecified.
            default : {
                Set<String> currencyCodes = new HashSet<String>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Set<android.icu.util.Currency> currencies =
                            android.icu.util.Currency.getAvailableCurrencies();
                    for (android.icu.util.Currency currency : currencies) {
                        currencyCodes.add(currency.getCurrencyCode());
                    }
                } else {
                    Set<java.util.Currency> currencies = java.util.Currency.getAvailableCurrencies();
                    for (java.util.Currency currency : currencies) {
                        currencyCodes.add(currency.getCurrencyCode());
                    }
                }
                owner.fireEvent(callbackId, new ArrayList<String>(currencyCodes));
                break;
            }
        }
    }
}
