/*
 * Base for launcher steps that report when they finish. Subclasses implement perform and call
 * runSuccessActions once their work or animation ends; skip callbacks run only when a caller
 * invokes runSkipActions.
 */
package com.solmetro.launcher.m;

import java.util.LinkedList;
import java.util.List;

public abstract class Action {
    private List<Runnable> successActions = new LinkedList<>();
    private List<Runnable> skipActions = new LinkedList<>();

    public abstract void perform();

    public void runSkipActions() {
        for (Runnable successAction : skipActions) {
            successAction.run();
        }
    }

    /**
     * Returns this so registrations can be chained, and callbacks run in the order they were
     * added.
     */
    public Action addSkipAction(Runnable skipAction) {
        skipActions.add(skipAction);
        return this;
    }

    void runSuccessActions() {
        for (Runnable successAction : successActions) {
            successAction.run();
        }
    }

    public Action addSuccessAction(Runnable successAction) {
        successActions.add(successAction);
        return this;
    }
}
