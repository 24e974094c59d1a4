/*
 * Shows one row per story from the StoryList singleton and passes user actions to the host through
 * FragmentListener. Rows are rebuilt from scratch on every onStart, so the list matches the
 * current stories each time the fragment becomes visible. A story flagged isNew gets a wobbling
 * badge, and the flag is cleared while its row is built. The store, redeem and per-story call
 * buttons all hand off to the host, which must implement the listener or onAttach throws.
 */
package com.beltato.ringringstory.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.beltato.ringringstory.R;
import com.beltato.ringringstory.model.Story;
import com.beltato.ringringstory.model.StoryList;

import java.util.List;

/**
 * A fragment showing the list of stories.
 */
public class StoriesFragment extends Fragment {

  /**
   * The container that loadStories empties and refills.
   */
  private ViewGroup storiesView;
  private FragmentListener mListener;

  public static StoriesFragment newInstance() {
    StoriesFragment fragment = new StoriesFragment();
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
    View view = inflater.inflate(R.layout.fragment_stories, container, false);
    Button storeButton = view.findViewById(R.id.stories_button_new);
    storeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.openStore();
      }
    });
    Button redeemButton = view.findViewById(R.id.stories_button_redeem);
    redeemButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.openRedeem();
      }
    });

    storiesView = view.findViewById(R.id.stories_view_stories);
    return view;
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // A host that does not implement FragmentListener fails here with a RuntimeException, so the
    // click handlers call mListener without a null check.
    if (context instanceof FragmentListener) {
      mListener = (FragmentListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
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
    Log.d("ASS", "ON StoriesFragment start");
    loadStories();
  }

  private void loadStories() {
    // Removing the old rows first stops repeated onStart calls from duplicating entries.
    storiesView.removeAllViews();
    StoryList storyList = StoryList.getInstance();
    List<Story> stories = storyList.getStoryList(true);
    for (Story story : stories) {
      Log.d("ASS", "Add view : " + story.getId());
      // Inflated with attachToRoot false and then added explicitly, so the row gets the
      // container's layout parameters.
      View view = LayoutInflater.from(getContext()).inflate(R.layout.row_storylist, storiesView, false);
      storiesView.addView(view);

      ImageView newImage = view.findViewById(R.id.image_new);
      // 新着ストーリーのアイコンを数秒間揺らして強調
      if (story.isNew) {
        newImage.setVisibility(View.VISIBLE);
        // Clearing isNew on the shared Story object means the badge and wobble appear only the
        // first time a row is built after the flag is set.
        story.isNew = false;

        // Rotates out to -20 and 20 degrees twice and back to 0, over 2000 ms after a 1000 ms
        // delay.
        Animator anim = ObjectAnimator.ofFloat(newImage, View.ROTATION, 0, -20, 0, 20, 0, -20, 0, 20, 0);
        anim.setDuration(2000);
        anim.setStartDelay(1000);
        anim.start();
      } else {
        newImage.setVisibility(View.GONE);
      }

      story.setStoryThumbImage(view.findViewById(R.id.image_story));
      story.setReaderThumbImage(view.findViewById(R.id.image_reader));
      TextView readerText = view.findViewById(R.id.text_reader);
      readerText.setText(story.getReader());

      View callButton = view.findViewById(R.id.button_call);
      // The story id is kept on the button, and the click handler passes it as text to openStory;
      // a null tag is skipped.
      callButton.setTag(story.getId());
      callButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (v.getTag() != null) {
            mListener.openStory(v.getTag().toString());
          }
        }
      });
    }
  }

  public interface FragmentListener {
    void openStory(String storyToCall);

    void openStore();

    void openRedeem();
  }

}
