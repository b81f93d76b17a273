// Stand-in for the core library's notification task of NotificationManagerCompat: what to post.
package u;

import android.app.Notification;

public final class m0_2 {
    public final String packageName;
    public final int id;
    public final Notification notification;

    public m0_2(String packageName, int id, Notification notification) {
        this.packageName = packageName;
        this.id = id;
        this.notification = notification;
    }
}
