/*
 * Receives status reports, either as a message alone or as a numeric state together with data.
 */
package com.solmetro.gd.callback;

public interface StatusCallback
{
    public void onStatus(String message);

    public void onStatus(int state, String data);
}
