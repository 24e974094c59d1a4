/*
 * Base statement whose defaults finish at once: run calls the listener synchronously, and evaluate
 * and parse always succeed.
 */
package com.beltato.ringringstory.script;

import java.lang.ref.WeakReference;

public class Statement {

    /**
     * Held weakly so a statement does not keep its Script alive, and empty until setScript is
     * called.
     */
    WeakReference<Script> script = new WeakReference<>(null);

    public void setScript(Script script){
        this.script = new WeakReference<>(script);
    }

    public void setActionListener(Action.ActionListener listener){

    }

    public void run(OnStatementCompletedListener listener){
        listener.onStatementCompleted(this);
    }

    public boolean evaluate(){
        return true;
    }

    public boolean parse(String[] words){
        return true;
    }

    public interface OnStatementCompletedListener {
        void onStatementCompleted(Statement statement);
    }
}
