/*
 * Checks that a scheduled call alarm opens the call screen at once while the main screen is in
 * front, and posts a notification instead once it has gone to the background. The test takes the
 * pending intent that scheduleCall registered with the alarm manager and hands its saved intent to
 * a new receiver twice: once with the main activity resumed and once after it is stopped. Both
 * outcomes are checked against the same call details through assertOpensCall.
 */
package com.beltato.ringringstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.beltato.ringringstory.activity.CallActivity;
import com.beltato.ringringstory.activity.MainActivity;
import com.beltato.ringringstory.notification.NotificationHandler;
import com.beltato.ringringstory.notification.NotificationReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class NotificationTest extends AppTestCase {

    /**
     * Both the started activity and the notification's content intent must pass this check, so
     * they must target CallActivity with the number and media that were given to scheduleCall.
     */
    static void assertOpensCall(Intent intent) {
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("86001001", intent.getStringExtra("number"));
        assertEquals("V2", intent.getStringExtra("media"));
    }

    @Test
    public void scheduledCallOpensTheCallInFrontElsePostsANotification() throws Exception {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The alarm is set five minutes (300000 ms) ahead, but the test never waits for it and
        // delivers the alarm's intent itself.
        NotificationHandler.getInstance().scheduleCall("86001001", "V2", System.currentTimeMillis() + 300000);
        PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        // Robolectric delivers no explicit broadcast to a manifest receiver: deliver it as the system would
        Intent fired = shadowOf(alarm).getSavedIntent();
        // PackageManager throws NameNotFoundException for an undeclared component, so this call
        // fails the test when the receiver is missing from the manifest.
        app.getPackageManager().getReceiverInfo(fired.getComponent(), 0); // declared in the manifest

        new NotificationReceiver().onReceive(app, fired);
        // With MainActivity resumed, the receiver starts the call screen directly.
        assertOpensCall(shadowOf(app).getNextStartedActivity());

        main.pause().stop(); // the app goes to the background
        new NotificationReceiver().onReceive(app, fired);
        // getNextStartedActivity already consumed the first delivery's start, so null here means
        // the background delivery started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is expected, which also shows that the foreground delivery
        // posted none.
        assertEquals(1, posted.size());
        assertOpensCall(shadowOf(posted.get(0).contentIntent).getSavedIntent());
    }
}
