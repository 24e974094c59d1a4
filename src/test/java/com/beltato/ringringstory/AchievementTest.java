/*
 * Checks the achievements tab from start to finish. The setup is a solid blue profile photo and
 * two stored achievements. The tab must show one poster per achievement with its date, write each
 * poster to the Achievement folder, and open PosterActivity when a poster is tapped, where Share
 * and Done are then tried. Poster bitmaps load asynchronously, so the helpers wait for them.
 */
package com.beltato.ringringstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltato.ringringstory.activity.MainActivity;
import com.beltato.ringringstory.activity.PosterActivity;
import com.beltato.ringringstory.model.Achievement;
import com.beltato.ringringstory.model.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

import stubs.Device;

public class AchievementTest extends AppTestCase {

    /**
     * Null while the view holds no bitmap drawable, which the wait below treats as a poster not
     * loaded yet.
     */
    static Bitmap bitmap(View image) {
        return ((ImageView) image).getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap() : null;
    }

    /** Scrolls the list to a row, checks its date and waits for its poster. */
    static Bitmap poster(RecyclerView list, int row, String date) {
        // Rows off screen have no view holder, so the list is scrolled first.
        list.scrollToPosition(row);
        Device.waitFor(() -> list.findViewHolderForAdapterPosition(row) != null
                && bitmap(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.achievement_image_image)) != null);
        View view = list.findViewHolderForAdapterPosition(row).itemView;
        assertEquals(date, ((TextView) view.findViewById(R.id.achievement_text_date)).getText().toString());
        return bitmap(view.findViewById(R.id.achievement_image_image));
    }

    /**
     * Native graphics mode makes drawing real, so getPixel sees what the poster rendered.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void achievementsTabListsPostersAndAPosterOpensToShare() throws Exception {
        signIn();
        // The profile photo is a 100 x 100 solid blue PNG, so a blue pixel on a poster comes from
        // it.
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(Profile.getInstance().photoPath())) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Date wolf = new Date(1500000000000L), lion = new Date(1600000000000L);
        // Each achievement pairs a date with a story number; the later one is stored first, and
        // row 0 is expected to show its date.
        App.getPreferences().edit().putString("App.Achievements", "[" + new Achievement(lion, "86001003").jsonRepresentation()
                + "," + new Achievement(wolf, "86001001").jsonRepresentation() + "]").apply();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.navigation_accomplishment).performClick();
        Device.idle();
        RecyclerView list = main.findViewById(R.id.poster_view_recycler);
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
        Bitmap defaultPoster = poster(list, 0, df.format(lion));
        // The default poster is 1080 pixels wide.
        assertEquals(1080, defaultPoster.getWidth());
        assertEquals(Color.BLUE, defaultPoster.getPixel(372, 230)); // the photo shows through the frame
        assertEquals(600, poster(list, 1, df.format(wolf)).getWidth()); // poster.xml's
        // One image file per achievement is expected under Achievement in the files folder.
        assertEquals(2, new File(main.getFilesDir(), "Achievement").list().length);

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.achievement_image_image).performClick();
        // The click only records the PosterActivity intent, so the activity is built from it by
        // hand.
        Intent shown = shadowOf(main).getNextStartedActivity();
        PosterActivity poster = Robolectric.buildActivity(PosterActivity.class, shown).setup().get();
        assertEquals(600, bitmap(poster.findViewById(R.id.image_poster)).getWidth());

        Application app = RuntimeEnvironment.getApplication();
        // Write permission is granted before Share is tapped; the chooser is then looked for among
        // the application's started activities.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Device.tap(poster, "Share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        Device.tap(poster, "Done");
        assertTrue(poster.isFinishing());
    }
}
