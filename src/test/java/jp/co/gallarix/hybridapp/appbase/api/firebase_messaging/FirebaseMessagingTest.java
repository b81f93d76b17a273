/*
 * Checks the firebasemessaging API and its plugin as the page sees them: the token, the auto-init
 * and delivery-metrics settings, topic subscription, and pushes. A broadcast push reaches
 * MessagingReceiver and is stored. It is then sent to the page as an event whose remoteMessage
 * fields are checked, and the stored message outlives an application restart until deleteMessage
 * removes it. Service starts deliver the new-token and deleted-messages events. A failed operation
 * answers 1001 and a bad argument answers 1, and an executor released by a new key hears no later
 * pushes.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.MessagingReceiver;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.MessagingService;
import jp.co.obdania.app.obdania.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {

    /**
     * Incremented before each call, so the callback names run cb1, cb2 and so on within one test.
     */
    private int calls;

    /** Calls under a fresh callback name: the page records a script only when it differs. */
    private String call(Page page, String method, String args) {
        return page.call("firebasemessaging", "fm", method, "cb" + ++calls, args);
    }

    /** The value a result script hands to the page. */
    private static String value(String script) {
        // Skips past the callback name and the quote, comma and space after it, and stops before
        // the last closing bracket. From ...'cb3', false); it returns false, and from a string
        // answer it returns the JSON-quoted string.
        return script.substring(script.indexOf("', ", script.indexOf("'cb")) + 3, script.lastIndexOf(");"));
    }

    /**
     * Sent to MessagingReceiver with one data entry and the google and gcm.n extras. The test
     * expects to see these as sentTime 1234, ttl 60, originalPriority 1, priority 2 and
     * notification title Hello.
     */
    private static Intent push() {
        return new Intent().setClass(RuntimeEnvironment.getApplication(), MessagingReceiver.class)
                .putExtra("foo", "bar").putExtra("google.sent_time", 1234L)
                .putExtra("google.ttl", "60").putExtra("google.priority", "high").putExtra("google.priority_reduced", "1")
                .putExtra("gcm.n.title", "Hello");
    }

    @Test
    public void methodsMessagesAndEventsReachThePage() throws Exception {
        Page page = Page.open();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(call(page, "deleteToken", null).contains("'eventFn'"));
        // The getFcmToken value is a quoted JSON string; wrapping it in brackets lets JSONArray
        // unquote it.
        String token = new JSONArray("[" + value(call(page, "getFcmToken", null)) + "]").getString(0);
        // The new token goes to MessagingService, which tells the page.
        Intent started = shadowOf(app).getNextStartedService();
        // Running the service that the token call started, with its own intent, is what delivers
        // the new-token event to the page.
        Robolectric.buildService(MessagingService.class, started).create().startCommand(0, 1);
        assertNotNull(page.await("'firebase_messaging_new_token', {\"token\":\"" + token + "\"}", 2000));
        Robolectric.buildService(MessagingService.class, new Intent().putExtra("message_type", "deleted_messages")).create().startCommand(0, 2);
        assertNotNull(page.await("'firebase_messaging_deleted_messages', null", 2000));

        // A setter's answer passes no value, so the script ends right after the callback name.
        assertTrue(call(page, "setAutoInitEnabled", "{\"enabled\":false}").endsWith("');"));
        assertEquals("false", value(call(page, "isAutoInitEnabled", null)));
        call(page, "setDeliveryMetricsExportToBigQuery", "{\"enabled\":true}");
        assertEquals("true", value(call(page, "deliveryMetricsExportToBigQueryEnabled", null)));
        assertTrue(call(page, "subscribeToTopic", "{\"topic\":\"news\"}").contains("'eventFn'"));
        assertTrue(call(page, "unsubscribeFromTopic", "{\"topic\":\"/topics/news\"}").contains("'eventFn'"));

        // A push: stored, then told to the page with the fields MessagingReceiver builds.
        app.sendBroadcast(push());
        String event = page.await("'firebase_messaging_message_received'", 3000);
        // The event's object runs from its first brace up to the closing bracket before the final
        // semicolon.
        JSONObject received = new JSONObject(event.substring(event.indexOf('{'), event.lastIndexOf(");")));
        JSONObject message = received.getJSONObject("remoteMessage");
        assertEquals("bar", message.getJSONObject("data").getString("foo"));
        assertEquals(1234, message.getLong("sentTime"));
        assertEquals(60, message.getInt("ttl"));
        assertEquals(1, message.getInt("originalPriority"));
        assertEquals(2, message.getInt("priority"));
        assertEquals("Hello", message.getJSONObject("notification").getString("title"));

        // It survives a restart of the app's plugins, and deleteMessage removes it.
        app.onTerminate();
        // Terminating and recreating the application restarts the plugins, so the message read
        // next has to come back from what was stored.
        app.onCreate();
        JSONArray messages = new JSONArray(value(call(page, "getMessages", null)));
        assertEquals(1, messages.length());
        String uuid = received.getString("uuid");
        // The stored copy matches the event's remoteMessage field for field, and the uuid taken
        // from the event is what deleteMessage needs.
        assertEquals(message.toString(), messages.getJSONObject(0).getJSONObject("remoteMessage").toString());
        call(page, "deleteMessage", "{\"uuid\":\"" + uuid + "\"}");
        assertEquals("[]", value(call(page, "getMessages", null)));
    }

    @Test
    public void failuresAnswer1001BadArguments1AndAReleasedExecutorHearsNothing() throws Exception {
        Page page = Page.open();
        assertTrue(call(page, "subscribeToTopic", "{\"topic\":\"bad topic!\"}").contains("\"code\":1001"));
        // A string where a boolean is expected, or a missing uuid, counts as a bad argument, code
        // 1.
        assertTrue(call(page, "setAutoInitEnabled", "{\"enabled\":\"yes\"}").contains("\"code\":1,"));
        assertTrue(call(page, "deleteMessage", "{}").contains("\"code\":1,"));
        // Without the plugin's database the stored messages can't be read.
        FirebaseMessaging.getPlugin().onDestroy(null);
        // After the plugin's onDestroy, reading messages fails with 1001 instead of returning an
        // empty list.
        assertTrue(call(page, "getMessages", null).contains("\"code\":1001"));
        // A second ready with a new key releases the executor made under the first.
        page.ready("key2");
        RuntimeEnvironment.getApplication().sendBroadcast(push());
        // A null after one second shows the released executor sent no event for the new push.
        assertNull(page.await("'firebase_messaging_message_received'", 1000));
    }
}
