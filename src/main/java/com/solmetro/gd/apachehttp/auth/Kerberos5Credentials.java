package com.solmetro.gd.apachehttp.auth;

import java.security.Principal;

import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;

/**
 * User name and password for Kerberos (Negotiate) authentication.
 */
public class Kerberos5Credentials implements Credentials {
    private final BasicUserPrincipal principal;
    private final String password;

    public Kerberos5Credentials(String user, String password, String host) {
        this.principal = new BasicUserPrincipal(user);
        this.password = password;
    }

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
