/*
 * Holds a PIN rule set (four character-class policies, a minimum length and an update flag) that
 * is filled through setters, and checks candidate PINs against it. Each doesPinMatch method tests
 * one rule. doesPinMatchAllPolicies joins them with short-circuit AND, so the first failing rule
 * ends the check. Character classes are found by ASCII code ranges in the private contains
 * helpers, so characters outside printable ASCII count toward no class. The policy getters are
 * read on every check, so all four policies must be set before any check or canUseNumericKeyboard
 * runs.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class SmartCredentialPinRules {
	
	private PinRulesValue digitPolicy;
    private PinRulesValue lowercasePolicy;
	private int minimumLength;
    private PinRulesValue specialCharactersPolicy;
	private PinRulesValue uppercasePolicy;
    private boolean pinUpdateAllowed;
	
	// Printable ASCII characters that are neither letters nor digits.
	private boolean containsSpecialCharacter(String pin) {
		if(pin == null || pin.trim().equals("")) {
			return false;			
		}
		
		for(int i=0; i<pin.length(); i++) {
			
			// The ranges are 32–47, 58–64, 91–96 and 123–126, so a space counts and "ab c" returns
			// true. A PIN of only spaces never reaches this loop because of the trim check above.
			if( (pin.charAt(i) > 31 && pin.charAt(i) < 48)
			 || (pin.charAt(i) > 57 && pin.charAt(i) < 65)
			 || (pin.charAt(i) > 90 && pin.charAt(i) < 97)
			 || (pin.charAt(i) > 122 && pin.charAt(i) < 127) ) {
				return true;
				
			}			
		}		
		return false;
	}
	
	private boolean containsLowercase(String pin) {
		if(pin == null || pin.trim().equals("")) {
			return false;			
		}

		for(int i=0; i<pin.length(); i++) {
			// Codes 97–122, 'a' to 'z'.
			if( (pin.charAt(i) > 96 && pin.charAt(i) < 123) ) {
				return true;
			}
		}
		return false;
	}
	
	private boolean containsUppercase(String pin) {
		if(pin == null || pin.trim().equals("")) {
			return false;			
		}

        for(int i=0; i<pin.length(); i++) {
			// Codes 65–90, 'A' to 'Z'.
			if( (pin.charAt(i) > 64 && pin.charAt(i) < 91) ) {
				return true;
			}
		}
		return false;
	}
	
	private boolean containsDigit(String pin) {        
		if(pin == null || pin.trim().equals("")) {
			return false;			
		}

        for(int i=0; i<pin.length(); i++) {
			// Codes 48–57, '0' to '9'.
			if( (pin.charAt(i) > 47 && pin.charAt(i) < 58) ) {
				return true;
			}
		}
		return false;
	}
	
    public boolean canUseNumericKeyboard() {
        // True only when digits are not forbidden and lowercase, uppercase and special characters
        // are all NOT_ALLOWED. The length rule plays no part here.
        if( (getDigitPolicy().equals(PinRulesValue.NOT_ALLOWED)==false 
         &&  getLowercasePolicy().equals(PinRulesValue.NOT_ALLOWED)==true 
         &&  getUppercasePolicy().equals(PinRulesValue.NOT_ALLOWED)==true 
         &&  getSpecialCharactersPolicy().equals(PinRulesValue.NOT_ALLOWED)==true) ) {
            return true;   
        }
        else {
            return false;
        }
    }
    
    public PinRulesValue getDigitPolicy() {
		return digitPolicy;
	}
    
    public boolean isPinUpdateAllowed() {
		return pinUpdateAllowed;
    }
    
	public PinRulesValue getLowercasePolicy() {
		return lowercasePolicy;
	}
        
	public int getMinimumLength() {
		return minimumLength;
	}
    
    public PinRulesValue getSpecialCharactersPolicy() {
		return specialCharactersPolicy;
    }

    public PinRulesValue getUppercasePolicy() {
		return uppercasePolicy;
	}
	
	public boolean doesPinMatchAllPolicies(String pin) {
		// A null or empty PIN is rejected before any policy getter is read, because of
		// short-circuit evaluation.
		return pin != null && !pin.equals("")
			   && doesPinMatchDigitPolicy(pin)
			   && doesPinMatchLengthPolicy(pin)
			   && doesPinMatchLowercasePolicy(pin)
			   && doesPinMatchSpecialCharactersPolicy(pin)
			   && doesPinMatchUppercasePolicy(pin);
	}
	
	public boolean doesPinMatchDigitPolicy(String pin) {
		// REQUIRED passes only if a digit is present, and NOT_ALLOWED only if none is. Any other
		// policy value passes both clauses. With REQUIRED, "abcd" fails and "ab1d" passes.
		return pin != null && !pin.equals("") 
		   && (getDigitPolicy().equals(PinRulesValue.REQUIRED) && containsDigit(pin)==true || !getDigitPolicy().equals(PinRulesValue.REQUIRED))
		   && (getDigitPolicy().equals(PinRulesValue.NOT_ALLOWED) && containsDigit(pin)==false || !getDigitPolicy().equals(PinRulesValue.NOT_ALLOWED));
	}
	
	public boolean doesPinMatchLengthPolicy(String pin) {
		// The allowed length runs from minimumLength up to 8 inclusive. With minimumLength 4,
		// "12345678" passes and "123456789" fails. If minimumLength is above 8, no PIN passes.
		return pin != null && !pin.equals("") 
		   && pin.length() >= getMinimumLength()
		   && pin.length() < 9;
	}

	public boolean doesPinMatchLowercasePolicy(String pin) {
		// Same REQUIRED and NOT_ALLOWED pattern as the digit rule, using the lowercase ranges.
		return pin != null && !pin.equals("") 
		   && (getLowercasePolicy().equals(PinRulesValue.REQUIRED) && containsLowercase(pin)==true || !getLowercasePolicy().equals(PinRulesValue.REQUIRED))
		   && (getLowercasePolicy().equals(PinRulesValue.NOT_ALLOWED) && containsLowercase(pin)==false || !getLowercasePolicy().equals(PinRulesValue.NOT_ALLOWED));
	}

    public boolean doesPinMatchSpecialCharactersPolicy(String pin) {
		// Same pattern using the special-character ranges. A space counts as special, so "1 23" is
		// rejected when this policy is NOT_ALLOWED.
		return pin != null && !pin.equals("") 
		   && (getSpecialCharactersPolicy().equals(PinRulesValue.REQUIRED) && containsSpecialCharacter(pin)==true || !getSpecialCharactersPolicy().equals(PinRulesValue.REQUIRED))
		   && (getSpecialCharactersPolicy().equals(PinRulesValue.NOT_ALLOWED) && containsSpecialCharacter(pin)==false || !getSpecialCharactersPolicy().equals(PinRulesValue.NOT_ALLOWED));
    }
	
	public boolean doesPinMatchUppercasePolicy(String pin) {
		// Same pattern using the uppercase ranges.
		return pin != null && !pin.equals("")
		   && (getUppercasePolicy().equals(PinRulesValue.REQUIRED) && containsUppercase(pin)==true || !getUppercasePolicy().equals(PinRulesValue.REQUIRED))
		   && (getUppercasePolicy().equals(PinRulesValue.NOT_ALLOWED) && containsUppercase(pin)==false || !getUppercasePolicy().equals(PinRulesValue.NOT_ALLOWED));
	}
	
	public void setDigitPolicy(PinRulesValue digitPolicy) {
		this.digitPolicy = digitPolicy;
	}
	
	public void setIsPinUpdateAllowed(boolean isPinUpdateAllowed) {
	    this.pinUpdateAllowed = isPinUpdateAllowed;
	}
 	
	public void setLowercasePolicy(PinRulesValue lowercasePolicy) {
		this.lowercasePolicy = lowercasePolicy;
	}

	/**
	 * No range check is made here. The value is read only by doesPinMatchLengthPolicy.
	 */
	public void setMinimumLength(int minimumLength) {
		this.minimumLength = minimumLength;
	}
	
	public void setSpecialCharactersPolicy(PinRulesValue specialCharactersPolicy) {
		this.specialCharactersPolicy = specialCharactersPolicy;
	}

	public void setUppercasePolicy(PinRulesValue uppercasePolicy) {
		this.uppercasePolicy = uppercasePolicy;
	}
}
