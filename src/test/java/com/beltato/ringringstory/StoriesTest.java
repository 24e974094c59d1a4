/*
 * Tests the story screens. The stories tab lists owned stories and shows a new badge only once.
 * The store lists unowned stories, filters them by search and opens a promo. The promo plays its
 * video before offering Buy. Redeeming a code makes its stories owned, and repeated or unknown
 * codes are reported. Owned stories are kept in the App.Library preference, which must survive a
 * failed load from the server.
 */
package com.beltato.ringringstory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.beltato.ringringstory.activity.*;
import com.beltato.ringringstory.model.StoryList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Set;

import stubs.Device;

public class StoriesTest extends AppTestCase {

    static String started(Activity a) {
        // This consumes the next started activity, so successive calls each see a new start; the
        // result is the short name, such as ".activity.StoreActivity".
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void storiesTabListsOwnedWithNewBadgeOnceAndOpensStoreAndRedeem() {
        signIn();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View progress = main.findViewById(R.id.view_progress);
        // The progress view hides when loading ends, so the purchase below lands after the load.
        Device.waitFor(() -> progress.getVisibility() == View.GONE);
        // Story 86001001 is marked as bought so that the stories tab has one owned row to show.
        StoryList.getInstance().purchase("86001001", true);

        main.findViewById(R.id.navigation_contact).performClick();
        Device.idle();
        ViewGroup rows = main.findViewById(R.id.stories_view_stories);
        assertEquals(1, rows.getChildCount());
        assertEquals("Ms Happy\nCall\n", Device.screen(rows));
        // A newly owned story shows the new badge the first time the tab is opened.
        assertEquals(View.VISIBLE, rows.findViewById(R.id.image_new).getVisibility());

        main.findViewById(R.id.navigation_keypad).performClick();
        Device.idle();
        main.findViewById(R.id.navigation_contact).performClick();
        Device.idle();
        rows = main.findViewById(R.id.stories_view_stories);
        // After the user leaves the tab and returns, the same row has no badge, so the badge shows
        // only once.
        assertEquals(View.GONE, rows.findViewById(R.id.image_new).getVisibility());

        Device.tap(main, "New stories");
        assertEquals(".activity.StoreActivity", started(main));
        Device.tap(main, "Redeem");
        assertEquals(".activity.RedeemActivity", started(main));
    }

    @Test
    public void ownedLibraryStaysWhenTheOwnedListCannotBeLoaded() {
        App.getPreferences().edit().putStringSet("App.Library", Set.of("86001001")).apply();
        StoryList.getInstance().loadFromServerSynchronous("nobody", "nobody"); // no such account: the requests fail
        // The failed requests must leave the stored library as it was.
        assertEquals(Set.of("86001001"), App.getPreferences().getStringSet("App.Library", null));
    }

    @Test
    public void storeListsDiscoverableUnownedSearchesAndOpensPromo() {
        signIn();
        StoreActivity store = Robolectric.setupActivity(StoreActivity.class);
        ViewGroup rows = store.findViewById(R.id.store_view_stories);
        // Both listed stories are unowned ones, since the test account has bought nothing yet.
        assertEquals("Ms Happy\nCall\nMr Slow\nCall\n", Device.screen(rows));

        EditText search = store.findViewById(R.id.field_search);
        // The search ignores case: "sLOW" matches Mr Slow.
        search.setText("sLOW");
        assertEquals("Mr Slow\nCall\n", Device.screen(rows));
        // "WOLF" matches the row for 86001001, whose story name is "The Boy Who Cried Wolf", so
        // the search also matches story names and not only the caller shown.
        search.setText("WOLF");
        assertEquals("Ms Happy\nCall\n", Device.screen(rows));
        search.setText("joe");
        assertEquals(0, rows.getChildCount());

        // Clearing the search lists all rows again, and the first Call belongs to 86001001.
        search.setText("");
        Device.tap(store, "Call");
        Intent promo = shadowOf(store).getNextStartedActivity();
        assertEquals(".activity.PromoActivity", promo.getComponent().getShortClassName());
        assertEquals("86001001", promo.getStringExtra("story"));
    }

    @Test
    public void promoPlaysPromoVideoThenBuyOpensRedeem() {
        signIn();
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class,
                new Intent().putExtra("story", "86001002")).setup().get();
        VideoView video = promo.findViewById(R.id.promo_video);
        // The promo video is fetched before it is set, so the looper is run and the path is
        // awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Device.waitFor(() -> shadowOf(video).getVideoPath() != null);
        assertTrue(shadowOf(video).getVideoPath().endsWith("86001002/promo.mp4"));
        assertEquals(63, new java.io.File(shadowOf(video).getVideoPath()).length());

        View buy = promo.findViewById(R.id.button_buy);
        // Buy stays hidden until the video reports it is prepared; the fake player gives a 16 by 9
        // size.
        assertEquals(View.GONE, buy.getVisibility());
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer() {
            public int getVideoWidth() { return 16; }
            public int getVideoHeight() { return 9; }
        });
        assertEquals(View.VISIBLE, buy.getVisibility());
        Device.tap(promo, "Buy");
        assertEquals(".activity.RedeemActivity", started(promo));
        assertTrue(promo.isFinishing());

        // An unknown story id makes the promo close straight away.
        assertTrue(Robolectric.buildActivity(PromoActivity.class,
                new Intent().putExtra("story", "86009999")).setup().get().isFinishing());
    }

    /**
     * This types the code, taps Next and waits for the check to end, then returns the latest
     * dialog for the caller to inspect.
     */
    static AlertDialog redeem(String code) {
        RedeemActivity redeem = Robolectric.setupActivity(RedeemActivity.class);
        ((EditText) redeem.findViewById(R.id.field_code)).setText(code);
        Device.tap(redeem, "Next");
        View progress = redeem.findViewById(R.id.view_progress);
        Device.waitFor(() -> progress.getVisibility() == View.GONE);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void redeemCodeListsItsStoriesAndMakesThemOwned() {
        String user = signIn();
        RedeemActivity redeem = Robolectric.setupActivity(RedeemActivity.class);
        ((EditText) redeem.findViewById(R.id.field_code)).setText("WOLF2024");
        Device.tap(redeem, "Next");
        ViewGroup stories = redeem.findViewById(R.id.view_stories);
        // A valid code first shows the stories it contains; this code holds one.
        Device.waitFor(() -> stories.isShown());
        assertEquals(1, stories.getChildCount());

        Device.tap(redeem, "Submit");
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Success", shadowOf(done).getTitle());
        // Submitting marks the story as owned both in the story list and in the stored library.
        assertTrue(StoryList.getInstance().storyWithId("86001001").isOwned());
        assertEquals(Set.of("86001001"), App.getPreferences().getStringSet("App.Library", null));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(redeem.isFinishing());

        // Redeeming the same code again reports that all its books are taken, and an unknown code
        // gets an Error dialog.
        assertEquals("You have redeemed all books in this code.", shadowOf(redeem("WOLF2024")).getMessage());
        assertEquals("Error", shadowOf(redeem("NOSUCHCODE")).getTitle());
    }
}
