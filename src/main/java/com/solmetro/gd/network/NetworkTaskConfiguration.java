/*
 * Holds the timing settings for get and post tasks: a base and a range for each, a
 * user-correlation flag, and the delay derived from them. The five-argument constructor draws both
 * delays at random through randomizeDelays, which may be called again later to redraw them, while
 * the seven-argument constructor stores the delays as given. Any field equal to -1 marks the
 * configuration invalid.
 */
package com.solmetro.gd.network;

import java.security.SecureRandom;
import java.util.Locale;

public final class NetworkTaskConfiguration {
	public int getBase;
	public int getRange;
	private boolean userCorrelation;
	public int postBase;
	public int postRange;
	private int getDelay;
	private int postDelay;

 	public NetworkTaskConfiguration (int getBase, int getRange, boolean userCorrelation, int postBase, int postRange){
 		this.getBase = getBase;
 		this.getRange = getRange;
 		this.userCorrelation = userCorrelation;
 		this.postBase = postBase;
 		this.postRange = postRange;
 		randomizeDelays();
	}

	public NetworkTaskConfiguration (int getBase, int getRange, boolean userCorrelation, int postBase, int postRange, int getDelay,  int postDelay){
		this.getBase = getBase;
		this.getRange = getRange;
		this.userCorrelation = userCorrelation;
		this.postBase = postBase;
		this.postRange = postRange;
		this.getDelay = getDelay;
		this.postDelay = postDelay;
	}

	final boolean isValid() {
 		return (getBase != -1
				&& getRange != -1
				&& postBase != -1
				&& postRange != -1
				&& getDelay != -1
				&& postDelay != -1);
	}

	// Each delay is its base plus a random offset below its range, if a range is set.
	public final void randomizeDelays(){
		// nextInt needs a positive bound, hence the check; with getBase 100 and getRange 50 the
		// delay falls between 100 and 149, while a range of 0 or less yields exactly the base.
		this.getDelay = (getRange > 0)? new SecureRandom().nextInt(getRange) + getBase : getBase;
		this.postDelay = (this.postRange > 0)? new SecureRandom().nextInt(postRange) + postBase : postBase;
	}

	/**
	 * Delays are left out of the comparison, so configurations that differ only in their drawn
	 * delays count as the same.
	 */
	final boolean sameAs(NetworkTaskConfiguration callConfig) {
 		if (callConfig == null) { return false; }
 		return (
 			callConfig.getBase == this.getBase &&
 			callConfig.getRange == this.getRange &&
 			callConfig.postBase == this.postBase &&
			callConfig.postRange == this.postRange &&
 			callConfig.userCorrelation == this.userCorrelation
 		);
	}

	public final int getPostDelay() {
		return this.postDelay;
	}

	@Override
	public final String toString() {
		return String.format(Locale.getDefault(), "NetworkTaskConfiguration " +
						"get[i/w]: [%d/%d] " +
						"post[i/w]: [%d/%d] " +
						"delay for get:[%d] delay for post:[%d] " +
						"is valid: %b &" +
						" userCorrelation: %b",
		this.getBase,
		this.getRange,
		this.postBase,
		this.postRange,
		this.getDelay,
		this.postDelay,
		this.isValid(),
		this.userCorrelation
		);
	}

	public final int getGetDelay() {
		return this.getDelay;
	}

	public final boolean isUserCorrelation() {
		return userCorrelation;
	}

}
