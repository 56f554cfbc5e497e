package com.samsung.android.knox.keystore;

import java.util.Objects;

// Stand-in for the Samsung Knox SDK's PermissionApplicationPrivateKey on a device that has no Knox.
public class PermissionApplicationPrivateKey {

    private final String packageName;
    private final String host;
    private final int port;
    private final String alias;

    public PermissionApplicationPrivateKey(String packageName, String host, int port, String alias) {
        this.packageName = packageName;
        this.host = host;
        this.port = port;
        this.alias = alias;
    }

    // Two grants are the same grant when all four parts match, so a grant can be removed by an equal one.
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PermissionApplicationPrivateKey)) {
            return false;
        }
        PermissionApplicationPrivateKey key = (PermissionApplicationPrivateKey) other;
        return port == key.port && Objects.equals(packageName, key.packageName)
                && Objects.equals(host, key.host) && Objects.equals(alias, key.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, host, port, alias);
    }
}
