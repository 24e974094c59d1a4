/*
 * Lists the achievements stored as a JSON array in the app preferences and passes a tapped
 * achievement to the hosting activity. onCreateView creates an empty list and an adapter over it.
 * Each onStart then reads the stored array again and puts only entries newer than the current top
 * row at the head of the list. If any were added, it plays a sound once. The host must implement
 * FragmentListener, which onAttach checks, and taps reach it only while the fragment is attached.
 */
package com.beltato.ringringstory.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltato.ringringstory.AchievementAdapter;
import com.beltato.ringringstory.App;
import com.beltato.ringringstory.R;
import com.beltato.ringringstory.model.Achievement;

import java.util.ArrayList;

import org.json.JSONArray;

public class AchievementFragment extends Fragment {

    /**
     * Implemented by the host activity, which receives the achievement tapped in the list.
     */
    public interface FragmentListener {
        void showAchievement(Achievement achievement);
    }

    private FragmentListener mListener;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Shared with the adapter and kept newest first: onStart inserts at index 0, and the time of
     * element 0 marks what is already on screen.
     */
    private ArrayList<Achievement> achievements;

    private MediaPlayer audioPlayer;

    public AchievementFragment() {
        // Required empty public constructor
    }

    public static AchievementFragment newInstance() {
        AchievementFragment fragment = new AchievementFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.d("ASS", "On destroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ASS", "On create view");

        View view = inflater.inflate(R.layout.fragment_accomplishment, container, false);

        recyclerView = view.findViewById(R.id.poster_view_recycler);

        layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);

        // A fresh empty list per view, so the onStart that follows treats every stored achievement
        // as new and reloads them all.
        achievements = new ArrayList<>();

        mAdapter = new AchievementAdapter(achievements);
        ((AchievementAdapter) mAdapter).selectedListener = new AchievementAdapter.OnSelectedListener() {
            @Override
            public void onSelected(Achievement achievement) {
                // mListener is null after onDetach, so taps arriving then are dropped.
                if (mListener != null) {
                    mListener.showAchievement(achievement);
                }
            }
        };
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement FragmentListener fails immediately with a
        // RuntimeException.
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

    @Override
    public void onStart() {
        super.onStart();

        // A JSON or parsing failure inside the loop is only logged, and the list stays as it was.
        try {
            // With an empty list the threshold stays 0, so every stored entry with a positive time
            // counts as new.
            long mostRecentAchievementTime = 0;
            if (achievements.size() > 0) {
                mostRecentAchievementTime = achievements.get(0).when.getTime();
            }

            String achievementsStr = App.getPreferences().getString(App.KEY_ACHIEVEMENTS, "[]");
            JSONArray achievementsArray = new JSONArray(achievementsStr);
            Log.d("ASS", "Achievements = " + achievementsArray.length());

            ArrayList<Achievement> newAchievements = new ArrayList<>();
            // Relies on the stored array being newest first. With a top row at time 1000 and
            // stored times [1500, 1200, 1000, 800], it adds 1500 and 1200 and stops at 1000.
            for (int i = 0; i < achievementsArray.length(); i++) {
                Achievement achievement = new Achievement(achievementsArray.optJSONObject(i));
                if (achievement.when.getTime() <= mostRecentAchievementTime) {
                    break;
                }
                newAchievements.add(achievement);
            }
            // Inserting at the top and notifying just that range leaves the existing rows in
            // place; an empty batch notifies zero items.
            achievements.addAll(0, newAchievements);
            mAdapter.notifyItemRangeInserted(0, newAchievements.size());

            if (newAchievements.size() > 0) {
                // The player releases itself when playback completes; one sound plays per onStart
                // however many entries arrived.
                audioPlayer = MediaPlayer.create(getContext(), R.raw.sf6);
                audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                    }
                });
                audioPlayer.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
