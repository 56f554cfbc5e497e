/*
 * Carries the outcome of an operation: a success flag, an optional message, a numeric code, a
 * completion flag and an array of result objects. Every constructor starts data as an empty array
 * and message as null unless one is passed, code at 0 unless the four-argument form is used, and
 * complete at true unless given. complete is fixed once built, while success, message, code and
 * data can be changed through setters.
 */
package com.garrobex.ema.ui.task_manager;

import java.util.Arrays;

public class ReturnData
{
    private final boolean complete;
    private String message;
    private boolean success;
    private int code;
    private Object[] data;

    public ReturnData(boolean success)
    {
        this.success = success;
        this.message = null;
        this.complete = true;
        this.code = 0;
        this.data = new Object[0];
    }

    public ReturnData(boolean success, String message)
    {
        this.success = success;
        this.message = message;
        this.complete = true;
        this.code = 0;
        this.data = new Object[0];
    }

    public ReturnData(boolean success, String message, boolean complete, int code)
    {
        this.success = success;
        this.message = message;
        this.complete = complete;
        this.code = code;
        this.data = new Object[0];
    }

    public ReturnData(boolean success, boolean complete)
    {
        this.success = success;
        this.message = null;
        this.complete = complete;
        this.code = 0;
        this.data = new Object[0];
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setData(Object[] data)
    {
        // Stores a shallow copy, so later writes to the caller's array don't show here, but the
        // objects inside are shared. A null argument is kept as null, and getData then returns
        // null instead of an empty array.
        this.data = data != null ? Arrays.copyOf(data, data.length) : data;
    }

    public boolean isComplete()
    {
        return this.complete;
    }

    public void setNote(String note)
    {
        // Don't do anything with this;
    }

    public boolean getSuccess()
    {
        return success;
    }

    public int getCode()
    {
        return code;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Returns the stored array itself, so writes into it change this object's data.
     */
    public Object[] getData()
    {
        return data;
    }
}
