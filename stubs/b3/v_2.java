// Stand-in for the messaging library's RemoteMessage.Notification, built from the "gcm.n." extras
// of a message (d3.c_2) with org.json and android.net.Uri.
package b3;

import android.graphics.Color;
import android.net.Uri;

import org.json.JSONArray;

public final class v_2 {
    public final String a, b;          // title, title localization key
    public final String[] c;           // title localization args
    public final String d, e;          // body, body localization key
    public final String[] f;           // body localization args
    public final String g, h, i, j, k, l, m; // icon, image URL, sound, tag, color, click action, channel id
    public final Uri n;                // link
    public final String o;             // ticker
    public final Integer p, q, r;      // notification priority, visibility, notification count
    public final int[] s;              // light settings: color, on ms, off ms
    public final Long t;               // event time
    public final boolean u, v, w, x, y; // sticky, local only, default sound, default vibrate timings, default light settings
    public final long[] z;             // vibrate timings

    public v_2(d3.c_2 params) {
        a = params.getString("title");
        b = params.getString("title_loc_key");
        c = strings(params.getString("title_loc_args"));
        d = params.getString("body");
        e = params.getString("body_loc_key");
        f = strings(params.getString("body_loc_args"));
        g = params.getString("icon");
        h = params.getString("image");
        String sound2 = params.getString("sound2");
        i = sound2 != null ? sound2 : params.getString("sound");
        j = params.getString("tag");
        k = params.getString("color");
        l = params.getString("click_action");
        m = params.getString("android_channel_id");
        // Reads only "link" and parses even an empty value, unlike the messaging library, which
        // prefers "link_android" and gives null when both are empty.
        String link = params.getString("link");
        n = link != null ? Uri.parse(link) : null;
        o = params.getString("ticker");
        p = integer(params.getString("notification_priority"));
        q = integer(params.getString("visibility"));
        r = integer(params.getString("notification_count"));
        s = lights(params.getString("light_settings"));
        String time = params.getString("event_time");
        Long eventTime = null;
        try {
            if (time != null) eventTime = Long.parseLong(time);
        } catch (NumberFormatException ignored) {
        }
        t = eventTime;
        u = flag(params.getString("sticky"));
        v = flag(params.getString("local_only"));
        w = flag(params.getString("default_sound"));
        x = flag(params.getString("default_vibrate_timings"));
        y = flag(params.getString("default_light_settings"));
        z = timings(params.getString("vibrate_timings"));
    }

    private static boolean flag(String value) {
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    private static Integer integer(String value) {
        try {
            return value != null ? Integer.valueOf(value) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String[] strings(String json) {
        try {
            if (json == null) return null;
            JSONArray array = new JSONArray(json);
            String[] result = new String[array.length()];
            for (int index = 0; index < result.length; index++) result[index] = array.optString(index);
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /** ["#RRGGBB", onMs, offMs] → {color, onMs, offMs}; null when malformed. */
    private static int[] lights(String json) {
        try {
            if (json == null) return null;
            JSONArray array = new JSONArray(json);
            if (array.length() != 3) return null;
            return new int[] {Color.parseColor(array.getString(0)), array.getInt(1), array.getInt(2)};
        } catch (Exception ex) {
            return null;
        }
    }

    private static long[] timings(String json) {
        try {
            if (json == null) return null;
            JSONArray array = new JSONArray(json);
            long[] result = new long[array.length()];
            for (int index = 0; index < result.length; index++) result[index] = array.getLong(index);
            return result;
        } catch (Exception ex) {
            return null;
        }
    }
}
