/*
 * Schedules, cancels and shows the incoming-call alerts for stories. scheduleCall and cancelCall
 * derive a request code from the number and media and build an alarm broadcast to
 * NotificationReceiver carrying the story's title and reader from the StoryList catalogue. When
 * the alarm fires, the receiver passes the extras to postNotification. That method either opens
 * CallActivity directly, when isForeground is set, or posts a high-priority notification that
 * opens it on tap.
 */
package com.beltato.ringringstory.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.activity.CallActivity;
import com.beltato.ringringstory.model.Story;
import com.beltato.ringringstory.model.StoryList;

import java.util.Random;

public class NotificationHandler {
    private static final NotificationHandler ourInstance = new NotificationHandler();

    public static NotificationHandler getInstance() {
        return ourInstance;
    }

    /**
     * When true, postNotification starts the call screen straight away instead of posting a
     * notification.
     */
    public boolean isForeground = false;

    private static String channelId = "CHANNEL_ID";

    private NotificationHandler() {
    }

    /**
     * One pending call: story number, media, trigger time as wall-clock milliseconds for
     * AlarmManager, and the PendingIntent request code.
     */
    class Notification {
        String story;
        String media;
        long when;
        int id;
    }

    /**
     * Nothing is scheduled unless the story is in the catalogue. The same request code and
     * FLAG_UPDATE_CURRENT make a repeat call for the same number and media reuse one
     * PendingIntent, and AlarmManager.set then replaces its earlier alarm rather than adding a
     * second.
     */
    private void scheduleNotification(Notification notification) {
        Log.d("Notification","Schedule notification");
        // find corresponding story
        Story story = StoryList.getInstance().storyWithId(notification.story);
        if (story == null) return;
        Context context = App.getAppContext();
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra("number", notification.story);
        notificationIntent.putExtra("media", notification.media);
        notificationIntent.putExtra("title", story.getName());
        notificationIntent.putExtra("reader", story.getReader());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification.id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, notification.when, pendingIntent);
    }

    /**
     * Rebuilds an intent with the same target class and request code as the scheduled one. Extras
     * do not count when intents are matched, so this finds the same PendingIntent, and cancelling
     * it keeps the alarm from delivering it. If the story has left the catalogue, nothing is
     * cancelled.
     */
    private void cancelNotification(Notification notification) {

        // find corresponding story
        Story story = StoryList.getInstance().storyWithId(notification.story);
        if (story == null) return;
        Context context = App.getAppContext();
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra("number", notification.story);
        notificationIntent.putExtra("media", notification.media);
        notificationIntent.putExtra("title", story.getName());
        notificationIntent.putExtra("reader", story.getReader());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification.id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();
    }

    /**
     * The alarm's extras are copied onto the CallActivity intent. The channel is set up first
     * because notifications on Android 8 and later need one; creating an existing channel again is
     * allowed.
     */
    void postNotification(Bundle bundle) {
        initChannels();

        // Create an explicit intent for an Activity in your app
        Context context = App.getAppContext();
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (isForeground) {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            // The stack holds CallActivity plus any parents declared for it. The request code
            // matches the alarm's number|media code, and FLAG_UPDATE_CURRENT refreshes the extras
            // of an existing PendingIntent.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(intent);
            PendingIntent pendingIntent =
                    stackBuilder.getPendingIntent(
                            (bundle.getString("number") + "|" + bundle.getString("media")).hashCode(),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.menu_keypad_n)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(bundle.getString("title", "Ring Ring Story"))
                    .setContentText(bundle.getString("reader", "A storyteller") + " called you!")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // A new random id for each post keeps earlier call notifications on screen instead of
            // replacing them.
            Random rand = new Random();
            notificationManager.notify(rand.nextInt(), builder.build());
        }
    }

    /**
     * when is wall-clock milliseconds. With number 42 and media a, the id is the hash of "42|a",
     * so cancelCall must get that same pair to reach this alarm.
     */
    public void scheduleCall(String number, String media, long when) {
        Notification notification = new Notification();
        notification.story = number;
        notification.media = media;
        notification.when = when;
        notification.id = (number + "|" + media).hashCode();
        scheduleNotification(notification);
    }

    public void cancelCall(String number, String media) {
        Log.d("ASS","Cancel " + media);
        Notification notification = new Notification();
        notification.story = number;
        notification.media = media;
        notification.when = 0;
        notification.id = (number + "|" + media).hashCode();
        cancelNotification(notification);
    }

    /**
     * Channels exist only from Android 8 (API 26); earlier versions return at once.
     */
    private void initChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context context = App.getAppContext();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId, "Ring Ring Story", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Ring Ring Story");
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
    }
}
