/*
 * Tests the Firebase messaging service. It checks how a push updates the app's push state and
 * posts a system notification, that a push without a message is ignored, and that a new token
 * reaches the backend. The service is built with Robolectric.setupService, and its callbacks are
 * called directly with RemoteMessage objects made from data maps. The app's own
 * NotificationManager holds the push state, while the shadow of android.app.NotificationManager
 * records posted notifications. Its static nmg is cleared after each test so state does not carry
 * over.
 */
package gov.britelin.nhsag2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import mirilia.FMCustomFirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends AppTestSupport {

    @After
    public void forgetPushState() {
        NotificationManager.nmg = null;
    }

    @Test
    public void pushSetsWebTypeAndNotifiesToOpenHome() {
        FMCustomFirebaseMessagingService service = Robolectric.setupService(FMCustomFirebaseMessagingService.class);
        NotificationManager push = NotificationManager.instance(service);
        ShadowNotificationManager shown = shadowOf(service.getSystemService(android.app.NotificationManager.class));

        // A push of type 2 turns go-to-web on with that type and posts notification 0, with the
        // message as its text.
        service.onMessageReceived(new RemoteMessage("sender", message("2", "賽程更新")));

        assertTrue(push.isGo2Web());
        assertEquals("2", push.getGo2WebType());
        Notification notification = shown.getNotification(0);
        assertEquals("賽程更新", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent opens CateActivity with the push type in the type
        // extra.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CateActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("2", opens.getStringExtra("type"));

        // Type 99 turns go-to-web off. A notification is still posted, and it is now the one with
        // id 0.
        service.onMessageReceived(new RemoteMessage("sender", message("99", "系統通知")));
        assertFalse(push.isGo2Web());
        assertEquals("系統通知", shown.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushWithoutMessageIsDropped() {
        FMCustomFirebaseMessagingService service = Robolectric.setupService(FMCustomFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("type", "2");

        // Data with a type but no message leaves go-to-web off and posts no notification.
        service.onMessageReceived(new RemoteMessage("sender", data));

        assertFalse(NotificationManager.instance(service).isGo2Web());
        assertEquals(0, shadowOf(service.getSystemService(android.app.NotificationManager.class)).size());
    }

    @Test
    public void newTokenIsRegisteredWithBackend() {
        FMCustomFirebaseMessagingService service = Robolectric.setupService(FMCustomFirebaseMessagingService.class);

        service.onNewToken("refreshed-token");

        // Registration happens later, so the test polls fcm/gettype until the backend answers 200
        // for the new token.
        waitFor(() -> {
            try {
                return post("fcm/gettype", "token", "refreshed-token").getInt("code") == 200;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Builds the data payload of a push: its type and its message text.
     */
    private static Map<String, String> message(String type, String text) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("message", text);
        return data;
    }
}
