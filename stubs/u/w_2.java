// Stand-in for the core library's NotificationCompat.Builder, built on the framework's Notification.Builder.
package u;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class w_2 {
    public final Context context;
    public final String channelId;

    public CharSequence e; // title
    public CharSequence f; // text
    public CharSequence m; // sub text
    public PendingIntent g; // content intent
    public int q; // visibility (0 private)

    /** Carries when, icon and flags into the built notification. */
    public final Notification t = new Notification();

    public w_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Cuts a text to the 5120 characters a notification keeps. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    /** Whether a tap dismisses the notification. */
    public w_2 c(boolean autoCancel) {
        t.flags = autoCancel ? t.flags | Notification.FLAG_AUTO_CANCEL : t.flags & ~Notification.FLAG_AUTO_CANCEL;
        return this;
    }

    /** Builds the notification. */
    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setContentTitle(e).setContentText(f).setSubText(m).setContentIntent(g).setVisibility(q)
                .setWhen(t.when).setAutoCancel((t.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        if (t.icon != 0) builder.setSmallIcon(t.icon);
        return builder.build();
    }
}
