package com.solrator.identityGuard.mobilesc.sdk.util.rootcheck;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import com.scottyab.rootbeer.RootBeer;

public class RootBeerRootCheck {
	
	private static RootBeerRootCheck instance = null;
	
	public static RootBeerRootCheck getInstance()
	{
		if(instance == null)
		{
			instance = new RootBeerRootCheck();
		}
		
		return instance;
	}

	/**
	 * A new RootBeer is built from appContext on every call. The method returns isRooted's result and
	 * logs only when that result is true.
	 */
	public boolean isRootedByRootBeer(Context appContext) {
		RootBeer rootBeerRootCheck = new RootBeer(appContext);
		if (rootBeerRootCheck.isRooted()) {
			LogHelper.logInfo(RootBeerRootCheck.class.getSimpleName(), "Device identified as rooted when checking RootBeer lib status");
			return true;
		}else{
			return false;
		}
	}
}
