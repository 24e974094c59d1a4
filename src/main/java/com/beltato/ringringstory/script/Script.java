/*
 * Parses a line-based story script into named media and an ordered list of rules, then answers
 * which rule may run now. Each parse call rebuilds both collections. Define lines register media
 * or groups, a rule line starts a new Rule, and other lines go to the latest rule's parse with
 * this Script, so its statements can look up media through mediaWithName. Parse must run before
 * getRunnableRule, since the rule list is null until then.
 */
package com.beltato.ringringstory.script;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class Script {
    private ArrayList<Rule> rules;
    private HashMap<String, Media> medias;

    /**
     * Parses a built-in sample script with an empty story name. VS6A and VS6B are the only listed
     * members defined by then, so the group holds just those two.
     */
    public void parse(){
        String text = "define video named VS6A at assets/VS6A.mp4\n" +
                "define video named VS6B at assets/VS6B.mp4\n" +
                "define audio named AE1 at assets/AE1.mp3\n" +
                "\n" +
                "define group named VS contains VS1 VS2 VS3 VS4 VS5 VS6A VS6B VS7A VS7B\n" +
                "\n" +
                "rule S5\n" +
                "    if\n" +
                "        0 is 0\n" +
                "    then\n" +
                "        if \n" +
                "            VS6A played past today is 0\n" +
                "            VS7A played past today is 0\n" +
                "        then\n" +
                "            if \n" +
                "                random 2 is 0\n" +
                "            then\n" +
                "                play VS6A\n" +
                "                play VS6B after 5 minute\n" +
                "            else\n" +
                "                play VS7A\n" +
                "                play VS7B after 5 minute\n" +
                "            endif\n" +
                "        else\n" +
                "            play VS5\n" +
                "            take MCQ from assets/Interactions/interaction.xml to graduate\n" +
                "        endif\n" +
                "    endif";

        parse(text, "");
    }

    public void parse(String script, String story){
        String[] sentences = script.split("\n");

        rules = new ArrayList<>();
        medias = new HashMap<>();
        Rule rule = null;

        // Blank lines are skipped, and statement lines that come before the first rule line are
        // dropped.
        for(String s : sentences){
            s = s.trim();
            if (s.length() == 0) continue;

            // Splitting on single spaces means a double space inside a line yields an empty word.
            String[] words = s.split(" ");

            // Define lines are positional: word 1 is the type, word 3 the name and, for plain
            // media, word 5 the path. So "define audio named AE1 at assets/AE1.mp3" stores AE1
            // with path assets/AE1.mp3, and a shorter line throws an index error.
            if (words[0].equals("define")){
                String mediaType = words[1];
                String mediaName = words[3];
                Media media;
                if (mediaType.equals("group")) {
                    Log.d("SCRIPT", "Create MediaGroup "+mediaName);
                    media = new MediaGroup();
                    ArrayList<Media> members = new ArrayList<>();
                    // Members are resolved when the group line is read, so only media from earlier
                    // lines join and unknown names are skipped.
                    for (int i=5; i<words.length; i++){
                        Media m = medias.get(words[i]);
                        if (m != null) {
                            Log.d("SCRIPT", "Add member " + m.name);
                            members.add(m);
                        }
                    }
                    ((MediaGroup)media).members = members;
                }else{
                    Log.d("SCRIPT", "Create Media "+mediaName);
                    media = new Media();
                    media.story = story;
                    media.relativePath = words[5];
                }

                media.type = mediaType;
                media.name = mediaName;
                medias.put(mediaName, media);
            }else if (words[0].equals("rule")) {
                rule = new Rule();
                rule.id = words[1];
                Log.d("SCRIPT", "Create rule "+rule.id);
                rules.add(rule);
            }else if (rule != null){
                // parse statement
                rule.parse(this, words);
            }
        }
    }

    /**
     * Returns the first rule in script order whose evaluate is true, or null when none passes.
     */
    public Rule getRunnableRule(){
        for(Rule rule : rules){
            if (rule.evaluate()){
                return rule;
            }
        }

        return null;
    }

    /**
     * The single play rule is not added to the rule list, so getRunnableRule never returns it.
     */
    public Rule createPlaybackRule(String id){
        if (id == null) return null;

        Rule rule = new Rule();
        rule.parse(this, new String[]{"play", id});

        return rule;
    }

    Media mediaWithName(String name){
        return medias.get(name);
    }
}
