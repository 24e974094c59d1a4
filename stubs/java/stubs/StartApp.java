/*
 * The start command: the stand-in for a launcher tap. Under Robolectric (the app's host here) it starts
 * the manifest's launcher activity (App is the Application), against the stub servers that StubListener
 * starts, and prints what each screen shows: the first start opens setup, whose last step registers; the
 * store then lists the catalogue and downloads the stories' pictures from the media stub.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.model.Story;
import com.beltato.ringringstory.model.StoryList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.setUp();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> main = open(launch);

        Intent next = shadowOf(main.get()).getNextStartedActivity();
        if (next != null) {
            main.pause().stop();
            Activity setup = open(next).get();
            for (int step = 0; step < 10 && !setup.isFinishing(); step++) {
                Device.tap(setup, "Next");
                Device.waitFor(() -> setup.isFinishing() || setup.findViewById(
                        R.id.view_progress).getVisibility() != View.VISIBLE);
                if (!setup.isFinishing()) print(setup);
            }
            System.out.println("Registered as " + App.getPreferences().getString("App.Username", null));
            main.restart().resume();
            next = shadowOf(main.get()).getNextStartedActivity();
            if (next == null) return;
            Activity store = open(next).get();
            for (Story story : StoryList.getInstance().getStoryList(false)) {
                if (!story.discoverable) continue;
                File cover = new File(story.getStorageFolder(), "book.png");
                Device.waitFor(cover::exists);
                System.out.println(story.getName() + ": cover " + cover.length() + " bytes in " + cover.getParent());
            }
        }
    }

    static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Device.idle();
        print(controller.get());
        return controller;
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + Device.screen(activity));
    }
}
