/*
 * Hosts four bottom-navigation tabs (keypad, stories, profile, achievements) and passes their
 * listener callbacks on to other activities. onCreate builds one instance of each fragment, and
 * selecting a navigation item swaps the chosen one into the single container through openFragment.
 * Startup state lives in shared preferences: onCreate sets the tutorial step from whether a
 * username is stored, and onStart reads that step and any pending new achievement to decide
 * whether to open setup, the store or the achievements tab. A call from the keypad passes a
 * promotion check, then the camera permission, then reaches CallActivity, with numberCalled
 * carrying the number across the permission request.
 */
package com.beltato.ringringstory.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.beltato.ringringstory.App;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.fragment.AchievementFragment;
import com.beltato.ringringstory.fragment.KeypadFragment;
import com.beltato.ringringstory.fragment.ProfileFragment;
import com.beltato.ringringstory.fragment.StoriesFragment;
import com.beltato.ringringstory.model.Achievement;
import com.beltato.ringringstory.model.Story;
import com.beltato.ringringstory.model.StoryList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements KeypadFragment.FragmentListener, StoriesFragment.FragmentListener, ProfileFragment.FragmentListener, AchievementFragment.FragmentListener {

    StoriesFragment storiesFragment;
    KeypadFragment keypadFragment;
    ProfileFragment profileFragment;
    AchievementFragment achievementFragment;

    BottomNavigationView navigationView;

    /**
     * Set by call before any permission request, so permissionGranted can still pass the number to
     * CallActivity when it runs later from onRequestPermissionsResult.
     */
    String numberCalled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // the fragments are made afresh below: none is restored

        setContentView(R.layout.activity_main);

        storiesFragment = StoriesFragment.newInstance();
        keypadFragment = KeypadFragment.newInstance();
        profileFragment = ProfileFragment.newInstance();
        achievementFragment = AchievementFragment.newInstance();

        navigationView = findViewById(R.id.navigationView);
        // Every selection sets profileFragment.locked to true, whichever tab is chosen, before
        // swapping the container; returning true lets the item show as selected.
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                profileFragment.locked = true;
                switch (item.getItemId()) {
                    case R.id.navigation_keypad: {
                        openFragment(keypadFragment);
                        break;
                    }
                    case R.id.navigation_contact: {
                        openFragment(storiesFragment);
                        break;
                    }
                    case R.id.navigation_profile: {
                        openFragment(profileFragment);
                        break;
                    }
                    case R.id.navigation_accomplishment: {
                        openFragment(achievementFragment);
                        break;
                    }
                }
                return true;
            }
        });
        // Selecting the item from code fires the listener above, so the keypad is the first
        // fragment added to the container.
        navigationView.setSelectedItemId(R.id.navigation_keypad);

        String username = App.getPreferences().getString(App.KEY_USERNAME, null);
        if (username == null) {
            // We need to setup the app for the first use.
            App.getPreferences().edit().putInt(App.KEY_TUTORIAL, App.TUTORIAL_SETUP).apply();
        } else {
            View progressView = findViewById(R.id.view_progress);
            // If there is a username, we load the stories from the server.
            // And set the tutorial to the end, so it is not shown again.
            App.getPreferences().edit().putInt(App.KEY_TUTORIAL, App.TUTORIAL_DONE).apply();
            StoryList.getInstance().loadFromServer(username, username, progressView);
        }

        // Print out unique ID for debugging purposes.
        Log.d("ASS", "Unique ID = " + App.uniqueID());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A pending achievement takes priority: it is put at the front of the stored list, the
        // achievements tab is selected and the key is removed. The early return skips the tutorial
        // check, so a pending tutorial step is acted on only at a later onStart.
        String achievement = App.getPreferences().getString(App.KEY_NEW_ACHIEVEMENT, null);
        if (achievement!=null) {
            addAchievement(achievement);
            showPoster(null);
            App.getPreferences().edit().remove(App.KEY_NEW_ACHIEVEMENT).apply();
            return;
        }

        // Check the tutorial step.
        int tutorial = App.getPreferences().getInt(App.KEY_TUTORIAL, App.TUTORIAL_SETUP);
        // With no stored step the default is TUTORIAL_SETUP, so a fresh install opens
        // SetupActivity. The store step is moved to DONE before the store opens, so coming back
        // here does not open the store again.
        switch (tutorial) {
            case App.TUTORIAL_SETUP: {
                Intent intent = new Intent(MainActivity.this, SetupActivity.class);
                startActivity(intent);
                break;
            }
            case App.TUTORIAL_STORE: {
                App.getPreferences().edit().putInt(App.KEY_TUTORIAL, App.TUTORIAL_DONE).apply();
                navigationView.setSelectedItemId(R.id.navigation_contact);
                openStore();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Builds a new array with the new achievement first and the old entries after it in their
     * order, so the newest is at index 0: stored [A,B] plus C is saved as [C,A,B]. Duplicates are
     * not checked. If the stored list or the new JSON fails to parse, the exception is printed and
     * nothing is saved.
     */
    void addAchievement(String jsonAchievement) {
        // Get current list of achievements and add the new one, and save.
        String achievements = App.getPreferences().getString(App.KEY_ACHIEVEMENTS, "[]");
        try {
            JSONArray array = new JSONArray(achievements);
            JSONArray newArray = new JSONArray();
            newArray.put(new JSONObject(jsonAchievement));
            for (int i = 0; i < array.length(); i++) {
                newArray.put(array.get(i));
            }
            App.getPreferences().edit().putString(App.KEY_ACHIEVEMENTS, newArray.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showAchievement(Achievement achievement) {
        Intent intent = new Intent(MainActivity.this, PosterActivity.class);
        // The achievement travels as its JSON string, and PosterActivity parses the "achievement"
        // extra back into an Achievement.
        intent.putExtra("achievement", achievement.jsonRepresentation());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        storiesFragment = null;
        keypadFragment = null;
        navigationView = null;
        achievementFragment = null;
    }

    @Override
    public void call(String number) {
        // When a story is called.
        // Check if user has subscribed to it, if not, show promotion page.
        Story story = StoryList.getInstance().storyWithId(number);
        // Only a known story the user doesn't own is diverted to PromoActivity with its id; a
        // number that matches no story (null) goes on to a normal call.
        if (story!= null && !story.isOwned()) {
            Intent intent = new Intent(MainActivity.this, PromoActivity.class);
            intent.putExtra("story", story.getId());
            startActivity(intent);
            return;
        }

        numberCalled = number;
        // Start a call. But first, need to get camera permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Log.d("ASS", "check camera");
                // Request the permission to access the camera.
                requestPermissions(new String[]{Manifest.permission.CAMERA,},
                        1000);
            } else {
                Log.d("ASS", "start camera 1");
                // Permission is already granted.
                permissionGranted();
            }
        } else {
            Log.d("ASS", "start camera 2");
            // Permission is already granted.
            permissionGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1000 is the request code used in call. A denial or an empty result, as when the dialog
        // is dismissed, does nothing, so the call is simply not started.
        if (requestCode == 1000) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. Start the call.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        permissionGranted();
                    }
                });
            }
        }
    }

    /**
     * Takes the number from numberCalled rather than from a parameter, so call must have run first
     * to set it; CallActivity opens in calling mode.
     */
    void permissionGranted() {
        Intent intent = new Intent(MainActivity.this, CallActivity.class);
        intent.putExtra("number", numberCalled);
        intent.putExtra("calling", true);
        startActivityForResult(intent, 1000);
    }

    void openFragment(Fragment fragment) {
        // Returns early when the target is already on screen, so selecting the current tab again
        // leaves it untouched.
        if (fragment.isVisible()) return;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Each attached fragment is detached in the same transaction, which keeps its instance in
        // the manager but removes its view, so only the target ends up shown.
        if (keypadFragment.isAdded() && !keypadFragment.isDetached()) fragmentTransaction.detach(keypadFragment);
        if (storiesFragment.isAdded() && !storiesFragment.isDetached()) fragmentTransaction.detach(storiesFragment);
        if (profileFragment.isAdded() && !profileFragment.isDetached()) fragmentTransaction.detach(profileFragment);
        if (achievementFragment.isAdded() && !achievementFragment.isDetached()) fragmentTransaction.detach(achievementFragment);

        // A fragment that was added before and then detached is reattached. Only a fragment never
        // added gets add, because adding one that is already added throws IllegalStateException.
        if (fragment.isDetached()) { //already added so reattach it
            Log.d("ASS", "ATTACH");
            fragmentTransaction.attach(fragment);
        } else { // fragment needs to be added to frame container
            Log.d("ASS", "ADD");
            fragmentTransaction.add(R.id.fragmentContainer, fragment);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void openStory(String phoneNumber) {
        // Puts the story's phone number into the keypad as a hint; selecting the keypad item then
        // swaps that fragment in through the navigation listener.
        keypadFragment.setNumberHint(phoneNumber);
        navigationView.setSelectedItemId(R.id.navigation_keypad);
    }

    @Override
    public void openStore() {
        Intent intent = new Intent(MainActivity.this, StoreActivity.class);
        startActivity(intent);
    }

    @Override
    public void openRedeem() {
        Intent intent = new Intent(MainActivity.this, RedeemActivity.class);
        startActivity(intent);
    }

    @Override
    public void pickPhoto(String filePath) {
        Intent intent = new Intent(MainActivity.this, PhotoActivity.class);
        intent.putExtra("file", filePath);
        startActivity(intent);
    }

    /**
     * Selecting the achievements item shows that tab through the navigation listener; onStart
     * calls this with a null view.
     */
    public void showPoster(View view) {
        navigationView.setSelectedItemId(R.id.navigation_accomplishment);
    }

}
