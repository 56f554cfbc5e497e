package com.solrator.identityGuard.mobilesc.sdk;

public class PinRulesValue {
    /**
     * Map a string to the corresponding PinRulesValue enum
     * 
     * @param value String representing the PinRulesValue enum value.
     * @return a PinRulesValue enum
     */
    public static PinRulesValue valueOf(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        
        for(int i=0; i<values.length; i++) {
            if(values[i].toString().equals(value)) {
                return values[i];
            }
        }
        
        throw new IllegalArgumentException("No constant found for " + value);
    }
    
    /**
     * Returns the enum value name.
     * 
     * @return the value name.
     */
    public String toString() {
        return value;
    }
    
    private PinRulesValue(String value) {
        this.value = value;
    }
    
    public static final PinRulesValue NOT_ALLOWED = new PinRulesValue("NOT_ALLOWED");
    public static final PinRulesValue ALLOWED     = new PinRulesValue("ALLOWED");
    public static final PinRulesValue REQUIRED    = new PinRulesValue("REQUIRED");
    
    private final String value;
    private static final PinRulesValue [] values = new PinRulesValue[] {
        NOT_ALLOWED, ALLOWED, REQUIRED
    };  
}
