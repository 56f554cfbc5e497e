package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

public class PinPromptPolicy implements Serializable {
    
    /**
     * Map a string to the corresponding PinPromptPolicy enum
     * 
     * @param name String representing the PinPromptPolicy enum value.
     * @return a PinPromptPolicy enum
     */
    public static PinPromptPolicy valueOf(String name) {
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
    
    private PinPromptPolicy(String name) {
        this.name = name;
    }
    
    public static final PinPromptPolicy TRANSACTION = new PinPromptPolicy("TRANSACTION");
    public static final PinPromptPolicy SESSION     = new PinPromptPolicy("SESSION");
    
    private final String name;
    private static final PinPromptPolicy [] values = new PinPromptPolicy[] {
        TRANSACTION, SESSION
    };
}
