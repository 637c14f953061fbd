/*
 * Checks under Robolectric that the manifest routes the messaging-event action to
 * CustomFirebaseMessagingService, and that each start of the service with a data message posts a
 * notification. The message is built as an intent whose extras hold the data fields. The test
 * resolves that intent through the package manager, starts the service twice, and reads what was
 * posted through the NotificationManager shadow.
 */
package com.belsavik.mobilebenefits.firebasemessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.belsavik.mobilebenefits.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomFirebaseMessagingServiceTest {

    /**
     * A message handed to the service the manifest names for it is posted as a notification with the data's
     * title and text, whose tap opens LoginActivity; a second message is posted beside the first.
     */
    @Test
    public void deliveredMessagePostsANotificationThatOpensLogin() {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to the app's own package, so the lookup below can only find
        // this app's service.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName())
                .putExtra("from", "benefits-service")
                .putExtra("title", "Claim paid")
                .putExtra("body", "Your claim of May 3 was paid.");
        // The lookup asserts that the manifest declares the service for this action; it does not
        // only check that the class exists.
        ResolveInfo service = context.getPackageManager().resolveService(message, 0);
        assertEquals(CustomFirebaseMessagingService.class.getName(), service.serviceInfo.name);

        // create runs before startCommand, as in the real service lifecycle; the arguments are
        // flags 0 and start id 1.
        Robolectric.buildService(CustomFirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Claim paid", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your claim of May 3 was paid.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        PendingIntent tap = notification.contentIntent;
        // Shows the PendingIntent was made for an activity, not a broadcast or a service.
        assertTrue(shadowOf(tap).isActivityIntent());
        assertEquals(LoginActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

        // A new service instance gets the same message with start id 2; the count of two holds
        // only if the second notification does not reuse the first's id and tag.
        Robolectric.buildService(CustomFirebaseMessagingService.class, message).create().startCommand(0, 2);
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }
}
