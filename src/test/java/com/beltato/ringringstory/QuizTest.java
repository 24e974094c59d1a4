/*
 * Tests the multiple-choice quiz that a story call runs. The quiz helper signs in, records a V1
 * play and calls the story, whose rule then takes the quiz. It answers three questions, checking
 * the video each answer plays, and returns the finished call. The tests cover a perfect run, which
 * stores the graduate result and an achievement that the main screen later shows, and a run with
 * one wrong answer, which earns nothing. They also cover a quiz whose download ends after the call
 * screen has been destroyed.
 */
package com.beltato.ringringstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.beltato.ringringstory.activity.CallActivity;
import com.beltato.ringringstory.activity.MainActivity;
import com.beltato.ringringstory.script.Media;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Device;

public class QuizTest extends AppTestCase {

    /** Signs in, V1 played today, calls 86001001 (the rule takes the MCQ) and answers its questions, wrong at question wrongAt. */
    static CallActivity quiz(int wrongAt) throws Exception {
        signIn();
        Media v1 = new Media();
        v1.story = "86001001";
        v1.name = "V1";
        PlaycountManager.getInstance().recordCompletion(v1, 1000);
        CallActivity call = CallActivityTest.call("86001001", null);
        CallActivityTest.pass(5);
        // The options view is added only once the quiz has loaded, so both its presence and its
        // visibility are awaited.
        Device.waitFor(() -> call.findViewById(R.id.mcq_view_options) != null
                && call.findViewById(R.id.mcq_view_options).getVisibility() == View.VISIBLE);
        // The quiz is assumed to have exactly three questions; the third question's answer picks
        // the closing video.
        for (int q = 0; q < 3; q++) {
            View[] images = {call.findViewById(R.id.mcq_image1), call.findViewById(R.id.mcq_image2), call.findViewById(R.id.mcq_image3)};
            for (View image : images) assertNotNull(AchievementTest.bitmap(image));
            // The images are not clickable while the question's audio is still playing.
            assertFalse(images[0].isClickable());
            CallActivityTest.pass(1); // the question's audio
            View.OnClickListener first = shadowOf(images[0]).getOnClickListener();
            // The two wrong images share one click listener, and the correct one is the odd one
            // out. If images 0 and 1 share it, the answer is 2; if images 0 and 2 share it, the
            // answer is 1; otherwise it is 0.
            int correct = first == shadowOf(images[1]).getOnClickListener() ? 2 : first == shadowOf(images[2]).getOnClickListener() ? 1 : 0;
            boolean right = q != wrongAt;
            // A wrong pick is the next image round: a correct answer of 2 gives image 0.
            View pick = images[right ? correct : (correct + 1) % 3];
            assertTrue(pick.isClickable());
            pick.performClick();
            // A wrong answer plays wrong.mp4, or wrong_end.mp4 on the last question. A right
            // answer plays correct.mp4 before the last question. On the last question a right
            // answer plays correct_perfect.mp4 only when no answer was wrong (wrongAt -1), and
            // correct_end.mp4 otherwise.
            CallActivityTest.playsVideo(call, !right ? (q < 2 ? "/wrong.mp4" : "/wrong_end.mp4") : q < 2 ? "/correct.mp4" : wrongAt < 0 ? "/correct_perfect.mp4" : "/correct_end.mp4");
        }
        assertTrue(Device.screen(call).contains("Call ended"));
        CallActivityTest.pass(1);
        // The call screen closes after one more pass following the "Call ended" screen.
        assertTrue(call.isFinishing());
        return call;
    }

    @Test
    public void perfectQuizEarnsAnAchievementShownOnTheAchievementsTab() throws Exception {
        // A wrongAt of -1 matches no question, so every answer is right.
        quiz(-1);
        SharedPreferences prefs = App.getPreferences();
        // The quiz writes its result into the graduate preference, the variable the story's rule
        // names.
        assertEquals(1, prefs.getInt("graduate", 0));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Device.idle();
        // Opening the main screen consumes the pending new achievement, switches to the
        // achievements tab and lists one poster for the story.
        assertNull(prefs.getString("App.NewAchievement", null));
        assertTrue(prefs.getString("App.Achievements", "").contains("86001001"));
        assertEquals(R.id.navigation_accomplishment, ((BottomNavigationView) main.findViewById(R.id.navigationView)).getSelectedItemId());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.poster_view_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void quizDownloadEndingAfterTheCallWasLeftIsDropped() throws Exception {
        signIn();
        Media v1 = new Media();
        v1.story = "86001001";
        v1.name = "V1";
        PlaycountManager.getInstance().recordCompletion(v1, 1000);
        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("number", "86001001").putExtra("calling", true)).setup();
        CallActivityTest.pass(5);
        Device.waitFor(() -> call.get().findViewById(R.id.layout_callee).getVisibility() == View.INVISIBLE); // the rule took the quiz
        // The activity is destroyed while the quiz is still downloading.
        call.pause().stop().destroy();
        Thread.sleep(1000); // the quiz's download ends
        Device.idle();
        // The late download must not build the quiz views in the destroyed activity.
        assertNull(call.get().findViewById(R.id.mcq_view_options));
    }

    @Test
    public void oneWrongAnswerEarnsNothing() throws Exception {
        // wrongAt 0 makes the first answer wrong, which is enough to leave graduate at 0 and store
        // no new achievement.
        quiz(0);
        assertNull(App.getPreferences().getString("App.NewAchievement", null));
        assertEquals(0, App.getPreferences().getInt("graduate", 0));
    }
}
