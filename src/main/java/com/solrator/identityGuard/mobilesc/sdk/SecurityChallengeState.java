package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

/**
 * The current state of a security challenge.
 */
public class SecurityChallengeState implements Serializable
{
	/**
	 * The string value is the external form used by toString, valueOf and the "state" JSON key.
	 */
	private final String value;
	
	private SecurityChallengeState(String value)
	{
		this.value = value;
	}
	
	/**
	 * The challenge has been received by the client application.
	 */
	public static final SecurityChallengeState POLLED = new SecurityChallengeState("POLLED");
	/**
	 * The security challenge has been presented to the user.
	 */
	public static final SecurityChallengeState FETCHED = new SecurityChallengeState("FETCHED");
	/**
	 * The challenge has had its challenge response set.
	 */
	public static final SecurityChallengeState COMPLETED = new SecurityChallengeState("COMPLETED");
	
	/**
	 * All the valid state values.
	 */
	private static final SecurityChallengeState[] values={
		POLLED,FETCHED,COMPLETED
	};
	
	/**
	 * Returns the String representation of the state value.
	 */
	public String toString()
	{
		return value;
	}
	
	/**
	 * Gets the SecurityChallengeState object for a specified string value.  An IllegalArgumentException is thrown if no state has that value.
	 * @param arg The String value.
	 * @return The SecurityChallengeState object.
	 */
	public static SecurityChallengeState valueOf(String arg)
	{
		// Lookup is exact and case-sensitive. For example, "polled" throws
		// IllegalArgumentException while "POLLED" returns POLLED.
		if(arg == null) 
		{
			throw new NullPointerException();
		}
		
		for(int i=0; i<values.length; i++)
		{ 
			if(values[i].toString().equals(arg)) 
			{
				return (values[i]);
			}
		}
		throw new IllegalArgumentException("No constant found for " + arg);
	}
	
	/**
	 *  Checks if two SecurityChallengeState objects have the same value.
	 */
    public boolean equals(Object arg)
    { 
    	// Equality is by value, since a deserialised state is a separate object from the constant.
    	if (this == arg) return true; 
    	if ((arg == null) || (getClass() != arg.getClass())) return false; 
    	SecurityChallengeState ref = (SecurityChallengeState) arg; 
    	return (value != null) ? value.equals(ref.value) : ref.value == null; 
    } 
    
    /**
     * Returns the hashcode of the string representation of the object.
     */
    public int hashCode()
    {
    	// Matches equals: equal values give equal hash codes.
    	return (value != null) ? value.hashCode() : 0; 
    }
}
