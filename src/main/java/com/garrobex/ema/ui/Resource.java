package com.garrobex.ema.ui;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Outcome of a request held for a screen: its state, the data on success, or the error
 * code and message on failure. The in-progress flag marks a delivered result as handled, so a value redelivered
 * to an observer (e.g. after rotation) is not acted on twice.
 */
public class Resource<T> {

    public enum Status {
        IN_PROGRESS,
        SUCCESS,
        ERROR
    }

    private final Status state;
    private final T data;
    private final ErrorCode errorCode;
    private final String errorMessage;
    private boolean inProgress;

    public Resource(T data) {
        this.state = Status.SUCCESS;
        this.data = data;
        this.errorCode = ErrorCode.NO_ERROR;
        this.errorMessage = null;
    }

    public Resource(ErrorCode errorCode, String errorMessage) {
        this.state = Status.ERROR;
        this.data = null;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public Resource(Status state) {
        this.state = state;
        this.data = null;
        this.errorCode = ErrorCode.NO_ERROR;
        this.errorMessage = null;
    }

    public Status getState() {
        return state;
    }

    public boolean isSuccess() {
        return state == Status.SUCCESS;
    }

    public boolean hasData() {
        return data != null;
    }

    public T getData() {
        return data;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isHandled() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }
}
