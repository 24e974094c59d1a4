/*
 * Tests the play-count store: completions recorded for single media, counts taken since a given
 * time and summed over a group, and the clearing of counts. It also checks screen time, where only
 * the part of each play that falls after a given time is counted. The manager is a shared
 * singleton, and the stored counts outlast reset().
 */
package com.beltato.ringringstory;

import static org.junit.Assert.assertEquals;

import com.beltato.ringringstory.script.Media;
import com.beltato.ringringstory.script.MediaGroup;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PlaycountManagerTest extends AppTestCase {

    final PlaycountManager counts = PlaycountManager.getInstance();

    static Media media(String name) {
        Media m = new Media();
        m.story = "86001001";
        m.name = name;
        return m;
    }

    @Test
    public void countsPlaysSinceATimeKeepsThemAndClearsThem() throws Exception {
        Media v1 = media("V1"), v2 = media("V2");
        MediaGroup both = new MediaGroup();
        both.members = new ArrayList<>(List.of(v1, v2));
        // The time is taken one millisecond back, so plays recorded in the same millisecond still
        // count as after it.
        long before = System.currentTimeMillis() - 1;
        counts.recordCompletion(v1, 1000);
        counts.recordCompletion(v1, 1000);
        counts.recordCompletion(v2, 1000);
        // The 2 ms sleep makes after later than every recorded play, so counting v1 from after
        // gives 0.
        Thread.sleep(2);
        long after = System.currentTimeMillis();

        // The counts still read 2, 0 and 3 after the reset, so recorded completions outlast it.
        counts.reset();
        assertEquals(2, counts.getPlaycount(v1, before));
        assertEquals(0, counts.getPlaycount(v1, after));
        // A group's count is the sum of its members: 2 plays of v1 plus 1 of v2 gives 3.
        assertEquals(3, counts.getPlaycount(both, before));

        counts.clearCompletion(v1);
        assertEquals(0, counts.getPlaycount(v1, before));
        // With v1 cleared, the group count is just v2's single play.
        assertEquals(1, counts.getPlaycount(both, before));
        // Clearing the group clears every member, so v2 reads 0 even after another reset.
        counts.clearCompletion(both);
        counts.reset();
        assertEquals(0, counts.getPlaycount(v2, before));
    }

    @Test
    public void screenTimeCountsOnlyThePartOfPlaysAfterTheTime() throws Exception {
        long before = System.currentTimeMillis();
        counts.recordCompletion(media("V1"), 10000);
        counts.recordCompletion(media("A1"), 2000);
        long after = System.currentTimeMillis();

        assertEquals(12000, counts.getScreenTime(before - 60000));
        // The delta of after - before allows for the time that passed between the two records: V1
        // spans its last 10000 ms, so only 4000 of it falls after after - 4000, while A1's 2000 ms
        // lie wholly inside.
        assertEquals(4000 + 2000, counts.getScreenTime(after - 4000), after - before);
        Thread.sleep(2);
        // A time later than every play leaves nothing to count.
        assertEquals(0, counts.getScreenTime(System.currentTimeMillis()));
    }
}
