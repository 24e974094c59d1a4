/*
 * Lists discoverable stories in rows filtered by the search field, each with a call button that
 * opens PromoActivity for its story. The list is rebuilt on every edit of the search text and
 * again on onStart, and only the onStart rebuild can play a sound and close the screen.
 */
package com.beltato.ringringstory.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltato.ringringstory.R;
import com.beltato.ringringstory.model.Story;
import com.beltato.ringringstory.model.StoryList;

import java.util.List;

public class StoreActivity extends Activity {

	MediaPlayer audioPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		EditText fieldSearch = findViewById(R.id.field_search);
		fieldSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				loadStories(false, s.toString());
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		EditText fieldSearch = findViewById(R.id.field_search);
		String search = fieldSearch.getText().toString();
		loadStories(true, search);
	}

	/**
	 * Clears and rebuilds every row from StoryList. A non-empty search keeps stories whose name or
	 * reader contains it, ignoring case; a null or empty search keeps every discoverable story.
	 */
	void loadStories(boolean animate, String search) {
		ViewGroup group = findViewById(R.id.store_view_stories);

		int countBeforeReload = group.getChildCount();
		group.removeAllViews();
		List<Story> stories = StoryList.getInstance().getStoryList(false);
		for (Story s: stories) {
			Log.d("ASS", "Check : " + s.getId());
			if (!s.discoverable) continue;
			if (search != null && search.length() > 0)  {
				if (!s.getName().toLowerCase().contains(search.toLowerCase()) &&
						!s.getReader().toLowerCase().contains(search.toLowerCase()))
					continue;
			}
			Log.d("ASS", "Add view : " + s.getId());
			View view = LayoutInflater.from(this).inflate(R.layout.row_storylist, group, false);
			group.addView(view);
			View ivNew = view.findViewById(R.id.image_new);
			ivNew.setVisibility(View.GONE);
			ImageView ivStory = view.findViewById(R.id.image_story);
			s.setStoryThumbImage(ivStory);
			ImageView ivReader = view.findViewById(R.id.image_reader);
			s.setReaderThumbImage(ivReader);
			TextView textReader = view.findViewById(R.id.text_reader);
			textReader.setText(s.getReader());
			View btCall = view.findViewById(R.id.button_call);
			// The story id travels in the button's tag, so the single listener knows which story
			// to open.
			btCall.setTag(s.getId());
			btCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null) {
						openPromo(v.getTag().toString());
					}
				}
			});

		}
		int countAfterLoad = group.getChildCount();

		// Triggers only from onStart, when fewer rows appear than were shown before, for example 5
		// rows before and 4 discoverable now. On the first start the count before is 0, so it
		// never fires. The player releases itself once the sound completes.
		if (animate && countAfterLoad < countBeforeReload) {
			try {
				audioPlayer = MediaPlayer.create(this, R.raw.sf12);
				audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						mediaPlayer.release();
					}
				});
				audioPlayer.start();
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void openPromo(String storyId) {
		Intent promo = new Intent(this, PromoActivity.class);
		promo.putExtra("story", storyId);
		startActivity(promo);
	}

	public void back(View view) {
		finish();
	}

}
