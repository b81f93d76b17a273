/*
 * Checks the globalization bridge methods while the JVM default locale is set to Japan, then
 * restores the old default in a finally block so later tests are not affected. call sends each
 * method through Page.call, using the method name as its callback id, and cuts the JSON value out
 * of the returned script string. answersFromJapan runs every assertion on one opened page. The
 * available-locales list is fetched twice, once at the current SDK level and once with
 * Build.VERSION.SDK_INT forced to 23, and the count must be the same both times.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Locale;

import jp.co.obdania.app.obdania.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The globalization API from the app's start: the eight methods answer from the default locale. */
@RunWith(RobolectricTestRunner.class)
public class GlobalizationTest {

    /** Calls a method and parses the answer's value. */
    static Object call(Page page, String method) throws Exception {
        // The method name doubles as the callback id, so the answer's value can later be found by
        // searching for that name in quotes.
        String s = page.call("globalization", "gl", method, method, null);
        assertNotNull(method, s);
        // Every answer is a script calling the page's event function; anything else means the
        // bridge did not answer normally.
        assertTrue(s, s.startsWith("window['eventFn']"));
        // The value starts after the quoted id, a comma and a space, which is the name's length
        // plus four characters (two quotes, comma, space). For "getCountry", "'getCountry',
        // \"JP\");" leaves "\"JP\");", and JSONTokener reads only the first value and ignores the
        // trailing ");".
        return new JSONTokener(s.substring(s.indexOf("'" + method + "', ") + method.length() + 4)).nextValue();
    }

    @Test
    public void eightMethodsAnswerFromTheDefaultLocale() throws Exception {
        // Saved so the finally block can put the default back even if an assertion fails; the
        // default is JVM-wide and would otherwise leak into later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            // The page is opened after the default changes, so the app starts already in Japan's
            // locale.
            answersFromJapan(Page.open());
        } finally {
            Locale.setDefault(before);
        }
    }

    private static void answersFromJapan(Page page) throws Exception {
        assertEquals("Japanese", call(page, "getPreferredLanguage"));
        assertEquals("ja_JP", call(page, "getLocaleName"));
        assertEquals("JP", call(page, "getCountry"));
        // Only the first entry is checked, field by field, against the default locale.
        JSONObject preferred = ((JSONArray) call(page, "getPreferredLanguages")).getJSONObject(0);
        assertEquals("ja", preferred.getString("languageCode"));
        assertEquals("\u65e5\u672c\u8a9e", preferred.getString("language"));
        assertEquals("Japan", preferred.getString("country_en"));
        assertEquals("JPY", preferred.getString("currencyCode"));
        assertEquals("Japanese Yen", preferred.getString("currency_en"));
        JSONArray available = (JSONArray) call(page, "getAvailableLocales");
        // The list must have one entry per JVM locale with none dropped, and a euro entry shows
        // that currencies are filled in for locales that have a country.
        assertEquals(Locale.getAvailableLocales().length, available.length());
        assertTrue(available.toString().contains("\"currencyCode\":\"EUR\""));
        // Below API 24 the currency comes from java.util.Currency, which refuses a locale with no country.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            assertEquals(available.length(), ((JSONArray) call(page, "getAvailableLocales")).length());
        } finally {
            // Set back to 35 in finally, so later calls on the same page take the normal path even
            // if the check above fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // These three lists are only checked for containing Japan's codes, as plain substrings of
        // their JSON text.
        assertTrue(call(page, "getISOCountryCodes").toString().contains("\"JP\""));
        assertTrue(call(page, "getISOLanguageCodes").toString().contains("\"ja\""));
        assertTrue(call(page, "getISOCurrencyCodes").toString().contains("\"JPY\""));
    }
}
