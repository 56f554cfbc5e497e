package com.solmetro.gd.ndkproxy.auth.android;

/**
 * The fingerprint authenticator of the handlers.
 */
public class BBDAndroidMAuthenticator {
}
