/*
 * Holds a service bundle id and its IccVersion, exposed only through getters; the constructor
 * stores the sender values as the service values.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.icc.IccVersion;

public final class IccSession
{
	private String 		serviceBundleId;
	private IccVersion 		serviceVersion;
	
	public IccSession(String senderBundleId, IccVersion senderVersion)
	{
		serviceBundleId = senderBundleId;
		serviceVersion  = senderVersion;
	}
	
	public String getServiceBundleId()
	{
		return serviceBundleId;
	}
	
	public IccVersion getServiceVersion()
	{
		return serviceVersion;
	}
};
