package com.solmetro.gd.reauth2;

/**
 * Each pending registration is notified at most once, then removed from the manager's list.
 */
public interface ReAuthListener {

    /**
     * Receives the outcome of a re-authentication request.
     *
     * @param requestId The id of the request the result belongs to.
     * @param result    The re-authentication result.
     * @param errorInfo Optional error description.
     * @param canRetry  Flag passed along with the result.
     */
    public void onReAuthResult(String requestId, String result, String errorInfo, boolean canRetry);
}
