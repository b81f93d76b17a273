// Stand-in for two small library holders sharing this shrunk name, built on framework types:
// the core library's software keyboard controller holder (field a), and the messaging library's
// notification params of a message's extras Bundle (keys "gcm.n.*", older "gcm.notification.*").
package d3;

import android.os.Bundle;

public final class c_2 {
    /** The software keyboard controller (window insets controller holder). */
    public f0.w_2 a;

    /** The message extras (notification params). */
    public final Bundle bundle;

    public c_2() {
        bundle = null;
    }

    public c_2(Bundle bundle) {
        this.bundle = bundle;
    }

    /** Whether the extras carry a notification. */
    public static boolean s(Bundle extras) {
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) return true;
        }
        return false;
    }

    /** The string notification param of a key (without prefix), or null. */
    public String getString(String key) {
        String value = bundle.getString("gcm.n." + key);
        return value != null ? value : bundle.getString("gcm.notification." + key);
    }
}
