/*
 * Edits the shared Profile singleton through a form made of a name field, a photo and seven
 * spinners, and saves each change as soon as it is made. onCreateView builds each spinner's
 * options as SpinnerObject pairs of a label and an integer value. onStart then selects the option
 * that matches each stored profile value, attaches the selection listener and loads the photo.
 * When the public locked flag is set, onStart also covers the form with a multiplication quiz.
 * onItemSelected maps the spinner that fired to one profile field, and a tap on the photo is
 * handed to the host activity through FragmentListener.
 */
package com.beltato.ringringstory.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.SpinnerObject;
import com.beltato.ringringstory.model.Profile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * The fragment is the selection listener for every spinner and tells them apart by identity in
 * onItemSelected.
 */
public class ProfileFragment extends Fragment implements AdapterView.OnItemSelectedListener {
  private Spinner monthSpinner, daySpinner, timeoutSpinner, timelimitSpinner, sleepTimeSpinner, languageSpinner, locationSpinner;
  /**
   * Kept as a field because updateDaySpinner refills it whenever the month changes; the other
   * adapters are only reached through their spinners.
   */
  private ArrayAdapter<SpinnerObject> dayAdapter;
  /**
   * Host activity, set in onAttach; it stays null when the host does not implement
   * FragmentListener.
   */
  private FragmentListener mListener;
  private ImageView photoImage;
  private EditText nameText;
  private View lockView;
  private TextView lockLabel;
  private EditText lockField;

  /**
   * When true at onStart, the quiz overlay is shown; within this class only a correct quiz answer
   * sets it back to false.
   */
  public boolean locked = false;

