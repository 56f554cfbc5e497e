package com.solmetro.gt.icc;

/**
 * Set on the ReauthServer of an app that answers re-authentication requests; the IccManager keeps
 * it for the handler of incoming REAUTH_REQ messages.
 */
public interface ReauthServerListener {
}
