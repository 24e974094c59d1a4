/*
 * Drives CallActivity through outgoing and incoming calls with simulated time. call() starts an
 * outgoing call when no media is given, and otherwise an incoming call announcing that media.
 * pass() moves the main looper's clock so timed steps happen, and playsVideo ends a video by hand
 * because the shadow video view never plays. The tests cover a story call that schedules the next
 * call by alarm, an unknown number, a story whose script is missing, and accepting or rejecting an
 * incoming call.
 */
package com.beltato.ringringstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.beltato.ringringstory.activity.CallActivity;
import com.beltato.ringringstory.notification.NotificationReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import stubs.Device;

public class CallActivityTest extends AppTestCase {

    static CallActivity call(String number, String media) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("number", number);
        return Robolectric.buildActivity(CallActivity.class, media == null ? intent.putExtra("calling", true) : intent.putExtra("media", media)).setup().get();
    }

    /**
     * Tasks posted with a delay to the main looper run only when its clock is advanced, as here.
     */
    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for the call's video to start on a path ending with the given one, then plays it to its end. */
    static void playsVideo(CallActivity call, String path) throws Exception {
        ShadowVideoView video = shadowOf((VideoView) call.findViewById(R.id.video_call));
        // Matching the end of the path ignores the folder the video is stored under.
        Device.waitFor(() -> video.getVideoPath() != null && video.getVideoPath().endsWith(path));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getVideoPath());
        player.prepare();
        // Calls the completion listener with a player prepared on the same file, as if playback
        // had just ended.
        video.getOnCompletionListener().onCompletion(player);
    }

    @Test
    public void firstCallPlaysV1ThenA1SchedulesV2AndEnds() throws Exception {
        signIn();
        CallActivity call = call("86001001", null);
        assertTrue(Device.screen(call).contains("Calling Ms Happy"));

        pass(5);
        playsVideo(call, "assets/V1.mp4");
        Device.waitFor(() -> call.findViewById(R.id.layout_callee_audio).getVisibility() == View.VISIBLE);
        pass(2);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) call.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // About 300000 ms, five minutes, ahead, within 30 s; the alarm's PendingIntent is then
        // checked for its receiver and extras.
        assertEquals(System.currentTimeMillis() + 300000, alarm.getTriggerAtMs(), 30000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("86001001", fired.getStringExtra("number"));
        assertEquals("V2", fired.getStringExtra("media"));

        assertTrue(Device.screen(call).contains("Call ended"));
        pass(1);
        assertTrue(call.isFinishing());
    }

    @Test
    public void unknownNumberPlaysNotInUseAndDisconnects() {
        CallActivity call = call("12345", null);
        pass(5);
        // Five seconds are not enough; the sixth brings Disconnected, and three more finish the
        // activity.
        assertFalse(Device.screen(call).contains("Disconnected"));
        pass(1); // the "not in use" sound lasts 1 s
        assertTrue(Device.screen(call).contains("Disconnected"));
        pass(3);
        assertTrue(call.isFinishing());
    }

    @Test
    public void storyWhoseScriptCannotBeDownloadedDisconnects() {
        signIn();
        CallActivity call = call("86001004", null); // the media server has no rule.txt for it
        pass(5);
        // waitFor, because the failed script download arrives asynchronously.
        Device.waitFor(() -> Device.screen(call).contains("Disconnected"));
        pass(3);
        assertTrue(call.isFinishing());
    }

    @Test
    public void incomingCallIsAcceptedOrRejected() throws Exception {
        signIn();
        CallActivity call = call("86001001", "V2");
        View buttons = call.findViewById(R.id.view_getcall);
        Device.waitFor(() -> buttons.getVisibility() == View.VISIBLE);
        Device.tap(call, "Accept");
        playsVideo(call, "assets/V2.mp4");

        // A second incoming call for the same media tests Reject, which finishes at once.
        CallActivity rejected = call("86001001", "V2");
        Device.waitFor(() -> rejected.findViewById(R.id.view_getcall).getVisibility() == View.VISIBLE);
        Device.tap(rejected, "Reject");
        assertTrue(rejected.isFinishing());
    }
}
