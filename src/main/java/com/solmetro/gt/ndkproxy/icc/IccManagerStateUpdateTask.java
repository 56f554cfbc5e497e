/*
 * Delivers one IccManagerState to a listener when run. It does so only if
 * IccManager.getInstance().checkStateListener accepts that listener at run time, so a listener
 * rejected after construction gets no update.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.icc.IccManagerState;
import com.solmetro.gt.icc.IccManagerStateListener;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class IccManagerStateUpdateTask implements Runnable 
{
	IccManagerState mState;
	IccManagerStateListener mStateListener;

	IccManagerStateUpdateTask(IccManagerStateListener stateListener, IccManagerState state) {
		mState = state;
		mStateListener = stateListener;
	}
	
	private static final String TAG = "IccManagerStateUpdateTask";

	@Override
	public void run() 
	{
		GTLog.DBGPRINTF(16, TAG, "run() IN\n");
		
		if (IccManager.getInstance().checkStateListener(mStateListener)) {
			mStateListener.onStateUpdate(mState);
		}
		
		GTLog.DBGPRINTF(16, TAG, "run() OUT\n");		
	}
}