  public static ProfileFragment newInstance() {
    ProfileFragment fragment = new ProfileFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

    // 照片
    photoImage = rootView.findViewById(R.id.profile_image_photo);
    photoImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The host does the picking and is given the current photo path; onStart reloads the image
        // from that same path.
        mListener.pickPhoto(Profile.getInstance().photoPath());
      }
    });

    // 名前
    nameText = rootView.findViewById(R.id.profile_text_name);
    nameText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Every edit stores the whole field and saves the profile; a failing save is only printed,
        // so the text can show a name that was not saved.
        try {
          Profile.getInstance().name = nameText.getText().toString();
          Profile.getInstance().save();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    //★無通信時間
    int minuteValue;
    timeoutSpinner = rootView.findViewById(R.id.profile_spinner_timeout);
    ArrayList<SpinnerObject> timeoutOptions = new ArrayList<>();
    // Six options from 60 to 360 minutes in steps of 60; the label shows hours (120 / 60 shows 2)
    // while the stored value stays in minutes.
    for (minuteValue = 1 * 60; minuteValue <= 6 * 60; minuteValue += 60) {
      timeoutOptions.add(new SpinnerObject(getString(R.string.n_hour, minuteValue / 60), minuteValue));
    }
    ArrayAdapter<SpinnerObject> timeoutAdapter = new ArrayAdapter(App.getAppContext(), R.layout.spinner_item, timeoutOptions);
    timeoutAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
    timeoutSpinner.setAdapter(timeoutAdapter);

    locationSpinner = rootView.findViewById(R.id.profile_spinner_location);
    ArrayList<SpinnerObject> locationSpinnerObjects = new ArrayList<>();
    String[] locations = getResources().getStringArray(R.array.location);
    for (int i = 0; i < locations.length; i++) {
      // The value is the array index, so a saved location is a position in R.array.location and
      // reordering that array changes what saved numbers mean.
      locationSpinnerObjects.add(new SpinnerObject(locations[i], i));
    }
    ArrayAdapter<SpinnerObject> locationAdapter = new ArrayAdapter(
      App.getAppContext(),
      R.layout.spinner_item,
      locationSpinnerObjects);
    locationAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
    locationSpinner.setAdapter(locationAdapter);

    //★言語
    languageSpinner = rootView.findViewById(R.id.profile_spinner_language);
    ArrayList<SpinnerObject> languageSpinnerObjects = new ArrayList<>();
    String[] languages = getResources().getStringArray(R.array.language);
    for (int i = 0; i < languages.length; i++) {
      // As with location, the saved language is an index into R.array.language.
      languageSpinnerObjects.add(new SpinnerObject(languages[i], i));
    }
    ArrayAdapter<SpinnerObject> languageAdapter = new ArrayAdapter(
      App.getAppContext(),
      R.layout.spinner_item,
      languageSpinnerObjects);
    languageAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
    languageSpinner.setAdapter(languageAdapter);

    //★利用時間
    ArrayList<SpinnerObject> timelimitOptions = new ArrayList<>();
    // Value 0, labelled with R.string.none, comes first, followed by 10 to 50 minutes in steps of
    // 10, for six options in all.
    timelimitOptions.add(new SpinnerObject(getString(R.string.none), 0));
    for (minuteValue = 10; minuteValue <= 50; minuteValue += 10) {
      timelimitOptions.add(new SpinnerObject(getString(R.string.n_minutes, minuteValue), minuteValue));
    }
    timelimitSpinner = rootView.findViewById(R.id.profile_spinner_timelimit);
    ArrayAdapter<SpinnerObject> timelimitAdapter = new ArrayAdapter(App.getAppContext(), R.layout.spinner_item, timelimitOptions);
    timelimitAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
    timelimitSpinner.setAdapter(timelimitAdapter);

    //★おやすみ時間
    ArrayList<SpinnerObject> sleepTimeOptions = new ArrayList<>();
    // Minutes after midnight from 1200 (20:00) to 1350 (22:30) in 30-minute steps; the label takes
    // 12 off the hour, so 1290 gives 21 - 12 = 9 and shows 09:30 PM.
    for (minuteValue = 20 * 60; minuteValue <= 22 * 60 + 30; minuteValue += 30) {
      sleepTimeOptions.add(new SpinnerObject(String.format(Locale.US, "%02d:%02d PM", (minuteValue / 60) - 12, minuteValue % 60), minuteValue));
    }
    sleepTimeSpinner = rootView.findViewById(R.id.profile_spinner_sleep);
    ArrayAdapter<SpinnerObject> sleepTimeAdapter = new ArrayAdapter(App.getAppContext(), R.layout.spinner_item, sleepTimeOptions);
    sleepTimeAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
    sleepTimeSpinner.setAdapter(sleepTimeAdapter);

    //★誕生日（月）
    Calendar calendar = Calendar.getInstance();

    ArrayList<SpinnerObject> monthSpinnerObjects = new ArrayList<>();
    // Values follow Calendar.MONTH, 0 to 11, while labels add one, so value 0 shows 01 and
    // profile.birthMonth holds the zero-based month.
    for (int i = calendar.getMinimum(Calendar.MONTH); i <= calendar.getMaximum(Calendar.MONTH); i++) {
      monthSpinnerObjects.add(new SpinnerObject(String.format(Locale.US, "%02d", i + 1), i));
    }

    monthSpinner = rootView.findViewById(R.id.profile_spinner_bdaymonth);
    ArrayAdapter<SpinnerObject> monthAdapter = new ArrayAdapter(App.getAppContext(), R.layout.spinner_item, monthSpinnerObjects);
    monthAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
    monthSpinner.setAdapter(monthAdapter);

    //★誕生日（日）
    daySpinner = rootView.findViewById(R.id.profile_spinner_bdayday);
    // Created empty; updateDaySpinner fills it from the month spinner's current position, which is
    // the first month right after setAdapter.
    dayAdapter = new ArrayAdapter(App.getAppContext(), R.layout.spinner_item);
    dayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);
    daySpinner.setAdapter(dayAdapter);

    // 月が変わったら日のフォーマットも変更
    updateDaySpinner();

    lockView = rootView.findViewById(R.id.profile_view_quiz);
    lockLabel = rootView.findViewById(R.id.profile_text_quiz);
    lockField = rootView.findViewById(R.id.profile_field_quiz);
    lockField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        // The tag stays null until onStart sets a quiz answer, so any typing before a quiz is
        // ignored.
        if (lockField.getTag() == null) {
          return;
        }
        // The answer is kept as an Integer tag and compared as text: 3 x 7 stores 21, and only the
        // exact string 21 matches, not 021 or 21 followed by a space.
        if (s.toString().equals(lockField.getTag().toString())) {
          // On a match, the keyboard is closed and focus is dropped before the overlay is hidden,
          // and clearing locked stops the next onStart from showing the quiz again.
          InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          im.hideSoftInputFromWindow(lockField.getWindowToken(), 0);
          lockField.clearFocus();
          lockView.setVisibility(View.GONE);
          locked = false;
        }
      }
    });

    return rootView;
  }

  /**
   * Rebuilds the day list for the month at monthSpinner's current position, for example position 3
   * (April) gives 01 to 30, with 1-based day values.
   */
  private void updateDaySpinner() {
    Calendar calendar = Calendar.getInstance();

    // Clearing removes today's date fields so that only the year and month set below decide the
    // day range.
    calendar.clear();
    calendar.set(Calendar.YEAR, 2000); // a leap year: February offers the 29th
    calendar.set(Calendar.MONTH, monthSpinner.getSelectedItemPosition());

    ArrayList<SpinnerObject> dayDataSource = new ArrayList<>();
    for (int i = calendar.getMinimum(Calendar.DAY_OF_MONTH); i <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
      dayDataSource.add(new SpinnerObject(String.format(Locale.US, "%02d", i), i));
    }

    // The same adapter object is refilled, so daySpinner needs no new setAdapter.
    dayAdapter.clear();
    dayAdapter.addAll(dayDataSource);
    dayAdapter.notifyDataSetChanged();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Restores the form from the profile each time the fragment starts; setText on the name field
    // also runs its watcher, which saves the profile again.
    Profile profile = Profile.getInstance();
    nameText.setText(profile.name);

    {
      ArrayAdapter adapter = (ArrayAdapter) timeoutSpinner.getAdapter();
      // getPosition compares items with equals against a probe that carries only the stored value
      // and a null label; if nothing matches it returns -1.
      int position = adapter.getPosition(new SpinnerObject(null, profile.timeOutMinute));
      timeoutSpinner.setSelection(position);
    }

    {
      ArrayAdapter adapter = (ArrayAdapter) timelimitSpinner.getAdapter();
      int position = adapter.getPosition(new SpinnerObject(null, profile.timeLimitMinute));
      timelimitSpinner.setSelection(position);
    }

    {
      ArrayAdapter adapter = (ArrayAdapter) sleepTimeSpinner.getAdapter();
      int position = adapter.getPosition(new SpinnerObject(null, profile.sleepTimeMinute));
      sleepTimeSpinner.setSelection(position);
    }

    {
      ArrayAdapter adapter = (ArrayAdapter) monthSpinner.getAdapter();
      int position = adapter.getPosition(new SpinnerObject(null, profile.birthMonth));
      monthSpinner.setSelection(position);
    }

    {
      ArrayAdapter adapter = (ArrayAdapter) daySpinner.getAdapter();
      // The day is looked up in the list updateDaySpinner last built, which follows the month
      // position at that time, not the month selected just above.
      int position = adapter.getPosition(new SpinnerObject(null, profile.birthDay));
      daySpinner.setSelection(position);
    }

    {
      ArrayAdapter adapter = (ArrayAdapter) languageSpinner.getAdapter();
      int position = adapter.getPosition(new SpinnerObject(null, profile.language));
      languageSpinner.setSelection(position);
    }

    {
      ArrayAdapter adapter = (ArrayAdapter) locationSpinner.getAdapter();
      int position = adapter.getPosition(new SpinnerObject(null, profile.location));
      locationSpinner.setSelection(position);
    }

    {
      // Listeners are attached only after all saved values are selected; from then on each
      // selection is written into the profile and saved.
      monthSpinner.setOnItemSelectedListener(this);
      daySpinner.setOnItemSelectedListener(this);
      sleepTimeSpinner.setOnItemSelectedListener(this);
      timelimitSpinner.setOnItemSelectedListener(this);
      timeoutSpinner.setOnItemSelectedListener(this);
      languageSpinner.setOnItemSelectedListener(this);
      locationSpinner.setOnItemSelectedListener(this);
    }

    // decodeFile returns null when the path holds no decodable image, and the image view is then
    // left as it is.
    Bitmap photo = BitmapFactory.decodeFile(profile.photoPath());

    if (photoImage != null && photo != null) {
      photoImage.setImageBitmap(photo);
    }

    if (locked) {
      lockView.setVisibility(View.VISIBLE);

      // Each factor is 2 to 9 (nextInt(8) gives 0 to 7), so the answer runs from 4 to 81.
      int first = 2 + (new Random()).nextInt(8);
      int second = 2 + (new Random()).nextInt(8);

      lockLabel.setText(getString(R.string.what_is_n_x_n, first, second));
      lockField.setTag(first * second);
      // Clearing the field after the tag is set runs the watcher with empty text, which can never
      // equal the answer, so the overlay stays.
      lockField.setText("");
    } else {
      lockView.setVisibility(View.GONE);
    }

  }

  @Override
  public void onStop() {
    super.onStop();

    // These spinners stop writing their selections into the profile while the fragment is stopped.
    monthSpinner.setOnItemSelectedListener(null);
    daySpinner.setOnItemSelectedListener(null);
    sleepTimeSpinner.setOnItemSelectedListener(null);
    timelimitSpinner.setOnItemSelectedListener(null);
    timeoutSpinner.setOnItemSelectedListener(null);
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    // A host without FragmentListener is accepted here, and mListener stays null.
    if (context instanceof FragmentListener) {
      mListener = (FragmentListener) context;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Reads the selected item from the adapter rather than using position, and ignores anything
    // that is not a SpinnerObject.
    Object obj = parent.getSelectedItem();
    if (!(obj instanceof SpinnerObject)) {
      return;
    }

    SpinnerObject item = (SpinnerObject) obj;
    Integer value = item.value;
    Profile profile = Profile.getInstance();

    // For the month, the day list is rebuilt before the new zero-based month is stored.
    if (parent == monthSpinner) {
      Log.d("ASS", "Month selected :" + position);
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
      profile.language = value;
    } else if (parent == locationSpinner) {
      profile.location = value;
    }

    // The profile is saved after every selection, even one from a spinner that matches no branch.
    profile.save();
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  /**
   * Called when the photo is tapped, with the profile's current photo path.
   */
  public interface FragmentListener {
    void pickPhoto(String photoPath);
  }
}
