/*
 * A dial pad that builds a number from key taps, plays a SoundPool sample per key and shows the
 * number formatted into groups. If a hint number is set, only keys that keep the input a prefix of
 * the hint are accepted, and the rest of the hint is drawn in grey. The call key checks three
 * exact codes: one clears preferences and resets Profile and PlaycountManager, one turns dev mode
 * on and one turns it off. Any other input goes to the host's call. Sounds live from onCreate to
 * onDestroy, while view references live from onCreateView to onDestroyView.
 */
package com.beltato.ringringstory.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.PlaycountManager;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.model.Profile;

import java.util.HashMap;

public class KeypadFragment extends Fragment {

    /**
     * Receives the raw, unformatted input whenever it does not match a special code.
     */
    public interface FragmentListener {
        void call(String number);
    }

    private FragmentListener mListener;

    private TextView numberDisplayText;
    private Button deleteButton;
    /**
     * Actually the 5 key; its selected state mirrors the dev-mode preference.
     */
    private Button devButton;

    /**
     * Raw typed characters without spacing; it starts empty and grows only through numpadTapped.
     */
    private String numberInput;
    /**
     * Optional target number; null means input is unrestricted.
     */
    private String numberHint;

    private SoundPool soundPool;
    /**
     * Maps the key tags "0" to "9", "*" and "#", plus the names devOn, devOff and reset, to
     * SoundPool sample ids.
     */
    private HashMap<String, Integer> audioIds;

    public KeypadFragment() {
        // Required empty public constructor
    }

    public static KeypadFragment newInstance() {
        KeypadFragment fragment = new KeypadFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading here rather than in onCreateView keeps the samples across view recreation;
        // onDestroy releases them.
        loadSounds();

        numberHint = null;
        numberInput = "";
    }

