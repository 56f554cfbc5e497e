package com.solmetro.gd.storage;

import com.solmetro.gd.state.EventRecord;

import org.json.JSONException;

/**
 * The analytics engine's store of event records, seen through the callbacks it makes: the moves
 * of its files and the serializing of each record.
 */
public interface EventStore {

    /**
     * Told when a move of the store's files starts, goes on and finishes.
     */
    interface MoveListener {
        void onMoveStarted(String description);

        void onMoveFinished();

        void onMoveProgress();
    }

    /**
     * Turns one record into the text it is stored as; null stores nothing.
     */
    interface RecordSerializer {
        String format(EventRecord record) throws JSONException;
    }
}
