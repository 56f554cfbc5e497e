/*
 * Final cipher that fixes CommonCipherBase to a CipherKeyG key and 64.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public final class CommonCipherG extends CommonCipherBase
{
	
	public CommonCipherG()
	{
		super(new CipherKeyG(), 64);
	}
	
}
