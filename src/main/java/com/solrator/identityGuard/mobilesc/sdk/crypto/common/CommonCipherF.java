/*
 * Final cipher that fixes CommonCipherBase to a CipherKeyF key and 64.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public final class CommonCipherF extends CommonCipherBase
{
	
	public CommonCipherF()
	{
		super(new CipherKeyF(), 64);
	}
	
}
