/*
 * Holds an if block, made of its conditions, a then branch and an else branch, which Rule.parse
 * fills through the current list. evaluate stores its outcome in chosen, so the following run
 * takes the same branch even when a condition draws a random number. run executes that branch in
 * order and then reports completion. allHold and runAll are shared with Rule.
 */
package com.beltato.ringringstory.script;

import java.util.ArrayList;
import java.util.List;

public class IfStatement extends Statement {
    ArrayList<Statement> conditions = new ArrayList<>();
    ArrayList<Statement> thenStatements = new ArrayList<>();
    ArrayList<Statement> elseStatements = new ArrayList<>();
    ArrayList<Statement> current = conditions; // the list that parsed lines go to
    private Action.ActionListener actionListener;
    private Boolean chosen; // what the evaluation that chose the rule picked, until it runs

    @Override
    public void setActionListener(Action.ActionListener listener){
        actionListener = listener;
    }

    @Override
    public boolean evaluate(){
        chosen = allHold(conditions);
        return chosen;
    }

    @Override
    public void run(final OnStatementCompletedListener listener){
        // An if nested in a branch is never evaluated ahead, so it evaluates here; clearing chosen
        // makes the next run evaluate afresh.
        boolean holds = chosen != null ? chosen : evaluate();
        chosen = null;
        runAll(holds ? thenStatements : elseStatements, actionListener, new Runnable() {
            @Override
            public void run() {
                listener.onStatementCompleted(IfStatement.this);
            }
        });
    }

    static boolean allHold(List<Statement> statements){
        for (Statement statement : statements) {
            // Stops at the first false, so later conditions are not evaluated; an empty list
            // holds.
            if (!statement.evaluate()) return false;
        }
        return true;
    }

    // Runs each statement once the previous one completed, then calls completion
    static void runAll(final List<Statement> statements, final Action.ActionListener actionListener, final Runnable completion){
        if (statements.isEmpty()) {
            completion.run();
            return;
        }
        Statement first = statements.get(0);
        first.setActionListener(actionListener);
        first.run(new OnStatementCompletedListener() {
            @Override
            public void onStatementCompleted(Statement statement) {
                // The next statement starts only when this one calls back, possibly much later; if
                // it never does, the rest never run and completion is never called.
                runAll(statements.subList(1, statements.size()), actionListener, completion);
            }
        });
    }
}
