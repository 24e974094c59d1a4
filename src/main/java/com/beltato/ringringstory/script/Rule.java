/*
 * Builds a rule from parsed lines and runs it. A line goes to the top-level list or, while an if
 * is open, to the current list of the innermost open if, which sits on top of a stack. Lines
 * before "then" become Conditions and all other lines become Actions.
 */
package com.beltato.ringringstory.script;

import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;

public class Rule {
    public String id;
    private ArrayList<Statement> statements = new ArrayList<>();
    private Stack<IfStatement> openIfs = new Stack<>();

    public void parse(Script script, String[] words){
        // The list is picked before the switch, so an "if" line joins the enclosing list before it
        // is opened.
        ArrayList<Statement> list = openIfs.isEmpty() ? statements : openIfs.peek().current;
        switch (words[0]) {
            case "if":
                IfStatement ifStatement = new IfStatement();
                list.add(ifStatement);
                openIfs.push(ifStatement);
                break;
            case "then":
                // then, else and endif need an open if; on an empty stack, peek and pop throw
                // EmptyStackException.
                openIfs.peek().current = openIfs.peek().thenStatements;
                break;
            case "else":
                openIfs.peek().current = openIfs.peek().elseStatements;
                break;
            case "endif":
                openIfs.pop();
                break;
            default:
                Statement statement = !openIfs.isEmpty() && list == openIfs.peek().conditions ? new Condition() : new Action();
                statement.setScript(script);
                // setScript comes first because parsing looks up media in the script; a line that
                // fails to parse is dropped.
                if (statement.parse(words)) list.add(statement);
                else Log.d("SCRIPT", "Ignore line " + words[0]);
        }
    }

    public boolean evaluate(){
        return IfStatement.allHold(statements);
    }

    public void run(final RuleListener ruleListener, Action.ActionListener actionListener){
        Log.d("SCRIPT", "Run rule " + id);
        ruleListener.onRuleStarted(this);
        IfStatement.runAll(statements, actionListener, new Runnable() {
            @Override
            public void run() {
                ruleListener.onRuleCompleted(Rule.this);
            }
        });
    }

    public interface RuleListener {
        void onRuleStarted(Rule rule);
        void onRuleCompleted(Rule rule);
    }
}
