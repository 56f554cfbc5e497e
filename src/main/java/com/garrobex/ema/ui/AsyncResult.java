package com.garrobex.ema.ui;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Outcome of an asynchronous request published to a screen: its state, the data on success, or the error
 * code and message on failure. The in-progress flag marks a delivered result as handled, so a value redelivered
 * to an observer (e.g. after rotation) is not acted on twice.
 */
public class AsyncResult<T> {

    public enum State {
        IN_PROGRESS,
        SUCCESS,
        ERROR
    }

    private final State state;
    private final T data;
    private final ErrorCode errorCode;
    private final String errorMessage;
    private boolean inProgress;

    public AsyncResult(T data) {
        this.state = State.SUCCESS;
        this.data = data;
        this.errorCode = null;
        this.errorMessage = null;
    }

    public AsyncResult(ErrorCode errorCode, String errorMessage) {
        this.state = State.ERROR;
        this.data = null;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public AsyncResult(State state) {
        this.state = state;
        this.data = null;
        this.errorCode = ErrorCode.NO_ERROR;
        this.errorMessage = null;
    }

    public State getState() {
        return state;
    }

    public boolean isSuccess() {
        return state == State.SUCCESS;
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    public T getData() {
        return data;
    }

    public T getValue() {
        return data;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isHandled() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }
}
