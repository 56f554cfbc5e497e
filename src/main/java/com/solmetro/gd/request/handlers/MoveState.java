package com.solmetro.gd.request.handlers;

/**
 * Whether the event files are being moved. Read and written under this object's lock; while it is
 * set, flushing waits.
 */
final class MoveState {
    boolean moveInProgress;
}
