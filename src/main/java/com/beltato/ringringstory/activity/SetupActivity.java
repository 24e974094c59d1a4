/*
 * Walks the user through first-run setup, showing one child of a step container at a time with a
 * "step n of m" label; next() advances and, on the last step, registers the device. The name field
 * and each spinner write straight into the Profile singleton and save it on every change. onStart
 * copies the profile back into the spinners before attaching the selection listener. A profile
 * photo is taken from the camera or the gallery, scaled down and written as JPEG to the profile's
 * photo path. Registration runs in RegisterTask off the UI thread, then records the tutorial stage
 * and finishes.
 */
package com.beltato.ringringstory.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.NetworkUtils;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.ServerReference;
import com.beltato.ringringstory.SpinnerObject;
import com.beltato.ringringstory.model.Profile;
import com.beltato.ringringstory.model.StoryList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

public class SetupActivity extends Activity implements
        AdapterView.OnItemSelectedListener {
	/**
	 * Children of view_steps in layout order, so a list index is a step number.
	 */
	ArrayList<View> stepViews;
	/**
	 * Index into stepViews of the step now visible, set only through setStep.
	 */
	int step;
	private ImageView photoImage;
	private Spinner monthSpinner;
	private Spinner daySpinner;
	/**
	 * Kept as a field because updateDaySpinner refills it whenever the month changes.
	 */
	private ArrayAdapter<SpinnerObject> dayAdapter;
	private Spinner timeoutSpinner;
	private Spinner timelimitSpinner;
	private Spinner sleepTimeSpinner;
	private EditText nameText;
	private Spinner languageSpinner;
	private Spinner locationSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setup);
		stepViews = new ArrayList<>();
		ViewGroup viewSteps = findViewById(R.id.view_steps);
		for (int i = 0; i < viewSteps.getChildCount(); i++) {
			View child = viewSteps.getChildAt(i);
			stepViews.add(child);
		}
		photoImage = findViewById(R.id.image_photo);

		nameText = findViewById(R.id.profile_text_name);
		nameText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Runs on every keystroke, so the profile is saved once per character typed; a
					// failing save is only printed.
					Profile.getInstance().name = nameText.getText().toString();
					Profile.getInstance().save();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		timeoutSpinner = findViewById(R.id.profile_spinner_timeout);
		ArrayList<SpinnerObject> timeoptions = new ArrayList<>();

		// Six entries from 60 to 360 minutes: the label shows hours (120 gives 2) while the stored
		// value stays in minutes.
		for (int mins = 60; mins <= 360; mins += 60) {
			timeoptions.add(new SpinnerObject(getString(R.string.n_hour,  mins / 60), mins));
		}

		ArrayAdapter adapterTimeout = new ArrayAdapter(App.getAppContext(), R.layout.spinner_item, timeoptions);
		adapterTimeout.setDropDownViewResource(R.layout.spinner_dropdown);
		timeoutSpinner.setAdapter(adapterTimeout);

		locationSpinner = findViewById(R.id.profile_spinner_location);
		ArrayList<SpinnerObject> locationOptions = new ArrayList<SpinnerObject>();
		String[] titles = getResources().getStringArray(R.array.location);
		// The stored value is the index in the string array, so the saved location means a
		// position in R.array.location.
		for (int i=0; i<titles.length; i++) {
			locationOptions.add(new SpinnerObject(titles[i], i));
		}
		ArrayAdapter adapterLocation = new ArrayAdapter(App.getAppContext(), R.layout.spinner_item, locationOptions);
		adapterLocation.setDropDownViewResource(R.layout.spinner_dropdown);
		locationSpinner.setAdapter(adapterLocation);


		languageSpinner = findViewById(R.id.profile_spinner_language);
		ArrayList<SpinnerObject> languageOptions = new ArrayList<SpinnerObject>();
		titles = getResources().getStringArray(R.array.language);
		for (int i=0; i<titles.length; i++) {
			languageOptions.add(new SpinnerObject(titles[i], i));
		}
		ArrayAdapter adapterLanguage = new ArrayAdapter(App.getAppContext(), R.layout.spinner_item, languageOptions);
		adapterLanguage.setDropDownViewResource(R.layout.spinner_dropdown);
		languageSpinner.setAdapter(adapterLanguage);

		ArrayList<SpinnerObject> timelimitoptions = new ArrayList<>();
		// Value 0 stands for no limit, followed by 10 to 50 minutes in steps of 10: six entries.
		timelimitoptions.add(new SpinnerObject(getString(R.string.none), 0));
		for (int mins = 10; mins <= 50; mins += 10) {
			timelimitoptions.add(new SpinnerObject(getString(R.string.n_minutes, mins), mins));
		}
		timelimitSpinner = findViewById(R.id.profile_spinner_timelimit);

		ArrayAdapter adapterTimelimit = new ArrayAdapter(App.getAppContext(), R.layout.spinner_item, timelimitoptions);
		adapterTimelimit.setDropDownViewResource(R.layout.spinner_dropdown);
		timelimitSpinner.setAdapter(adapterTimelimit);

		ArrayList<SpinnerObject> sleeptimeOptions = new ArrayList<>();

		// Values are minutes since midnight, 1200 to 1350 in 30-minute steps (20:00 to 22:30). The
		// label subtracts 12 from the hour: 1290 gives hour 21, minute 30, "09:30 PM". This holds
		// only while every option is after noon.
		for (int sleep = 20 * 60; sleep <= 22 * 60 + 30; sleep += 30) {
			int hour = sleep / 60;
			int minute = sleep % 60;
			String formattedTime = String.format(Locale.US, "%02d:%02d PM", (hour - 12), minute);
			sleeptimeOptions.add(new SpinnerObject(formattedTime, sleep));

		}


		sleepTimeSpinner = findViewById(R.id.profile_spinner_sleep);

		ArrayAdapter adapterSleepTime = new ArrayAdapter(App.getAppContext(), R.layout.spinner_item, sleeptimeOptions);
		adapterSleepTime.setDropDownViewResource(R.layout.spinner_dropdown);
		sleepTimeSpinner.setAdapter(adapterSleepTime);

		Calendar calendar = Calendar.getInstance();
		ArrayList<SpinnerObject> monthOptions = new ArrayList<>();

		// m is incremented inside the format call, so the label is 1-based and the value m - 1 is
		// Calendar's 0-based month; with a Gregorian minimum of 0 and maximum of 11, this gives
		// "01" to "12" with values 0 to 11.
		for (int m = calendar.getMinimum(Calendar.MONTH); m <= calendar.getMaximum(Calendar.MONTH);) {
			String formattedTime = String.format(Locale.US, "%02d", ++m);
			monthOptions.add(new SpinnerObject(formattedTime, m - 1));

		}


		monthSpinner = findViewById(R.id.profile_spinner_bdaymonth);

		ArrayAdapter adapterMonth = new ArrayAdapter(App.getAppContext(), R.layout.spinner_item, monthOptions);
		adapterMonth.setDropDownViewResource(R.layout.spinner_dropdown);
		monthSpinner.setAdapter(adapterMonth);

		daySpinner = findViewById(R.id.profile_spinner_bdayday);
		dayAdapter = new ArrayAdapter(App.getAppContext(),
				R.layout.spinner_item);
		dayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
		daySpinner.setAdapter(dayAdapter);

		// Needs the month adapter set first, since it reads monthSpinner's selected position
		// (January at this point).
		updateDaySpinner();

		setStep(0);
	}


	/**
	 * Hides every step view, then shows index n; n must lie in 0..size-1 or get throws. The label
	 * is passed n+1 and the step count, so step 0 of three reads as 1 of 3.
	 */
	void setStep(int n) {
		step = n;
		for (View v: stepViews) {
			v.setVisibility(View.GONE);
		}
		stepViews.get(n).setVisibility(View.VISIBLE);
		TextView stepText = findViewById(R.id.text_setup);
		stepText.setText(getString(R.string.step_n_of_n, n+1, stepViews.size()));
	}

	@Override
	protected void onStart() {
		super.onStart();

		Profile p = Profile.getInstance();
		nameText.setText(p.name);
		ArrayAdapter adapterTimeout = (ArrayAdapter) timeoutSpinner.getAdapter();
		// Each spinner is restored by asking the adapter for a SpinnerObject with a null name and
		// the stored value. It finds a match only if SpinnerObject equality compares the value;
		// when there is no match, getPosition returns -1.
		int timeoutPosition = adapterTimeout.getPosition(new SpinnerObject(null, p.timeOutMinute));
		timeoutSpinner.setSelection(timeoutPosition);

		ArrayAdapter adapterTimelimit = (ArrayAdapter) timelimitSpinner.getAdapter();
		int timelimitPosition = adapterTimelimit.getPosition(new SpinnerObject(null, p.timeLimitMinute));
		timelimitSpinner.setSelection(timelimitPosition);

		ArrayAdapter adapterSleeptime = (ArrayAdapter) sleepTimeSpinner.getAdapter();
		int sleepTimePosition = adapterSleeptime.getPosition(new SpinnerObject(null, p.sleepTimeMinute));
		sleepTimeSpinner.setSelection(sleepTimePosition);

		ArrayAdapter adapterMonth = (ArrayAdapter) monthSpinner.getAdapter();
		int positionMonth = adapterMonth.getPosition(new SpinnerObject(null, p.birthMonth));
		monthSpinner.setSelection(positionMonth);

		// The day list at this point is whatever updateDaySpinner last built for the month then
		// selected.
		ArrayAdapter adapterDay = (ArrayAdapter) daySpinner.getAdapter();
		int positionDay = adapterDay.getPosition(new SpinnerObject(null, p.birthDay));
		daySpinner.setSelection(positionDay);

		ArrayAdapter adapterLanguage = (ArrayAdapter) languageSpinner.getAdapter();
		int positionLanguage = adapterLanguage.getPosition(new SpinnerObject(null, p.language));
		languageSpinner.setSelection(positionLanguage);

		ArrayAdapter adapterLocation = (ArrayAdapter) locationSpinner.getAdapter();
		int positionLocation = adapterLocation.getPosition(new SpinnerObject(null, p.location));
		locationSpinner.setSelection(positionLocation);

		// Listeners are attached only after the stored selections are applied.
		monthSpinner.setOnItemSelectedListener(this);
		daySpinner.setOnItemSelectedListener(this);
		sleepTimeSpinner.setOnItemSelectedListener(this);
		timelimitSpinner.setOnItemSelectedListener(this);
		timeoutSpinner.setOnItemSelectedListener(this);
		languageSpinner.setOnItemSelectedListener(this);
		locationSpinner.setOnItemSelectedListener(this);

		// decodeFile yields null when the file is absent, so the image view keeps its layout image
		// until a photo exists.
		Bitmap bitmap = BitmapFactory.decodeFile(Profile.getInstance().photoPath());
		if (photoImage != null && bitmap != null) {
			photoImage.setImageBitmap(bitmap);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		monthSpinner.setOnItemSelectedListener(null);
		daySpinner.setOnItemSelectedListener(null);
		sleepTimeSpinner.setOnItemSelectedListener(null);
		timelimitSpinner.setOnItemSelectedListener(null);
		timeoutSpinner.setOnItemSelectedListener(null);
	}

	private void updateDaySpinner() {
		// Refill the day list for the selected month
		Calendar c = Calendar.getInstance();
		// Clearing the calendar resets the day to 1; otherwise, on the 31st, setting February
		// would roll over into March and give the wrong month length.
		c.clear();
		c.set(Calendar.YEAR, 2000); // a leap year: February offers the 29th
		// The month position equals Calendar's month number because the month list runs 0 to 11 in
		// order. April gives an actual maximum of 30, so the list holds "01" to "30" with values 1
		// to 30; day values are 1-based, unlike months.
		c.set(Calendar.MONTH, monthSpinner.getSelectedItemPosition());
		ArrayList<SpinnerObject> arr = new ArrayList<>();
		for (int i = c.getMinimum(Calendar.DATE); i <= c.getActualMaximum(Calendar.DATE); i++) {
			String formattedTime = String.format(Locale.US, "%02d", i);
			SpinnerObject o = new SpinnerObject(formattedTime, i);
			arr.add(o);
		}

		// The adapter is refilled in place, so daySpinner keeps the same adapter instance.
		dayAdapter.clear();
		dayAdapter.addAll(arr);
		dayAdapter.notifyDataSetChanged();
	}

	public void next(View v) {
		// On the last step this registers instead of advancing.
		if (step < stepViews.size() - 1) {
			setStep(step + 1);
		} else {
			register();
		}
	}

	/**
	 * Shows the progress overlay and runs RegisterTask with App.uniqueID() as the device id. On
	 * success it stores the tutorial stage and closes setup. On failure it only hides the overlay
	 * and logs, leaving the user on the last step, where next() can start registration again.
	 */
	void register() {
		final View progressView = findViewById(R.id.view_progress);
		progressView.setVisibility(View.VISIBLE);
		new RegisterTask()
				.addOnSuccessListener(new RegisterTask.OnSuccessListener() {
					@Override
					public void onSuccess(String username) {
						progressView.setVisibility(View.GONE);
						App.getPreferences().edit().putInt(App.KEY_TUTORIAL, App.TUTORIAL_STORE).apply();
						finish();
					}
				})
				.addOnFailureListener(new ServerReference.OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						progressView.setVisibility(View.GONE);
						Log.d("ASS", "Failure!");
					}
				})
				.execute(App.uniqueID());

	}

	@Override
	public void onBackPressed() {
		// Steps back one page; on step 0 back does nothing, so the system back key never closes
		// this activity.
		back(null);
	}

	public void back(View v) {
		if (step > 0) {
			setStep(step - 1);
		}
	}

	/**
	 * Closes setup without registering.
	 */
	public void submit(View v) {
		finish();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
	                           long id) {
		// Handles all seven spinners in one listener and tells them apart by which adapter view
		// fired. Items that are not SpinnerObject are ignored, and the profile is saved after
		// every handled selection.
		Object selectedObject = parent.getSelectedItem();
		if (!(selectedObject instanceof SpinnerObject)) return;
		SpinnerObject object = (SpinnerObject) selectedObject;
		Integer value = object.value;
		Profile profile = Profile.getInstance();

		if (parent == monthSpinner) {
			Log.d("ASS", "Month selected :" + pos);
			// The day list is rebuilt for the new month before the month is stored.
			updateDaySpinner();
			profile.birthMonth = value;
		} else if (parent == daySpinner) {
			profile.birthDay = value;
		} else if (parent == timelimitSpinner) {
			profile.timeLimitMinute = value;
		} else if (parent == timeoutSpinner) {
			profile.timeOutMinute = value;
		} else if (parent == sleepTimeSpinner) {
			profile.sleepTimeMinute = value;
		} else if (parent == languageSpinner) {
			Log.d("ASS", "Selected " + object.name + " / " + value + " at " + pos);
			profile.language = value;
		} else if (parent == locationSpinner) {
			profile.location = value;
		}
		profile.save();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}


	/**
	 * Each constant serves both as the permission request code and as the activity request code,
	 * so onRequestPermissionsResult and onActivityResult switch on the same values.
	 */
	private static final int INTENT_GALLERY = 1000;
	private static final int INTENT_CAMERA = 1001;

	public void pickFromGallery(View v) {
		// From API 23, storage access is a runtime permission; if it is missing, the pick resumes
		// in onRequestPermissionsResult after the user grants it. Below API 23 the permission
		// comes with installation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//Request the permission
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, INTENT_GALLERY);
			} else {
				pickFromGallery();
			}
		} else {
			pickFromGallery();
		}
	}

	public void pickFromCamera(View v) {
		// Same runtime-permission flow as the gallery, but for the camera.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//Request the permission
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.CAMERA}, INTENT_CAMERA);
			} else {
				pickFromCamera();
			}
		} else {
			pickFromCamera();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch(requestCode) {
			case INTENT_GALLERY:
				// Only the first result is checked because each request asks for a single
				// permission; a denial does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pickFromGallery();
						}
					});
				}
				break;
			case INTENT_CAMERA:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pickFromCamera();
						}
					});
				}
				break;
		}
	}

	/**
	 * The camera app writes the full-size picture directly to the profile photo path;
	 * onActivityResult then scales that file down in place.
	 */
	void pickFromCamera() {
		File file = new File(Profile.getInstance().photoPath());
		Log.d("ASS", "Take photo to:" + file.getPath());
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		} else {
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file));
		}
		startActivityForResult(takePictureIntent, INTENT_CAMERA);
	}

	/**
	 * Asks a picker app for one image from external media; the chosen content URI comes back in
	 * onActivityResult.
	 */
	void pickFromGallery() {
		// Create the Intent for Image Gallery.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, INTENT_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed picks leave the existing photo untouched.
		if (resultCode != RESULT_OK) {
			return;
		}
		Bitmap bitmap = null;
		// Defaults to the profile photo path, which is where the camera wrote its picture; the
		// gallery case replaces it.
		String path = Profile.getInstance().photoPath();
		switch (requestCode) {
			case INTENT_GALLERY: {
				if (data == null) return;
				Uri selectedImage = data.getData();
				if (selectedImage == null) return;

				// Resolves the picked content URI to a file path through the DATA column. The path
				// becomes null when the cursor is empty or the column is absent; decoding then
				// yields no bitmap, and nothing is saved.
				String[] filePathColumn = {MediaStore.Images.Media.DATA};

				Cursor cursor = getContentResolver().query(
						selectedImage, filePathColumn, null, null, null);
				if (cursor == null) return;

				boolean found = cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				path = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
				cursor.close();

				// falls through: the picked picture is scaled down as the camera's is
			}
			case INTENT_CAMERA:
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode reads the width and height without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				final int height = options.outHeight;
				final int width = options.outWidth;

				final int MAX_SIZE = 1024;
				options.inSampleSize = 1;
				// Doubles the sample size until both sides fit in 1024. For a 4000x3000 image, 1
				// gives 4000, 2 gives 2000, and 4 gives 1000x750, which fits, so the image is
				// decoded at a quarter of each side.
				while (width / options.inSampleSize > MAX_SIZE || height / options.inSampleSize > MAX_SIZE) {
					options.inSampleSize *= 2;
				}

				options.inJustDecodeBounds = false;


				bitmap = BitmapFactory.decodeFile(path, options);

				break;
		}

		if (bitmap != null) {
			try {
				File f = new File(Profile.getInstance().photoPath());

				// In the camera case this deletes the very file just decoded, which is harmless
				// since the bitmap is already in memory. A failed delete, for example when no file
				// existed, is only logged.
				if (!f.delete())
					Log.d("ASS", " delete failed");


				// try-with-resources closes, and so flushes, the buffered stream before the image
				// view is updated.
				try (OutputStream outStream = new BufferedOutputStream(new FileOutputStream(f))) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
				}
				photoImage.setImageBitmap(bitmap);


			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs registration off the UI thread. Any exception is kept in a field so that onPostExecute,
	 * on the UI thread, can route to the failure or the success listener. Each listener slot holds
	 * one listener, and adding another replaces it.
	 */
	public static class RegisterTask extends AsyncTask<String, Void, String> {

		Exception exception;

		@Override
		protected String doInBackground(String... args) {
			try {
				String device_id = args[0];

				Hashtable<String, String> params = new Hashtable<>();
				params.put("device_id", device_id);

				Hashtable<String, String> headers = new Hashtable<>();
				// Posts only the device id, with no headers; the reply must be JSON with a
				// "username" string or getString throws into the catch below.
				String response = NetworkUtils.post(
						"https://storyapp.example/api/v1/accounts/register",
						params, headers);

				JSONObject jsonObject = new JSONObject(response);
				String username = jsonObject.getString("username");
				// Save the username!
				App.getPreferences().edit().putString(App.KEY_USERNAME, username).apply();

				// Loads the story list synchronously, passing the username for both arguments, so
				// the stories are present by the time onSuccess runs.
				StoryList.getInstance().loadFromServerSynchronous(username, username);
				return username;
			} catch (Exception e) {
				exception = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			// A null result with no exception also counts as failure, in which case the failure
			// listener receives a null exception.
			if (exception != null || response == null) {
				if (failureListener != null) failureListener.onFailure(exception);
			} else {
				if (successListener != null) successListener.onSuccess(response);
			}
		}

		OnSuccessListener successListener;
		RegisterTask addOnSuccessListener(OnSuccessListener successListener) {
			this.successListener = successListener;
			return this;
		}

		ServerReference.OnFailureListener failureListener;
		RegisterTask addOnFailureListener(ServerReference.OnFailureListener failureListener) {
			this.failureListener = failureListener;
			return this;
		}

		public static interface OnSuccessListener {
			public void onSuccess(String response);
		}
	}

}
