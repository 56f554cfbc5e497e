/*
 * String constants naming the browser authorization fields: computer name, browser type, success
 * flag, date, public key and browser ID.
 */
package com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser;

public class AuthorizeBrowserUtil {

    public static String COMPUTER_NAME =  "computerName";
    public static String BROWSER_TYPE =  "browserType";
    public static String SUCCESS =  "success";
    public static String DATE =  "date";
    public static String PUBLIC_KEY =  "publicKey";
    public static String BROWSER_ID =  "browserId";

}
