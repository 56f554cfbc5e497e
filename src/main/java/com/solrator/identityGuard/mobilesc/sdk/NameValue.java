package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

public class NameValue implements Serializable {
    /**
     * Construct a Name Value pair
     * 
     * @param name the name
     * @param value the value
     */
    public NameValue(String name, String value) {
        this.name  = name;
        this.value = value;  
    }
    
    /**
     * Get the name
     * 
     * @return String the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Get the value
     * 
     * @return String the value
     */
    public String getValue() {
        return value;
    }
    
    /**
     * Set the name 
     * 
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Set the value
     * 
     * @param value the value
     */
    public void setValue(String value) {
        this. value = value;
    }
    
    private String name;
    private String value; 
}
