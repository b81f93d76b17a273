/*
 * Serves locale queries for an API executor. The constructor registers eight no-argument method
 * names, each bound to a GlobalizationMethod whose index selects its behaviour. buildLocaleInfo
 * turns one Locale into a map of codes and display names, adds optional extensions and currency
 * details, and is called by GlobalizationMethod for preferred and available locales. Every string
 * field goes through putIfNotEmpty, so fields the locale lacks are left out of the map rather than
 * sent blank.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Internal controller of Globalization API.
 */
public final class Globalization extends ApiExecutor {
    /**
     * Stores the pair only when value is neither null nor zero-length. Callers can therefore pass
     * raw getter results, and a key that is absent means the locale has no such field; info must
     * be non-null.
     */
    public static void putIfNotEmpty(
            final String key, final String value, final HashMap<String, Object> info) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        info.put(key, value);
    }

    public static HashMap<String, Object> buildLocaleInfo(final Locale locale) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        // Each field appears up to three times: as a code, as a name in the default locale, and as
        // a name in English.
        putIfNotEmpty("languageCode", locale.getLanguage(), info);
        putIfNotEmpty("language", locale.getDisplayLanguage(), info);
        putIfNotEmpty("language_en", locale.getDisplayLanguage(Locale.ENGLISH), info);
        putIfNotEmpty("countryCode", locale.getCountry(), info);
        putIfNotEmpty("country", locale.getDisplayCountry(), info);
        putIfNotEmpty("country_en", locale.getDisplayCountry(Locale.ENGLISH), info);
        putIfNotEmpty("scriptCode", locale.getScript(), info);
        putIfNotEmpty("script", locale.getDisplayScript(), info);
        putIfNotEmpty("script_en", locale.getDisplayScript(Locale.ENGLISH), info);
        putIfNotEmpty("valiantCode", locale.getVariant(), info);
        putIfNotEmpty("valiant", locale.getDisplayVariant(), info);
        putIfNotEmpty("valiant_en", locale.getDisplayVariant(Locale.ENGLISH), info);
        // Extensions go into a nested map keyed by their one-character key (for example 'u' for
        // Unicode locale extensions). The whole entry is omitted when the locale has none.
        Set<Character> extensionKeys = locale.getExtensionKeys();
        if (!extensionKeys.isEmpty()) {
            HashMap<String, String> extensions = new HashMap<String, String>();
            for (Character key : extensionKeys) {
                extensions.put(key.toString(), locale.getExtension(key));
            }
            info.put("extensions", extensions);
        }
        CurrencyCompat currency;
        // Picks the ICU-backed wrapper on API 24 and later and the java.util one before. A null
        // from either wrapper is dropped by putIfNotEmpty, so a locale without a currency simply
        // has no currency keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currency = new CurrencyCompatImpl24(locale);
        } else {
            currency = new CurrencyCompatImpl(locale);
        }
        putIfNotEmpty("currencyCode", currency.getCurrencyCode(), info);
        putIfNotEmpty("currency", currency.getDisplayName(), info);
        putIfNotEmpty("currency_en", currency.getLocalizedDisplayName(Locale.ENGLISH), info);
        putIfNotEmpty("currencySymbol", currency.getSymbol(), info);
        return info;
    }

    public Globalization(Context context) {
        super(context);
        // Each index is the switch case that GlobalizationMethod.invoke runs. Index 7 has no case
        // of its own and falls to the default branch, so renumbering must keep both classes in
        // step.
        registerNoArgMethod("getPreferredLanguage", new GlobalizationMethod(this, 0));
        registerNoArgMethod("getLocaleName", new GlobalizationMethod(this, 1));
        registerNoArgMethod("getCountry", new GlobalizationMethod(this, 2));
        registerNoArgMethod("getPreferredLanguages", new GlobalizationMethod(this, 3));
        registerNoArgMethod("getAvailableLocales", new GlobalizationMethod(this, 4));
        registerNoArgMethod("getISOCountryCodes", new GlobalizationMethod(this, 5));
        registerNoArgMethod("getISOLanguageCodes", new GlobalizationMethod(this, 6));
        registerNoArgMethod("getISOCurrencyCodes", new GlobalizationMethod(this, 7));
    }
}
