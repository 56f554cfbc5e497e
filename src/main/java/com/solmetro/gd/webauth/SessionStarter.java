/*
 * Runnable that calls start on a WebAuthenticationSession, so the session runs on its own thread.
 */
package com.solmetro.gd.webauth;

final class SessionStarter implements Runnable
{
    final WebAuthenticationSession session;

    SessionStarter(WebAuthenticationSession session)
    {
        this.session = session;
    }

    @Override
    public final void run()
    {
        session.start();
    }
}
