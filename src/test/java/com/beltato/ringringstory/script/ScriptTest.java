/*
 * Tests the story script language. A fixed set of media definitions is prepended to each test's
 * rules, and the result is parsed into a Script. The rule the script picks is run with this class
 * as both rule listener and action listener, and each callback appends a line to a shared log.
 * Tests compare these ordered logs. Play counts come from the shared PlaycountManager, which is
 * reset before every test, so the conditions change as plays are recorded.
 */
package com.beltato.ringringstory.script;

import com.beltato.ringringstory.App;
import com.beltato.ringringstory.PlaycountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScriptTest implements Rule.RuleListener, Action.ActionListener {
    /**
     * This defines two videos A and B, an audio C and a group G of A and B for every script.
     */
    private static final String DEFINES = "define video named A at a.mp4\n" +
            "define video named B at b.mp4\n" +
            "define audio named C at c.mp3\n" +
            "define group named G contains A B\n";

    /**
     * The log is cleared at the start of each run; run returns this same list.
     */
    private List<String> log = new ArrayList<>();
    /**
     * This holds the last time given to scheduleMedia, which is an absolute time and not a delay.
     */
    private long scheduledTime;

    @Before
    public void setUp() {
        PlaycountManager.getInstance().reset();
    }

    private Script script(String rules) {
        Script script = new Script();
        script.parse(DEFINES + rules, "story");
        return script;
    }

    private List<String> run(Rule rule) {
        log.clear();
        rule.run(this, this);
        return log;
    }

    private void play(Script script, String name) {
        // A zero duration is enough, since only the count of plays is checked.
        PlaycountManager.getInstance().recordCompletion(script.mediaWithName(name), 0);
    }

    @Test
    public void runsTheBranchThatMatchesTheConditions() {
        Script script = script("rule MAIN\n" +
                "    if\n" +
                "        0 is 0\n" +
                "        random 1 is 0\n" +
                "    then\n" +
                "        if \n" +
                "            G played past today is 2\n" +
                "        then\n" +
                "            if\n" +
                "                graduate is 1\n" +
                "            then\n" +
                "                play C\n" +
                "            else\n" +
                "                take MCQ from assets/q.xml to graduate\n" +
                "            endif\n" +
                "        else\n" +
                "            if\n" +
                "                A played past today is 0\n" +
                "            then\n" +
                "                play A\n" +
                "                play B after 5 minute\n" +
                "            else\n" +
                "                cancel B\n" +
                "                play NOPE\n" +
                "                play B\n" +
                "            endif\n" +
                "        endif\n" +
                "    endif");

        // a play from before today does not count
        String id = script.mediaWithName("A").getId();
        // The play of A is written straight into the stored counts, stamped at time 1, and reset
        // follows so that the next read uses it.
        App.getPreferences().edit().putString("App.Playcount", "{\"" + id + "\":[{\"t\":1,\"d\":0}]}").commit();
        PlaycountManager.getInstance().reset();

        // G has no plays today and A counts 0, so the inner else runs: A plays and B is scheduled.
        assertEquals(Arrays.asList("started", "play A", "schedule B", "completed"), run(script.getRunnableRule()));
        // Five minutes are 300000 ms, added to the current time; one second is allowed for slack.
        assertTrue(Math.abs(scheduledTime - (System.currentTimeMillis() + 5 * 60 * 1000)) < 1000);

        play(script, "A");
        // A now counts 1, so the other branch runs. Cancel B never finishes its action, yet the
        // rule goes on, and the unknown NOPE logs nothing.
        assertEquals(Arrays.asList("started", "cancel B", "play B", "completed"), run(script.getRunnableRule()));

        play(script, "B");
        // A and B played once each make G's count 2, and graduate is not 1, so the quiz is taken.
        assertEquals(Arrays.asList("started", "quiz MCQ assets/q.xml graduate", "completed"), run(script.getRunnableRule()));

        App.getPreferences().edit().putInt("graduate", 1).commit();
        // graduate is read from preferences, so setting it to 1 switches the branch to play C.
        assertEquals(Arrays.asList("started", "play C", "completed"), run(script.getRunnableRule()));
    }

    @Test
    public void getRunnableRuleReturnsTheFirstRuleThatApplies() {
        Script script = script("rule FIRST\n" +
                "    if\n" +
                "        graduate is 1\n" +
                "    then\n" +
                "    endif\n" +
                "rule SECOND\n" +
                "    if\n" +
                "        A played past today is 1\n" +
                "    then\n" +
                "    endif\n");

        // Neither condition holds yet: graduate is 0 and A has no plays.
        assertNull(script.getRunnableRule());
        play(script, "A");
        assertEquals("SECOND", script.getRunnableRule().id);
        App.getPreferences().edit().putInt("graduate", 1).commit();
        // Once both rules apply, the first one in script order is returned.
        assertEquals("FIRST", script.getRunnableRule().id);
    }

    @Test
    public void aChosenRuleRunsTheBranchItWasChosenFor() {
        Script script = script("rule HEADS\n    if\n        random 2 is 0\n    then\n        play A\n    endif\n" +
                "rule TAILS\n    if\n        1 is 1\n    then\n    endif\n");
        // When HEADS is returned, its run must still play A. A fresh random draw at run time could
        // fail the condition; 50 tries make it very likely HEADS is hit.
        for (int i = 0; i < 50; i++) {
            Rule rule = script.getRunnableRule();
            if (rule.id.equals("HEADS")) assertEquals(Arrays.asList("started", "play A", "completed"), run(rule));
        }
    }

    @Test
    public void playbackRulePlaysTheNamedMedia() {
        Script script = script("");
        assertEquals(Arrays.asList("started", "play A", "completed"), run(script.createPlaybackRule("A")));
        // An unknown name still gives a rule that starts and completes, but plays nothing.
        assertEquals(Arrays.asList("started", "completed"), run(script.createPlaybackRule("NOPE")));
    }

    @Override
    public void onRuleStarted(Rule rule) {
        log.add("started");
    }

    @Override
    public void onRuleCompleted(Rule rule) {
        log.add("completed");
    }

    @Override
    public void playMedia(Action sender, Media media) {
        log.add("play " + media.name);
        // The action is finished here so the rule moves on to its next action.
        sender.finish();
    }

    @Override
    public void scheduleMedia(Action sender, Media media, long delayTime) {
        log.add("schedule " + media.name);
        scheduledTime = delayTime;
        sender.finish();
    }

    @Override
    public void cancelScheduledMedia(Action sender, Media media) {
        log.add("cancel " + media.name);
    }

    @Override
    public void playQuiz(Action sender, String resultType, String relativePath, String resultVar) {
        log.add("quiz " + resultType + " " + relativePath + " " + resultVar);
        sender.finish();
    }
}
