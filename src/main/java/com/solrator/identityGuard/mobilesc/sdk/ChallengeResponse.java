package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The user's answer to a security challenge.
 */
public enum ChallengeResponse {
    CONFIRM,
    CANCEL
}
