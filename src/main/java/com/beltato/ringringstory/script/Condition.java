/*
 * Compares two integers, one on each side of the first "is", and holds when they are equal. Each
 * side is a random number below N, a media's play count since local midnight, a literal, or else
 * the int stored in the app preferences under that word, with 0 as the default.
 */
package com.beltato.ringringstory.script;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.PlaycountManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

// VALUE is VALUE, where VALUE is a number, "random N", "MEDIA played past today" or a quiz result name
public class Condition extends Statement {
    private String[][] values;
    private Media[] medias = new Media[2];

    @Override
    public boolean parse(String[] words){
        int is = Arrays.asList(words).indexOf("is");
        // Rejects a missing "is" and one at the start or end, so each side has at least one word.
        if (is < 1 || is == words.length - 1) return false;

        values = new String[][]{Arrays.copyOfRange(words, 0, is), Arrays.copyOfRange(words, is + 1, words.length)};
        for (int i = 0; i < 2; i++) {
            // The media for a play-count side is looked up once here; its words 2 and 3 are not
            // checked.
            if (isPlaycount(values[i])) medias[i] = script.get().mediaWithName(values[i][0]);
        }
        return true;
    }

    @Override
    public boolean evaluate(){
        return value(0) == value(1);
    }

    private boolean isPlaycount(String[] value){
        return value.length == 4 && value[1].equals("played");
    }

    private int value(int i){
        String[] value = values[i];
        if (value.length == 2 && value[0].equals("random")) {
            // A new draw on every evaluation, and N must be positive: "random 2 is 0" holds for
            // about half the calls.
            return new Random().nextInt(Integer.parseInt(value[1]));
        }
        if (isPlaycount(value)) {
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            return PlaycountManager.getInstance().getPlaycount(medias[i], midnight.getTimeInMillis());
        }
        try {
            return Integer.parseInt(value[0]);
        } catch (NumberFormatException e) {
            return App.getPreferences().getInt(value[0], 0);
        }
    }
}
