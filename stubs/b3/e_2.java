// Stand-in for the core library's notification channel helpers, built on the framework's
// NotificationChannel and NotificationChannelGroup.
package b3;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;

public final class e_2 {
    public static NotificationChannel f(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannelGroup h(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }
}
