package jp.co.gallarix.hybridapp.appbase;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON と各種の値を相互に変換するユーティリティです。
 */
public final class JSONUtilities {
    /**
     * The pattern gives milliseconds and a zone offset. Locale.US keeps the output in ASCII digits
     * and English whatever the device locale is.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    /**
     * すべての要素が指定したオブジェクトかどうかを判定します。
     * @param jsonArray 判定対象の配列
     * @param clazz     判定対象のオブジェクト型
     * @return すべてが指定したオブジェクトなら trueを返します。そうでない場合は false を返します。
     */
    public static boolean allInstancesOf(JSONArray jsonArray, Class<?> clazz) {
        // A null array gives false. An empty array gives true for any class, because the loop
        // never runs.
        if (jsonArray == null) return false;

        int length, count;
        // Each element must be an instance of the class. The parsed array [1, 10000000000] holds an
        // Integer and a Long, so it fails both the Integer and the Long check, and passes Number.
        for (count = 0, length = jsonArray.length(); count < length; count++)
            if (!clazz.isInstance(jsonArray.opt(count))) return false;
        return true;
    }

    /**
     * {@link JSONObject} を {@link Bundle} に変換します。
     * @param source 変換元の {@link JSONObject}
     * @return 変換結果の {@link Bundle} を返します。
     * @throws JSONException {@link JSONObject} の処理でエラーが発生した場合にスローされます。
     */
    public static Bundle toBundle(JSONObject source) throws JSONException {
        // A null input gives null. A nested object becomes a nested Bundle, and an empty object
        // becomes an empty Bundle.
        if (source == null) return null;

        Iterator<String> iter = source.keys();
        Bundle bundle = new Bundle();
        while (iter.hasNext()) {
            String key = iter.next();
            // JSONObject.NULL and any other type matches none of the branches below, so that key
            // is left out of the Bundle.
            Object value = source.get(key);

            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            }
            else if (value instanceof JSONArray) {
                JSONArray arr = (JSONArray) value;

                // The order matters: an empty array passes this first check and is stored as an
                // empty boolean array. Numbers of mixed kinds are stored as a double array. An
                // array of other mixed types or of nested arrays matches no check and is not
                // stored.
                if (allInstancesOf(arr, Boolean.class))
                    bundle.putBooleanArray(key, toBooleanArray(arr));
                else if (allInstancesOf(arr, Integer.class))
                    bundle.putIntArray(key, toIntArray(arr));
                else if (allInstancesOf(arr, Long.class))
                    bundle.putLongArray(key, toLongArray(arr));
                else if (allInstancesOf(arr, Number.class))
                    bundle.putDoubleArray(key, toDoubleArray(arr));
                else if (allInstancesOf(arr, String.class))
                    bundle.putStringArray(key, toStringArray(arr));
                else if (allInstancesOf(arr, JSONObject.class))
                    bundle.putParcelableArray(key, toBundleArray(arr));
            }
            else if (value instanceof Boolean)
                bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer)
                bundle.putInt(key, (Integer) value);
            else if (value instanceof Long)
                bundle.putLong(key, (Long) value);
            else if (value instanceof Double)
                bundle.putDouble(key, (Double) value);
            else if (value instanceof String)
                bundle.putString(key, (String) value);
        }

        return bundle;
    }

    /**
     * {@link JSONArray} を {@link List<?>} に変換します。
     * @param source 変換元の {@link JSONArray}
     * @return 変換結果の {@link List<?>} を返します。
     * @throws JSONException {@link JSONArray} の処理でエラーが発生した場合にスローされます。
     */
    public static ArrayList<?> toList(JSONArray source) throws JSONException {
        // A null input gives null. Nested arrays and objects are converted recursively, so the
        // result holds only lists, maps and leaf values.
        if (source == null) return null;

        int length = source.length();
        ArrayList<Object> list = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            Object value = source.get(i);

            if (value instanceof JSONArray)
                value = toList((JSONArray) value);
            else if (value instanceof JSONObject)
                value = toMap((JSONObject) value);

            list.add(value);
        }

        return list;
    }

    /**
     * {@link JSONObject} を {@link Map<String, ?>} に変換します。
     * @param source 変換元の {@link JSONObject}
     * @return 変換結果の {@link Map<String, ?>} を返します。
     * @throws JSONException {@link JSONObject} の処理でエラーが発生した場合にスローされます。
     */
    public static HashMap<String, ?> toMap(JSONObject source) throws JSONException {
        // A null input gives null. Nested values are converted the same way as in toList, so a map
        // never holds a JSONObject or JSONArray.
        if (source == null) return null;

        Iterator<String> iter = source.keys();
        HashMap<String, Object> map = new HashMap<>();

        while (iter.hasNext()) {
            String key = iter.next();
            Object value = source.get(key);

            if (value instanceof JSONArray)
                value = toList((JSONArray) value);
            else if (value instanceof JSONObject)
                value = toMap((JSONObject) value);

            map.put(key, value);
        }

        return map;
    }

    /**
     * {@link JSONArray} を {@link Bundle} の配列に変換します。
     * @param source 変換元の {@link JSONArray}
     * @return 変換結果の {@link Bundle} の配列を返します。
     * @throws JSONException {@link JSONArray} の処理でエラーが発生した場合にスローされます。
     */
    public static Bundle[] toBundleArray(JSONArray source) throws JSONException {
        // getJSONObject throws if any element is not an object, so the whole conversion fails and
        // no element is skipped.
        if (source == null) return null;

        int length = source.length();
        Bundle[] array = new Bundle[length];

        for (int i = 0; i < length; i++)
            array[i] = toBundle(source.getJSONObject(i));

        return array;
    }

    /**
     * {@link JSONArray} を文字列の配列に変換します。
     * @param source 変換元の {@link JSONArray}
     * @return 変換結果の文字列の配列を返します。
     * @throws JSONException {@link JSONArray} の処理でエラーが発生した場合にスローされます。
     */
    public static String[] toStringArray(JSONArray source) throws JSONException {
        // getString turns non-string elements into their text form, so [1, true] becomes "1" and
        // "true".
        if (source == null) return null;

        int length = source.length();
        String[] array = new String[length];

        for (int i = 0; i < length; i++)
            array[i] = source.getString(i);

        return array;
    }

    /**
     * {@link JSONArray} を int の配列に変換します。
     * @param source 変換元の {@link JSONArray}
     * @return 変換結果の int の配列を返します。
     * @throws JSONException {@link JSONArray} の処理でエラーが発生した場合にスローされます。
     */
    public static int[] toIntArray(JSONArray source) throws JSONException {
        // getInt truncates fractions and also accepts numeric strings: 2.9 becomes 2 and "7"
        // becomes 7.
        if (source == null) return null;

        int length = source.length();
        int[] array = new int[length];

        for (int i = 0; i < length; i++)
            array[i] = source.getInt(i);

        return array;
    }

    /**
     * {@link JSONArray} を double の配列に変換します。
     * @param source 変換元の {@link JSONArray}
     * @return 変換結果の double の配列を返します。
     * @throws JSONException {@link JSONArray} の処理でエラーが発生した場合にスローされます。
     */
    public static double[] toDoubleArray(JSONArray source) throws JSONException {
        // Integer and Long elements are widened, and numeric strings are parsed.
        if (source == null) return null;

        int length = source.length();
        double[] array = new double[length];

        for (int i = 0; i < length; i++)
            array[i] = source.getDouble(i);

        return array;
    }

    /**
     * {@link JSONArray} を long の配列に変換します。
     * @param source 変換元の {@link JSONArray}
     * @return 変換結果の long の配列を返します。
     * @throws JSONException {@link JSONArray} の処理でエラーが発生した場合にスローされます。
     */
    public static long[] toLongArray(JSONArray source) throws JSONException {
        // Doubles are truncated, so 2.9 becomes 2. Numeric strings are accepted.
        if (source == null) return null;

        int length = source.length();
        long[] array = new long[length];

        for (int i = 0; i < length; i++)
            array[i] = source.getLong(i);

        return array;
    }

    /**
     * {@link JSONArray} を boolean の配列に変換します。
     * @param source 変換元の {@link JSONArray}
     * @return 変換結果の boolean の配列を返します。
     * @throws JSONException {@link JSONArray} の処理でエラーが発生した場合にスローされます。
     */
    public static boolean[] toBooleanArray(JSONArray source) throws JSONException {
        // Booleans and the strings "true" and "false" are accepted; any other value throws
        // JSONException.
        if (source == null) return null;

        int length = source.length();
        boolean[] array = new boolean[length];

        for (int i = 0; i < length; i++)
            array[i] = source.getBoolean(i);

        return array;
    }

    /**
     * 任意のオブジェクトを対応する型のリテラルに変換します。
     * @param source リテラルに変換するオブジェクト
     * @return {@link String} 型に変換されたオブジェクトを返します。
     */
    public static String toJsonString(Object source) {
        // Null gives the text "null", never Java null. For strings, backslashes, double quotes and
        // line breaks are escaped, so a"b becomes "a\"b".
        if (source == null)
            return "null";
        else if (source instanceof Map<?, ?>) {
            // If the JSONObject constructor throws, for example on a null key, control falls to
            // the map's own toString below.
            try {
                return new JSONObject((Map<?, ?>) source).toString();
            }
            catch (NullPointerException ignored) {}
        }
        else if (source instanceof Collection)
            return new JSONArray((Collection<?>) source).toString();
        else if (source instanceof String)
            return String.format("\"%1$s\"", ((String) source).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r"));

        // Numbers, booleans and all other objects use their own toString: Long 5 gives 5.
        return source.toString();
    }

    /**
     * リテラルをそれに対応するオブジェクトに変換します。
     * リテラルが文字列であれば、ダブルクオートを外し、エスケープを元に戻して返します。
     * @param source リテラル
     * @return 変換後のオブジェクトを返します。変換できない場合は null を返します。
     */
    public static Object parseLiteral(String source) {
        // The source must not be null, because matcher() would throw. The patterns are tried in a
        // fixed order: boolean, long, double, string, then object or array.
        Pattern booleanPattern = Pattern.compile("^\\s*(?i)(true|false)\\s*$");
        // Integers are tried before doubles, so "42" gives Long 42, not Double 42.0.
        Pattern longPattern = Pattern.compile("^\\s*([+\\-]?\\d+)\\s*$");
        // Every part is optional, so "" and "." match but parseDouble throws and parsing moves on.
        // The exponent takes e or E and an optional sign, so toJsonString's 1.0E20 parses back.
        Pattern doublePattern = Pattern.compile("^\\s*([+\\-]?\\d*(?:\\.\\d*)?(?:[eE][+\\-]?\\d+)?)\\s*$");
        Pattern stringPattern = Pattern.compile("^\\s*\"((?:\\\\\"|[^\"])*)\"\\s*$");
        Matcher matcher = booleanPattern.matcher(source);
        Object value = null;

        if (matcher.matches()) return Boolean.valueOf(matcher.group(1));

        matcher = longPattern.matcher(source);
        if (matcher.matches() && matcher.groupCount() > 0) {
            String sLong = matcher.group(1);
            if (sLong == null) return null;

            // A value too large for long, such as 99999999999999999999, throws here and then
            // parses below as Double 1.0E20.
            try {
                return Long.parseLong(sLong);
            }
            catch (NumberFormatException ignored) {}
        }

        matcher = doublePattern.matcher(source);
        if (matcher.matches() && matcher.groupCount() > 0) {
            String sDouble = matcher.group(1);
            if (sDouble == null) return null;

            try {
                return Double.parseDouble(sDouble);
            }
            catch (NumberFormatException ignored) {}
        }

        matcher = stringPattern.matcher(source);
        if (matcher.matches() && matcher.groupCount() > 0) {
            String sString = matcher.group(1);
            if (sString == null) return null;

            // The text is split at escaped backslashes first, so the literal "a\"b" yields a"b and
            // "\\n" a backslash and n, undoing toJsonString's escapes of quotes and line breaks.
            String[] parts = sString.split("\\\\\\\\", -1);
            for (int i = 0; i < parts.length; i++) parts[i] = parts[i].replace("\\\"", "\"").replace("\\n", "\n").replace("\\r", "\r");
            return String.join("\\", parts);
        }

        // Objects are tried before arrays. If both fail, null is returned.
        try {
            value = new JSONObject(source);
        }
        catch (JSONException ignored) {
            try {
                value = new JSONArray(source);
            }
            catch (JSONException ignored1) {}
        }

        return value;
    }

    /**
     * 指定したキーを使って {@link JSONObject} から真偽値を取り出します。
     * キーが存在しない場合や値が真偽値でない場合は {@link JSONException} がそのままスローされます。
     * @param target 値を取り出す {@link JSONObject}
     * @param key    取り出し時に使用するキー
     * @return {@link JSONObject} から取り出した値を {@link Option<T>} にラップして返します。
     */
    public static Option<Boolean> getBooleanOption(JSONObject target, String key) {
        // A missing key makes get throw. A non-Boolean value, including the string "true", is
        // rejected.
        try {
            Object value = target.get(key);
            if (!(value instanceof Boolean)) throw new JSONException("invalid value.");

            return OptionFactory.of((Boolean) value);
        }
        catch (JSONException e) {
            // This rethrows the checked JSONException without declaring it. A catch
            // (JSONException) around only this call will not compile, so callers must catch
            // Exception.
            throw rethrow(e);
        }
    }

    /**
     * 指定したキーを使って {@link JSONObject} から数値を取り出します。
     * @param target 値を取り出す {@link JSONObject}
     * @param key    取り出し時に使用するキー
     * @return {@link Option<T>} に変換された値を返します。
     */
    public static Option<Integer> getIntOption(JSONObject target, String key) throws JSONException {
        // A missing key throws. Wider numbers are narrowed: 3000000000L gives -1294967296 and 2.9
        // gives 2. Strings such as "5" are rejected.
        Object value = target.get(key);
        int integer;

        if (value instanceof Integer)
            integer = (int) value;
        else if (value instanceof Long)
            integer = ((Long) value).intValue();
        else if (value instanceof Double)
            integer = ((Double) value).intValue();
        else
            throw new JSONException("invalid value.");

        return OptionFactory.of(integer);
    }

    /**
     * 指定したキーを使って {@link JSONObject} から文字列を取り出します。
     * キーが存在しない場合や値が文字列でない場合は {@link JSONException} がそのままスローされます。
     * @param target 値を取り出す {@link JSONObject}
     * @param key    取り出し時に使用するキー
     * @return {@link JSONObject} から取り出した値を {@link Option<T>} にラップして返します。
     */
    public static Option<String> getStringOption(JSONObject target, String key) {
        try {
            Object value = target.get(key);
            if (!(value instanceof String)) throw new JSONException("invalid value.");

            return OptionFactory.of((String) value);
        }
        catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * プロパティ "includeDiskFiles" のフラグを取得します。
     * @param target 走査対象の {@link JSONObject}
     * @return 取り出した値を返します。プロパティが存在しない場合は {@link EmptyOption} を返します。
     */
    public static Option<Boolean> getIncludeDiskFilesOption(JSONObject target) {
        // An absent key gives EmptyOption. A key that is present but not a Boolean throws.
        return target.has("includeDiskFiles")
                ? getBooleanOption(target, "includeDiskFiles")
                : EmptyOption.INSTANCE;
    }

    /**
     * 指定したキーを使って {@link JSONObject} から真偽値を取り出します。
     * 指定したキーが存在しない場合は、指定デフォルト値を返します。
     * @param target Boolean の取り出しに使用する {@link JSONObject}
     * @param key    取り出し時に使用するキー
     * @param def    {@link JSONObject} にキーが存在しない場合に返す Boolean の値
     * @return {@link JSONObject} から取り出した値を {@link Option<T>} にラップして返します。
     */
    public static Option<Boolean> getBooleanOrDefault(JSONObject target, String key, Boolean def) throws JSONException {
        // def must not be null, because OptionFactory.of throws NullPointerException on null.
        return target.has(key)
                ? getBooleanOption(target, key)
                : OptionFactory.of(def);
    }

    /**
     * 指定したキーを使って {@link JSONObject} から浮動小数点を取り出します。
     * 指定したキーが存在しない場合は、指定デフォルト値を返します。
     * @param target Double の取り出しに使用する {@link JSONObject}
     * @param key    取り出し時に使用するキー
     * @param def    {@link JSONObject} にキーが存在しない場合に返す Double の値
     * @return {@link JSONObject} から取り出した値を {@link Option<T>} にラップして返します。
     */
    public static Option<Double> getDoubleOrDefault(JSONObject target, String key, Double def) throws JSONException {
        double value;

        // Long values beyond 2^53 lose precision when converted to double.
        if (target.has(key)) {
            Object obj = target.get(key);

            if (obj instanceof Double)
                value = (double) obj;
            else if (obj instanceof Long)
                value = ((Long) obj).doubleValue();
            else if (obj instanceof Integer)
                value = ((Integer) obj).doubleValue();
            else
                throw new JSONException("invalid value.");

            return OptionFactory.of(value);
        }

        // A null def throws NullPointerException from OptionFactory.of.
        return OptionFactory.of(def);
    }

    /**
     * 指定したキーを使って {@link JSONObject} から {@link Option<Integer>} を取り出します。
     * 指定したキーが存在しない場合は、{@link EmptyOption} を返します。
     * @param target Integer の取り出しに使用する {@link JSONObject}
     * @param key    取り出し時に使用するキー
     * @return {@link JSONObject} から取り出した値を {@link Option<T>} にラップして返します。
     */
    public static Option<Integer> getIntOptional(String key, JSONObject target) throws JSONException {
        // The key comes before the target here, unlike getIntOption.
        return target.has(key)
                ? getIntOption(target, key)
                : EmptyOption.INSTANCE;
    }

    /**
     * 指定したキーを使って {@link JSONObject} から数値を取り出します。
     * 指定したキーが存在しない場合は、指定デフォルト値を返します。
     * @param target Integer の取り出しに使用する {@link JSONObject}
     * @param key    取り出し時に使用するキー
     * @param def    {@link JSONObject} にキーが存在しない場合に返す Integer の値
     * @return {@link JSONObject} から取り出した値を {@link Option<T>} にラップして返します。
     */
    public static Option<Integer> getIntOrDefault(JSONObject target, String key, Integer def) throws JSONException {
        // A null def throws NullPointerException from OptionFactory.of.
        return target.has(key)
                ? getIntOption(target, key)
                : OptionFactory.of(def);
    }

    /**
     * 指定したキーを使って {@link JSONObject} から {@link JSONArray} を取り出します。
     * 指定したキーが存在しない場合は、その旨を表す {@link EmptyOption} を返却します。
     * @param key   取り出し時に使用するキー
     * @param target 値を取り出す {@link JSONObject}
     * @return {@link JSONObject} から取り出した {@link JSONArray} を {@link Option<T>} にラップして返します。
     */
    public static Option<JSONArray> getArrayOption(String key, JSONObject target) throws JSONException {
        // getJSONArray throws when the value is not an array, so a key that is present but holds
        // null or another type fails and does not give EmptyOption.
        return target.has(key)
                ? OptionFactory.ofNullable(target.getJSONArray(key))
                : EmptyOption.INSTANCE;
    }

    /**
     * 指定したキーを使って {@link JSONObject} から {@link JSONObject} を取り出します。
     * 指定したキーが存在しない場合は、その旨を表す {@link EmptyOption} を返却します。
     * @param key    取り出し時に使用するキー
     * @param target 値を取り出す {@link JSONObject}
     * @return {@link JSONObject} から取り出した {@link JSONObject} を {@link Option<T>} にラップして返します。
     */
    public static Option<JSONObject> getObjectOption(String key, JSONObject target) throws JSONException {
        // getJSONObject throws when the value is not an object. Only an absent key gives
        // EmptyOption.
        return target.has(key)
                ? OptionFactory.ofNullable(target.getJSONObject(key))
                : EmptyOption.INSTANCE;
    }

    /**
     * 指定したキーを使って {@link JSONObject} から数値を取り出します。
     * 指定したキーが存在しない場合は、指定デフォルト値を返します。
     * @param target Long の取り出しに使用する {@link JSONObject}
     * @param key    取り出し時に使用するキー
     * @param def    {@link JSONObject} にキーが存在しない場合に返す Long の値
     * @return {@link JSONObject} から取り出した値を {@link Option<T>} にラップして返します。
     */
    public static Option<Long> getLongOrDefault(JSONObject target, String key, long def) throws JSONException {
        // Doubles are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. def is primitive,
        // so the default can never be null.
        long value;

        if (target.has(key)) {
            Object obj = target.get(key);
            if (obj instanceof Long)
                value = (long) obj;
            else if (obj instanceof Integer)
                value = ((Integer) obj).longValue();
            else if (obj instanceof Double)
                value = ((Double) obj).longValue();
            else
                throw new JSONException("invalid value.");

            return OptionFactory.of(value);
        }

        return OptionFactory.of(def);
    }

    /**
     * 指定したキーを使って {@link JSONObject} から文字列を取り出します。
     * 指定したキーが存在しない場合は {@link EmptyOption} を返します。
     * @param key    取り出し時に使用するキー
     * @param target 値を取り出す {@link JSONObject}
     * @return {@link JSONObject} から取り出した値を {@link Option<T>} にラップして返します。
     */
    public static Option<String> getStringOptional(String key, JSONObject target) {
        // A key that is present but not a string throws through getStringOption.
        return target.has(key)
                ? getStringOption(target, key)
                : EmptyOption.INSTANCE;
    }

    /**
     * {@link #getStringOption} with the key first: a missing key throws {@link JSONException}.
     */
    public static Option<String> getStringRequired(String key, JSONObject target) throws JSONException {
        return getStringOption(target, key);
    }

    /**
     * {@link #getStringOptional} that declares the {@link JSONException} it throws.
     */
    public static Option<String> optString(String key, JSONObject target) throws JSONException {
        return getStringOptional(key, target);
    }

    // 検査例外を宣言せずにそのまま呼び出し元へ投げ直す
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime. The return type lets callers
        // write "throw rethrow(e)" so the compiler sees that the path ends.
        throw (T) thrown;
    }
}
