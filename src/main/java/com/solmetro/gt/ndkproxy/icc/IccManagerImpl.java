/*
 * Starts one background HandlerThread whose handler executes Runnables passed as Message.obj, and
 * lets the host Service block until that thread is up. blackStart creates the thread, marks the
 * object initialized, wakes any thread waiting in onStartCommand and queues a GTInitTask. The
 * _initialized flag, guarded by this object's monitor, is the state the two methods share.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import com.solmetro.gt.ndkproxy.util.GTLog;

final class IccManagerImpl {
	private static final String TAG = "IccManagerImpl";
	// target we publish for clients to send messages to IncomingHandler.
	Messenger _serviceThreadMessenger = null;
 
	private HandlerThread handlerThread = null;
	private boolean _initialized = false;

	/**
	 * Runs msg.obj on the looper thread when it is a Runnable and otherwise only logs, so tasks
	 * execute one at a time in the order received.
	 */
	static class IncomingHandler extends Handler {
		public IncomingHandler(Looper looper) {
			super(looper);
		}
 
		@Override
		public void handleMessage(Message msg) {
			GTLog.DBGPRINTF(16, TAG,"GTICCService.IncomingHandler.handleMessage: " + msg + "\n");
			final Object obj = msg.obj;
			if(obj!=null && obj instanceof Runnable){
				((Runnable)obj).run();
			}
		}
	}
		  
	void blackStart()
	{
		GTLog.DBGPRINTF(16, TAG, "blackStart() IN\n");
		// handlerThread is checked outside the lock; a repeat call after a successful start takes
		// the else branch and does nothing.
		if (handlerThread == null)
		{
			// Initialization is allowed only once.
			synchronized (this) {
				if (_initialized) {
					GTLog.DBGPRINTF(16, TAG, "******* GT ICC Service: initialization for the second time is not allowed!\n");
					return;
				}
			}
			
			GTLog.DBGPRINTF(16, TAG, "blackStart() - starting handler thread\n");
			handlerThread = new HandlerThread("GT IccManager Service", Process.THREAD_PRIORITY_BACKGROUND);
			handlerThread.start();

			// getLooper blocks until the new thread has prepared its looper, so the handler built
			// below is attached to a running looper.
			final Looper l = handlerThread.getLooper();

			// Setting the flag and calling notifyAll releases threads blocked in onStartCommand.
			synchronized (this) {
				_initialized = true;
				notifyAll();
			}
			
			_serviceThreadMessenger = new Messenger(new IncomingHandler(l));
			try {
				final Message temp = Message.obtain();
				// GTInitTask is the first task this method places on the service thread's queue.
				temp.obj = new GTInitTask();
				_serviceThreadMessenger.send(temp);
			}
			catch (RemoteException e) {
				throw new RuntimeException("RemoteException during service thread initialization: ", e);	
			}
		}
		else{
			GTLog.DBGPRINTF(16, TAG, "******* GT ICC Service: service thread already started, no action\n");
		}
		GTLog.DBGPRINTF(16, TAG, "blackStart() OUT\n");
	}
	
	/**
	 * Mirrors Service.onStartCommand; blocks until the service thread is initialized.
	 */
	int onStartCommand(Intent intent, int flags, int startId) {
		GTLog.DBGPRINTF(16, TAG,"onStartCommand(" + intent + ", " + flags + ", " + startId + "): service is initialized, returning\n");
		// If Service sends onStartCommand before the service is initialized, wait for the service 
		// thread to initialize itself.
		synchronized (this) {
			// The loop rechecks the flag after every wake-up, and an InterruptedException is
			// ignored, so interruption never ends the wait early.
			while (_initialized == false) {
				try {
					wait();
				} catch (InterruptedException e) { 	}
			}
		}
		GTLog.DBGPRINTF(16, TAG,"onStartCommand: service is initialized, returning\n");
		// START_NOT_STICKY tells Android not to recreate the service after its process is killed
		// unless start intents are pending.
		return Service.START_NOT_STICKY;
	}

}
