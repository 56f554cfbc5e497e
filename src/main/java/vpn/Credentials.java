/*
 * Holds four login values that are fixed at construction and exposed only through getters.
 */
package vpn;

public class Credentials {
    private final String domain;
    private final String password;
    private final String realm;
    private final String user;

    /**
     * Arguments are taken in domain, user, password, realm order, not in the getters' order.
     */
    public Credentials(String str, String str2, String str3, String str4) {
        this.domain = str;
        this.user = str2;
        this.password = str3;
        this.realm = str4;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUser() {
        return this.user;
    }

    public String getRealm() {
        return this.realm;
    }

    public String getDomain() {
        return this.domain;
    }
}
