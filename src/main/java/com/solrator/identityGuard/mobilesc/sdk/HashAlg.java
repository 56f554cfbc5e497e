package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

public class HashAlg implements Serializable {
    
    public static final HashAlg SHA1   = new HashAlg("SHA-1");
    public static final HashAlg SHA224 = new HashAlg("SHA-224");
    public static final HashAlg SHA256 = new HashAlg("SHA-256");
    public static final HashAlg SHA384 = new HashAlg("SHA-384");
    public static final HashAlg SHA512 = new HashAlg("SHA-512");
    public static final HashAlg MD5    = new HashAlg("MD5");
    
    /**
     * Map a string to the corresponding HashAlg enum
     * 
     * @param name String representing the HashAlg enum value.
     * @return a HashAlg enum
     */
    public static HashAlg valueOf(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        
        for(int i=0; i<values.length; i++) {
            if(values[i].toString().equals(name)) {
                return values[i];
            }
        }
        
        throw new IllegalArgumentException("No constant found for " + name);
    }
    
    /**
     * Returns the enum value name.
     * 
     * @return the value name.
     */
    public String toString() {
        return name;
    }
    
    private HashAlg(String name) {
        this.name = name;
    }
    
    private final String name;
    private static final HashAlg [] values = new HashAlg[] {
        SHA1, SHA224, SHA256, SHA384, SHA512, MD5 
    };
}
