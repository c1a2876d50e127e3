/*
 * Builds the messaging service with Robolectric and hands it three messages directly: one with
 * only a data map, one with a notification part without a title, and one with a title. Only
 * messages with a notification part post anything. All of them post under notification id 4, so
 * each replaces the one before. The test checks the default title, a given title, and that the
 * content intent opens MainActivity.
 */
package com.bridalor.app.FirebaseServices;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bridalor.app.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages handed to the messaging service as the push server would. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void notificationPayloadShowsANotificationThatOpensTheApp() throws Exception {
        BridalorFirebaseMessagingService service =
                Robolectric.buildService(BridalorFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage("push-server",
                Collections.singletonMap("routeId", "K1"), null));
        // A data-only message posts no notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        service.onMessageReceived(new RemoteMessage("push-server", null,
                new RemoteMessage.Notification(null, "K1 buses run every 10 minutes today")));
        // Id 4 is where the service posts; a null title falls back to the fixed title asserted
        // below.
        Notification shown = shadowOf(manager).getNotification(4);
        assertEquals("Transit Alerts", shadowOf(shown).getContentTitle().toString());
        assertEquals("K1 buses run every 10 minutes today", shadowOf(shown).getContentText().toString());

        service.onMessageReceived(new RemoteMessage("push-server", null,
                new RemoteMessage.Notification("Road closure", "K2 skips Jalan Kenari")));
        // The same id now holds the newer notification, with the title the message gave.
        shown = shadowOf(manager).getNotification(4);
        assertEquals("Road closure", shadowOf(shown).getContentTitle().toString());
        // send() fires the PendingIntent; the activity it starts is then taken from the
        // application's started-activity queue.
        shown.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
