/*
 * Binds a list of achievements to RecyclerView rows. Each row shows the achievement's date in the
 * device locale's long format and the achievement's image, and a tap on that image is passed to a
 * listener set from outside. The adapter keeps the list it was given and reads it on every bind
 * and count, so later changes to that list show once the RecyclerView is refreshed.
 */
package com.beltato.ringringstory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltato.ringringstory.model.Achievement;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class AchievementAdapter extends RecyclerView.Adapter<AchievementAdapter.MyViewHolder> {
    private List<Achievement> achievements;
    /**
     * The constructor does not set this, and the click handler calls it directly, so it has to be
     * assigned before any row image is tapped.
     */
    public OnSelectedListener selectedListener;

    public AchievementAdapter(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewGroup vh = (ViewGroup)LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_achievement, parent, false);
        return new MyViewHolder(vh);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Achievement achievement = achievements.get(position);

        // A new formatter is built on each bind, so rows bound after a locale change use the new
        // default locale.
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG,Locale.getDefault());
        holder.textView.setText(df.format(achievement.when));

        // The achievement draws its own image into the row's view.
        achievement.drawToView(holder.imageView);
        // The listener is replaced on every bind, so a recycled holder reports the achievement now
        // at this position rather than the one it showed before.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedListener.onSelected(achievement);
            }
        });
    }

    @Override
    public int getItemCount() {
        return achievements.size();
    }



    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;
        /**
         * Both child views are looked up once, when the holder is created, so binding does not
         * search the view tree again.
         */
        MyViewHolder(ViewGroup vh) {
            super(vh);
            textView = vh.findViewById(R.id.achievement_text_date);
            imageView = vh.findViewById(R.id.achievement_image_image);
        }
    }

    public interface OnSelectedListener {
        void onSelected(Achievement achievement);
    }
}
