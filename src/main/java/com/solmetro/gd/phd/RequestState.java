package com.solmetro.gd.phd;

import com.solmetro.gd.bis.RequestMonitor;

/**
 * Pending flag of a request that waits for its token.
 */
public class RequestState implements RequestMonitor {
    public void setPending(boolean pending) {
    }
}