    @Override
    public void onDestroy() {
        Log.d("ASS", "On destroy");

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ASS", "On create view");

        View view = inflater.inflate(R.layout.fragment_keypad, container, false);

        numberDisplayText = view.findViewById(R.id.text_number);

        // One listener serves all twelve keys, and numpadTapped reads the character from the
        // tapped key's tag.
        View.OnClickListener keypadListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numpadTapped(view);
            }
        };

        view.findViewById(R.id.button_1).setOnClickListener(keypadListener);
        view.findViewById(R.id.button_2).setOnClickListener(keypadListener);
        view.findViewById(R.id.button_3).setOnClickListener(keypadListener);
        view.findViewById(R.id.button_4).setOnClickListener(keypadListener);
        view.findViewById(R.id.button_5).setOnClickListener(keypadListener);
        view.findViewById(R.id.button_6).setOnClickListener(keypadListener);
        view.findViewById(R.id.button_7).setOnClickListener(keypadListener);
        view.findViewById(R.id.button_8).setOnClickListener(keypadListener);
        view.findViewById(R.id.button_9).setOnClickListener(keypadListener);
        view.findViewById(R.id.button_0).setOnClickListener(keypadListener);
        view.findViewById(R.id.button_star).setOnClickListener(keypadListener);
        view.findViewById(R.id.button_hash).setOnClickListener(keypadListener);

        // Must be assigned before updateKeypad runs, since that method uses devButton.
        devButton = view.findViewById(R.id.button_5);
        updateKeypad();

        view.findViewById(R.id.button_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call();
            }
        });

        deleteButton = view.findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDigit();
            }
        });

        // Redraws the retained input and hint when the view is recreated.
        updateNumberDisplay();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("ASS", "On destroy view");

        // Dropping these references lets the destroyed views be freed while the fragment lives on.
        numberDisplayText = null;
        deleteButton = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void loadSounds() {
        // Releases any earlier pool so that a repeated call does not leave it loaded.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        Log.d("ASS", "Load sounds");
        audioIds = new HashMap<>();

        // Set up sounds
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Up to five samples can overlap, so rapid taps don't cut each other off.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(audioAttributes)
                .build();
        for (int i = 0; i <= 9; i++) {
            // Digit samples are looked up by the resource names numpad_0 to numpad_9.
            int id = getResources()
                    .getIdentifier("numpad_" + i, "raw", getContext().getPackageName());
            int audioId = soundPool.load(getContext(), id, 1);
            audioIds.put(Integer.toString(i), audioId);
        }
        audioIds.put("#", soundPool.load(getContext(), R.raw.numpad_hash, 1));
        audioIds.put("*", soundPool.load(getContext(), R.raw.numpad_star, 1));

        audioIds.put("devOff", soundPool.load(getContext(), R.raw.sf5, 1));
        audioIds.put("devOn", soundPool.load(getContext(), R.raw.sf11, 1));
        audioIds.put("reset", soundPool.load(getContext(), R.raw.sf10, 1));
    }

    private void numpadTapped(View view) {

        // Each key's tag must be one of the keys loaded into audioIds.
        String digit = view.getTag().toString();

        // The sound plays even when the hint check below then rejects the key.
        soundPool.play(audioIds.get(digit), 1, 1, 0, 0, 1);

        String newNumberInput = String.format("%s%s", numberInput, digit);

        // With hint "0123" and input "01", tapping 2 is accepted and tapping 5 is ignored.
        if (numberHint != null && !numberHint.startsWith(newNumberInput)) {
            return;
        }

        numberInput = newNumberInput;

        updateNumberDisplay();
    }

    private void call() {

        if (numberInput.length() == 0) {
            return;
        }

        // Only exact matches of the full input trigger the special actions.
        switch (numberInput) {
            case "*6636": {
                // Clearing all preferences also removes the stored achievements and the dev-mode
                // flag.
                App.getPreferences()
                        .edit()
                        .clear()
                        .apply();
                Profile.getInstance().reset();
                PlaycountManager.getInstance().reset();
                soundPool.play(audioIds.get("reset"), 1, 1, 0, 0, 1);

                new AlertDialog.Builder(getContext())
                        .setTitle("ALERT")
                        .setMessage("Story session is reset.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Pressing OK closes the host activity.
                                getActivity().finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                break;
            }
            case "*97656836": {
                App.getPreferences()
                        .edit()
                        .putBoolean(App.KEY_DEVMODE, true)
                        .apply();
                updateKeypad();
                soundPool.play(audioIds.get("devOn"), 1, 1, 0, 0, 1);

                new AlertDialog.Builder(getContext())
                        .setTitle("Alert")
                        .setMessage("Dev mode engaged")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                break;
            }
            case "*97987191": {

                // Removing the key makes updateKeypad's getBoolean fall back to false.
                App.getPreferences()
                        .edit()
                        .remove(App.KEY_DEVMODE)
                        .apply();
                updateKeypad();
                soundPool.play(audioIds.get("devOff"), 1, 1, 0, 0, 1);

                new AlertDialog.Builder(getContext())
                        .setTitle("Alert")
                        .setMessage("Dev mode disengaged")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                break;
            }
            default: {
                // mListener is set while attached, which is when the call button can be pressed.
                mListener.call(numberInput);
                break;
            }
        }
    }

    private void deleteDigit() {

        if (numberInput.length() == 0) {
            return;
        }

        // Drops the last character; no hint check is needed because a prefix of a valid prefix is
        // still valid.
        numberInput = numberInput.subSequence(0, numberInput.length() - 1)
                .toString();
        updateNumberDisplay();
    }

    private void updateNumberDisplay() {

        String formattedNumberHint = formatPhoneNumber(numberHint);
        String formattedNumberInput = formatPhoneNumber(numberInput);

        // The hint is shown only while the formatted input is its prefix; otherwise just the input
        // is shown.
        if (formattedNumberHint != null && formattedNumberHint.startsWith(formattedNumberInput)) {
            SpannableString formattedNumberDisplay = new SpannableString(formattedNumberHint);
            formattedNumberDisplay
                    .setSpan(new ForegroundColorSpan(Color.rgb(0xd3, 0xd3, 0xd3)), 0, formattedNumberHint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Added after the grey span so that the typed prefix is drawn black over it.
            formattedNumberDisplay
                    .setSpan(new ForegroundColorSpan(Color.BLACK), 0, formattedNumberInput.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            numberDisplayText.setText(formattedNumberDisplay);
        } else {
            numberDisplayText.setText(formattedNumberInput);
        }

        // The delete key is hidden while nothing is typed.
        deleteButton.setVisibility(numberInput.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Groups up to nine digits as 2, 3 and the rest, separated by two spaces. For example,
     * "12345678" becomes "12  345  678" and "123" becomes "12  3". Input starting with "*" or "#",
     * or longer than nine characters, is returned unchanged, and null stays null.
     */
    private String formatPhoneNumber(String numberInput) {

        if (numberInput == null) {
            return null;
        }

        if (numberInput.startsWith("*") || numberInput.startsWith("#")) {
            return numberInput;
        }

        if (numberInput.length() > 9) {
            return numberInput;
        }

        StringBuilder number = new StringBuilder(numberInput);

        // The later position is inserted first so the insertion at index 2 does not shift it.
        if (numberInput.length() > 5) {
            number.insert(5, "  ");
        }
        if (numberInput.length() > 2) {
            number.insert(2, "  ");
        }

        return number.toString();
    }

    /**
     * Also clears the input but does not redraw; the display updates on the next tap, delete or
     * view creation.
     */
    public void setNumberHint(String numberHint) {
        this.numberHint = numberHint;
        this.numberInput = "";
    }

    private void updateKeypad() {
        // A missing key counts as off.
        boolean devModeOn = App.getPreferences().getBoolean(App.KEY_DEVMODE, false);
        devButton.setSelected(devModeOn);
    }
}
