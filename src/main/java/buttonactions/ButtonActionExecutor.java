/*
 * Runs button actions one at a time in queue order, but only while the Gate reports ready. enqueue
 * and enqueueAll append actions and try to start work. executePending discards queued actions that
 * fail any filter and starts the first one that passes. The started action's perform call and its
 * completion are posted to the Handler, which clears the active action and starts the next one.
 */
package buttonactions;

import android.os.Handler;

import com.solmetro.launcher.m.Action;

import launcherutil.GdLogger;

import filters.Filter;

import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.function.Predicate;

public class ButtonActionExecutor {


    public interface Gate {
        boolean isReady();
    }

    /**
     * Bound to the looper of the thread that constructs the executor; all posted work runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    private final Deque<Action> queue = new LinkedList<>();

    private final Set<Filter> filters = new HashSet<>();
    private final Gate gate;

    private Action activeAction;

    ButtonActionExecutor(Gate gate) {
        this.gate = gate;
    }

    private void onActionCompleted() {
        GdLogger.logWarningTagged("LauncherButtonActionsExecutor", "LAUNCHER_LIB LBIS", "onActionCompleted");
        // Posting, rather than clearing inline, defers the next start until after the success
        // callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                activeAction = null;
                executePending();
            }
        });
    }

    private boolean passesFilters(Action action) {
        for (Filter filter : filters) {
            if (!filter.matches(action)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts first queued action
     */
    void executePending() {
        GdLogger.logWarningTagged("LauncherButtonActionsExecutor", "LAUNCHER_LIB LBIS", "executePendingActions");
        // Nothing starts while the gate is closed or an action is running. Opening the gate or
        // completing the action calls this again.
        if (!gate.isReady() || activeAction != null) {
            return;
        }

        while (true) {
            final Action action = queue.poll();
            if (action == null) {
                return;
            }

            // An action that fails a filter has already been polled, so it is discarded for good
            // rather than kept for later.
            if (passesFilters(action)) {
                action.runSkipActions();

                // Active is set before perform is posted, so any enqueue in between only queues.
                activeAction = action;
                action.addSuccessAction(new Runnable() {
                    @Override
                    public void run() {
                        onActionCompleted();
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        action.perform();
                    }
                });

                return;
            }
        }
    }

    /**
     * Adds all specified actions to end of the queue and starts executing them in queued order
     *
     * @param actions collection of actions
     */
    public void enqueueAll(Collection<? extends Action> actions) {
        GdLogger.logWarningTagged("LauncherButtonActionsExecutor", "LAUNCHER_LIB LBIS", "enqueueAll");
        queue.addAll(actions);
        executePending();
    }

    /**
     * Adds action filter
     *
     * @param actionFilter to be applied to each queued action before it is started.
     */
    public void addFilter(Filter actionFilter) {
        filters.add(actionFilter);
    }


    public void enqueue(Action action) {
        GdLogger.logWarningTagged("LauncherButtonActionsExecutor", "LAUNCHER_LIB LBIS", "enqueue action:" + action);
        queue.add(action);
        executePending();
    }

    public Action getActiveAction() {
        return activeAction;
    }

    /**
     * Clears the queue
     */
    public void cancelAllPending() {
        GdLogger.logWarningTagged("LauncherButtonActionsExecutor", "LAUNCHER_LIB LBIS", "cancelAllPending clear");
        queue.clear(); // Does not cancel active
    }

    public void removeFilter(Filter filter) {
        filters.remove(filter);
    }

    public Action findLast(Predicate<Action> condition) {
        // Searches only the waiting queue, newest first. The active action is never matched, and
        // null means nothing queued matched.
        Iterator<Action> reverseIterator = queue.descendingIterator();
        while (reverseIterator.hasNext()) {
            Action action = reverseIterator.next();
            if (condition.test(action)) {
                return action;
            }
        }

        return null;
    }
}
