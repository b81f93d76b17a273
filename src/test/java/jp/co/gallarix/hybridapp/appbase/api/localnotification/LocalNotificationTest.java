/*
 * Tests local notification scheduling through the bridge with Robolectric's alarm and notification
 * shadows. alarms returns the shadow of the application's AlarmManager, which the tests inspect
 * after each schedule or cancel. The first test schedules a repeating alert, fires its pending
 * intent by hand, checks the posted notification and its click intent, and follows the click back
 * into the page. The second covers argument errors, cancel, the application-start hook that sets
 * stored alerts again, badges, and the exact-alarm settings screen.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.obdania.app.obdania.AppActivity;
import jp.co.obdania.app.obdania.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void schedulesFiresAndRepeats() throws Exception {
        Page page = Page.open();
        Context app = RuntimeEnvironment.getApplication();
        // The exact-alarm permission is granted in the shadow before it is queried, so
        // canScheduleExactAlarms answers true.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(page.call("localnotification", "lnotif1", "canScheduleExactAlarms", "e1", null).endsWith("'e1', true);"));
        // A fire date 2.5 seconds ahead; the schedule call answers with the alertId.
        long fireDate = System.currentTimeMillis() + 2500;
        assertTrue(page.call("localnotification", "lnotif1", "schedule", "s1", "{\"alertId\":\"a1\",\"alertTitle\":\"Title\",\"alertBody\":\"Body\","
                + "\"uri\":\"https://example.com/x\",\"fireDate\":" + fireDate + ",\"repeatInterval\":\"minute\",\"channelId\":\"default\"}").endsWith("'s1', \"a1\");"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm is set for exactly the given millisecond.
        assertEquals(fireDate, alarm.getTriggerAtMs());

        // Waiting past the fire date and then sending the alarm's operation acts as the alarm
        // going off; the next pump lets the notification be posted.
        page.pump(2600);
        alarm.operation.send();
        page.pump(200);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("default", notification.getChannelId());
        assertEquals("Notices", manager.getNotificationChannel("default").getName());
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent opens the app's main activity and carries the alert's uri under
        // native_notification_click_url.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), click.getComponent().getClassName());
        assertEquals(Uri.parse("https://example.com/x"), click.getParcelableExtra("native_notification_click_url", Uri.class));
        // Delivering the click intent to the running activity makes the page load that uri.
        page.controller.newIntent(click);
        page.pump(300);
        assertEquals("https://example.com/x", page.webView().getLastLoadedUrl());
        // The repeating alert is set again, one period after its first date.
        assertEquals(fireDate + 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void cancelsBadgesSettingsRescheduleAndBadArguments() throws Exception {
        Page page = Page.open();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long future = System.currentTimeMillis() + 3600000;
        // A missing body, a fire date in the past (1000 ms after the epoch), and an unknown repeat
        // interval each answer with error code 1. Each call's id comes from its argument length,
        // so each gets its own id.
        String[] bad = {"{\"channelId\":\"default\"}", "{\"alertBody\":\"B\",\"channelId\":\"default\",\"fireDate\":1000}",
                "{\"alertBody\":\"B\",\"channelId\":\"default\",\"repeatInterval\":\"year\"}"};
        for (String args : bad) {
            assertTrue(args, page.call("localnotification", "lnotif2", "schedule", "b" + args.length(), args).contains("\"code\":1,"));
        }
        page.call("localnotification", "lnotif2", "schedule", "s1", "{\"alertId\":\"a1\",\"alertBody\":\"B\",\"fireDate\":" + future + ",\"channelId\":\"default\"}");
        page.call("localnotification", "lnotif2", "schedule", "s2", "{\"alertId\":\"a2\",\"alertBody\":\"B\",\"fireDate\":" + future + ",\"channelId\":\"default\"}");
        assertTrue(page.call("localnotification", "lnotif2", "cancel", "c1", "{\"alertId\":\"a1\"}").endsWith("'c1');"));
        // Two alerts are scheduled an hour ahead. Cancelling a1 leaves one alarm, and cancelling
        // a1 again is an error because that id is gone.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(page.call("localnotification", "lnotif2", "cancel", "c2", "{\"alertId\":\"a1\"}").contains("\"code\":1,"));

        // The start's hook sets the stored alerts again.
        alarms().getScheduledAlarms().clear();
        // Because the shadow's list was cleared first, any alarm seen afterwards can only come
        // from this hook, and it carries a2's date an hour ahead.
        ApiManager.specs.get("localnotification").onApplicationCreate.onCreate((BaseApplication) RuntimeEnvironment.getApplication());
        assertEquals(future, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(page.call("localnotification", "lnotif2", "cancelAll", "c3", null).endsWith("'c3');"));
        // cancelAll removes the restored alarm as well, leaving nothing scheduled.
        assertNull(alarms().peekNextScheduledAlarm());

        assertTrue(page.call("localnotification", "lnotif2", "getBadgeNumber", "g1", null).endsWith("'g1', 0);"));
        // The badge starts at 0, and setBadgeNumber answers with the number it set.
        assertTrue(page.call("localnotification", "lnotif2", "setBadgeNumber", "g2", "{\"badge\":3}").endsWith("'g2', 3);"));

        // The settings screen is opened for a result, so the answer arrives only after the
        // fragment gets onActivityResult; RESULT_OK answers true.
        page.bridge.call(Page.KEY, "localnotification", "lnotif2", "showAlarmAndReminderSettings", "o1", null);
        page.pump(300);
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
        page.fragment.onActivityResult(0, Activity.RESULT_OK, new Intent());
        assertTrue(page.await("'o1'", 3000).endsWith("'o1', true);"));
    }
}
