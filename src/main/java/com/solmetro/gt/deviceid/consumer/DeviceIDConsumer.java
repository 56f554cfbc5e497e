/*
 * Binds to a device-ID provider service in another package, reads one BBDDeviceIDObject over the
 * binder interface, unbinds, and hands the object to a listener. A single shared instance holds
 * the current connection and listener, so a new request unbinds any earlier connection and
 * replaces the listener. The answer arrives asynchronously in onServiceConnected, which releases
 * the connection before calling onResult. If the remote call fails, the listener gets the last
 * stored object with the error flag set.
 */
package com.solmetro.gt.deviceid.consumer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;
import com.solmetro.gt.deviceid.provider.IDeviceIDInterface;
import com.solmetro.gt.ndkproxy.util.GTLog;

public class DeviceIDConsumer
{
	
	private static final String TAG = "GTDeviceID::DeviceIDConsumer::";
	
	private static DeviceIDConsumer _instance = null;
	
	private IDeviceIDInterface mDeviceIDService;
	private ServiceConnection mServiceConnection = null;
	
	private DeviceIDConsumerListener mDeviceIDConsumerListener;
	/**
	 * Starts as an empty ID with status 0, so an error callback before any successful read reports
	 * this empty object.
	 */
	private BBDDeviceIDObject mDeviceIDObject = new BBDDeviceIDObject("", 0);;
	
	private DeviceIDConsumer()
	{
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static DeviceIDConsumer getInstance()
	{
		if(_instance==null)
			_instance = new DeviceIDConsumer();
		return _instance;
	}
	
	/**
	 * Each call builds a fresh connection object; requestDeviceId keeps it in mServiceConnection
	 * so the same object can later be unbound.
	 */
	ServiceConnection getServiceConnection()
	{
		return(new ServiceConnection() 
		{
			public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
			{
				GTLog.DBGPRINTF(16, "GTDeviceID::DeviceIDConsumer::onServiceConnected \n");
				DeviceIDConsumer.this.mDeviceIDService = IDeviceIDInterface.Stub.asInterface(ibinder);
				try 
				{
					mDeviceIDObject = mDeviceIDService.getDeviceId();
					GTLog.DBGPRINTF(16, "GTDeviceID::DeviceIDConsumer::onServiceConnected DeviceId :"+ mDeviceIDObject.getDeviceId()+" Status : "+mDeviceIDObject.getDeviceIdStatus());
					// Unbinding comes before the listener call, so the connection is already
					// released when onResult runs.
					releaseServiceConnection();
					mDeviceIDConsumerListener.onResult(mDeviceIDObject, false);
				} 
				catch (RemoteException e)
				{
					GTLog.DBGPRINTF(16, "GTDeviceID::DeviceIDConsumer::onServiceConnected Exception!!! \n");
					e.printStackTrace();
					releaseServiceConnection();
					// mDeviceIDObject keeps whatever value it held before the failed call.
					mDeviceIDConsumerListener.onResult(mDeviceIDObject, true);
				}
				
			}

			// Only logs; mDeviceIDService keeps the stale proxy.
			public final void onServiceDisconnected(ComponentName componentname)
			{
				GTLog.DBGPRINTF(16, "GTDeviceID::DeviceIDConsumer::onServiceDisconnected \n");
			}
		});
	}
	
	private void releaseServiceConnection()
	{
		// Nulling the field afterwards makes repeated release calls no-ops.
		if (mServiceConnection != null)
		{
			GTBaseContext.getInstance().getApplicationContext().unbindService(mServiceConnection);
			mServiceConnection = null;
		}
	}
	
	public boolean requestDeviceId(DeviceIDConsumerListener iDeviceIDConsumerListener, String packageName, String serviceName)
	{
		// A missing context throws, unlike the invalid arguments below, which return false.
		if (GTBaseContext.getInstance().getApplicationContext() == null)
			throw new RuntimeException("context not set");
		
		if (iDeviceIDConsumerListener == null)
			return false;
		
		// Rejected here before the listener is replaced or any connection is touched; serviceName
		// is not checked.
		if (packageName == null || packageName.length() <= 0)
			return false;
						
		mDeviceIDConsumerListener = iDeviceIDConsumerListener;
		
		Intent intent = new Intent();
		intent.setClassName(packageName, serviceName);
		
		// The earlier connection is unbound but not nulled, because the field is overwritten
		// immediately.
		if (mServiceConnection != null)
		{
			GTBaseContext.getInstance().getApplicationContext().unbindService(mServiceConnection);
		}
		mServiceConnection = getServiceConnection();
		
		GTLog.DBGPRINTF(16, "GTDeviceID::DeviceIDConsumer::BIND SERVICE to " + packageName + "\n");
		boolean bReturn = GTBaseContext.getInstance().getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// When bindService returns false, nothing is bound and no onServiceConnected callback
		// follows, so the listener is never called for this request.
		if(!bReturn) 
		{
			GTLog.DBGPRINTF(12,"GTDeviceID::DeviceIDConsumer::BIND SERVICE to " + packageName + " FAILED \n");
			mServiceConnection = null;
			return false;
		}
		else
		{
			GTLog.DBGPRINTF(16,"GTDeviceID::DeviceIDConsumer:: BIND SERVICE to " + packageName + " SUCCESS \n");
			return true;
		}
	}
}
