/*
 * Obtains a device ID through a state machine that checks local storage, then asks other provider
 * apps through bound services, then generates one locally. Each stage runs in an AsyncTask whose
 * onPostExecute either delivers the ID or sets the next state and calls processState again. A
 * found or generated ID is saved to shared preferences and passed to doDeviceIDCallback. A
 * generated ID is also broadcast to each provider package found during the search. The search and
 * calculation stages share mProviderCount and mProviderList.
 */
package com.solmetro.gt.deviceid.control;

import android.content.Intent;
import android.os.AsyncTask;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.deviceid.algorithm.ProviderObject;
import com.solmetro.gt.deviceid.algorithm.ProviderSelectorAlgorithm;
import com.solmetro.gt.deviceid.broadcastreceiver.DeviceIDReceiver;
import com.solmetro.gt.deviceid.consumer.DeviceIDConsumer;
import com.solmetro.gt.deviceid.consumer.DeviceIDConsumerListener;
import com.solmetro.gt.deviceid.crypto.DeviceIdGenerator;
import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;
import com.solmetro.gt.deviceid.storage.DeviceIDStore;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceIDControlImpl_Android_BBDDeviceID extends DeviceIDControlImpl_Android_Base {
	protected static final String TAG = "GTDeviceID::DeviceIDControlImpl::";

	/**
	 * Action and extra key for the broadcast that sends a generated ID to provider packages.
	 */
	private static final String BROADCAST_ID_ACTION = "com.garrobex.bbd.intent.action.ACTION_ID_BROADCAST";
	private static final String DEVICE_ID_INTENT_OBJECT = "DeviceIDObject";
	/** How long the search waits for a bound provider's answer before trying the next one. */
	private static final long PROVIDER_RESULT_TIMEOUT_MS = 5000;

	private enum STATE {
		STATE_INIT, STATE_STORED, STATE_SEARCHING, STATE_CALCULATING, STATE_WAITING
	}

	private STATE mState;
	private int mProviderCount;
	private List<ProviderObject> mProviderList;

	private void setState(STATE state) {
		mState = state;
	}

	public DeviceIDControlImpl_Android_BBDDeviceID() {
		setState(STATE.STATE_INIT);
	}

	/**
	 * When true, the calculating stage parks in STATE_WAITING without generating an ID or calling
	 * back.
	 */
	protected boolean canEnterWaitingState() {
		return DeviceIdGenerator.hasRegisteredForDeviceID();
	}

	public void deleteBBDDeviceID() {
		DeviceIDStore didStore = new DeviceIDStore();
		didStore.removeDeviceIdFromSharedPref();
	}

	@Override
	protected void doObtainDeviceID() {
		// Resetting the count means a pass that skips the search stage sends no broadcast after
		// calculating.
		mProviderCount = 0;
		processState();
	}

	/**
	 * Receives an ID broadcast by another app; an empty ID leaves storage and state untouched.
	 */
	public void updateBroadcastedDeviceID(String deviceID, DeviceIDReceiver deviceIDReceiver) {
		GTLog.DBGPRINTF(16, TAG + "updateBroadcastedDeviceID" + deviceID + "\n");
		if (!deviceID.isEmpty()) {
			String detail = "DeviceID Broadcasted " + System.currentTimeMillis();

			DeviceIDStore didStore = new DeviceIDStore();
			didStore.storeDeviceIdToSharedPref(deviceID, detail);
			setState(STATE.STATE_STORED);

			doDeviceIDCallback(deviceID);
		}

		// DO NOT forget unregister the receiver
		GTBaseContext.getInstance().getApplicationContext().unregisterReceiver(deviceIDReceiver);
	}

	private void processState() {

		// STATE_STORED re-reads storage just as STATE_INIT does, so a stored ID is reported again
		// on every request.
		switch (mState) {
			case STATE_INIT:
			case STATE_STORED:
				GTLog.DBGPRINTF(16, mState == STATE.STATE_INIT ? TAG + "processState() STATE_INIT \n" : TAG + "processState() STATE_STORED \n");
				CheckStorageTask checkStorageTask = new CheckStorageTask(this);
				checkStorageTask.execute();
				break;
			case STATE_SEARCHING:
				GTLog.DBGPRINTF(16, TAG + "processState() STATE_SEARCHING \n");

				ProviderSelectorAlgorithm providerSelector = new ProviderSelectorAlgorithm();
				List<ProviderObject> providerList = providerSelector.getPotentialProviders();
				mProviderList = providerList;

				// The count may include this app's own package, which the search skips, but it
				// still lets the calculation stage broadcast.
				mProviderCount = providerList.size();

				if (mProviderCount > 0) {
					// start task to get Device ID
					SearchProvidersTask searchProvidersTask = new SearchProvidersTask(this);
					searchProvidersTask.execute(providerList);
				}
				else {
					GTLog.DBGPRINTF(16, TAG + "ProcessState STATE_SEARCHING No other BBD Apps to search for DeviceID \n setState - STATE_CALCULATING \n");
					setState(STATE.STATE_CALCULATING);
					// Runs the calculating stage directly on the same call, without another task.
					processState();
				}
				break;
			case STATE_CALCULATING:
				if (canEnterWaitingState()) {
					setState(STATE.STATE_WAITING);
				}
				else {
					GTLog.DBGPRINTF(16, TAG + "processState() STATE_CALCULATING \n");
					CalculateDeviceIdTask calculateDeviceIdTask = new CalculateDeviceIdTask(this);
					calculateDeviceIdTask.execute();
				}
				break;
			// Waiting does nothing, so a request made in this state produces no callback.
			case STATE_WAITING:
				GTLog.DBGPRINTF(16, TAG + "processState() STATE_WAITING \n");
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the stored ID off the main thread; an empty result counts as nothing stored.
	 */
	static final class CheckStorageTask extends AsyncTask<Void, Void, String> {
		private DeviceIDControlImpl_Android_BBDDeviceID owner;

		public CheckStorageTask(DeviceIDControlImpl_Android_BBDDeviceID owner) {
			this.owner = owner;
		}

		@Override
		protected String doInBackground(Void... params) {
			String deviceID = "";

			DeviceIDStore didStore = new DeviceIDStore();
			deviceID = didStore.readDeviceIdFromSharedPref();

			return deviceID;
		}

		@Override
		protected void onPostExecute(String deviceID) {
			super.onPostExecute(deviceID);

			if (!deviceID.isEmpty()) {
				GTLog.DBGPRINTF(16, TAG + "CheckStorageAsyncTask DeviceId Stored \n");

				owner.setState(STATE.STATE_STORED);
				owner.doDeviceIDCallback(deviceID);
			}
			else {
				GTLog.DBGPRINTF(16, TAG + "CheckStorageAsyncTask No DeviceId locally stored processNextState STATE_SEARCHING \n");
				owner.setState(STATE.STATE_SEARCHING);
				owner.processState();
			}
		}
	}

	/**
	 * Asks providers one at a time on a background thread, blocking on resultRef until
	 * DeviceIDConsumer calls onResult or the timeout passes.
	 */
	static final class SearchProvidersTask extends AsyncTask<List<ProviderObject>, Void, Void> implements DeviceIDConsumerListener {
		private AtomicReference<BBDDeviceIDObject> resultRef;
		private boolean resultReceived = false;
		private String foundPackage;
		BBDDeviceIDObject foundObject;
		private DeviceIDControlImpl_Android_BBDDeviceID owner;

		public SearchProvidersTask(DeviceIDControlImpl_Android_BBDDeviceID owner) {
			this.owner = owner;
		}

		@Override
		public Void doInBackground(List<ProviderObject>... params) {

			foundObject = new BBDDeviceIDObject("", 0);
			foundPackage = "";

			String deviceID = "";
			List<ProviderObject> providerList = params[0];

			int count = providerList.size();
			GTLog.DBGPRINTF(16, TAG + "SearchingProvidersAsyncTask: Number Providers = " + count + "\n");

			for (int i = 0; i < count; i++) {

				String packageName = providerList.get(i).getPackageName();
				// This app's own package is skipped so it never binds to itself.
				if (!packageName.equals(GTBaseContext.getInstance().getApplicationContext().getPackageName())) {
					String serviceName = providerList.get(i).getComponentName();
					GTLog.DBGPRINTF(16, TAG + "SearchingProvidersAsyncTask retrieving DeviceId from  " + packageName + " using Service " + serviceName + "\n");
					// The reference is created lazily and serves as the monitor for both this wait
					// and onResult.
					if (resultRef == null) {
						resultRef = new AtomicReference<BBDDeviceIDObject>(foundObject);
					}
					// Reset before each request so an earlier provider's answer does not end this
					// wait.
					resultReceived = false;
					if (DeviceIDConsumer.getInstance().requestDeviceId(this, packageName, serviceName)) {
						synchronized (resultRef) {
							try {
								long deadline = System.currentTimeMillis() + PROVIDER_RESULT_TIMEOUT_MS;
								// The loop recomputes the remaining time after each wakeup; for
								// example, woken after 1200 ms without a result, it waits about
								// 3800 ms more.
								while (resultReceived == false && System.currentTimeMillis() < deadline) {
									resultRef.wait(deadline - System.currentTimeMillis());
								}
							}
							catch (InterruptedException e) {
								GTLog.DBGPRINTF(12, "Error: ID searching is failed");
							}
							// A provider that never answered counts as one without an ID.
							foundObject = resultReceived ? resultRef.get() : new BBDDeviceIDObject("", 0);
							// Emptied after reading so that each provider's answer is consumed
							// only once.
							resultRef.set(null);
							deviceID = foundObject.getDeviceId();
						}

						// The first non-empty ID ends the search, and foundPackage records its
						// source.
						if (!deviceID.isEmpty()) {
							foundPackage = packageName;
							break;
						}
					}
					else {
						// A failed bind drops the reference; the next provider gets a new one at
						// the lazy creation above.
						foundObject = new BBDDeviceIDObject("", 0);
						resultRef = null;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			// foundObject is never null here because doInBackground always assigns it.
			String deviceID = foundObject.getDeviceId();

			if (!deviceID.isEmpty()) {
				GTLog.DBGPRINTF(16, TAG + "SearchingProvidersAsyncTask DeviceId Retrieved \n");

				String detail = foundPackage + " " + System.currentTimeMillis();

				DeviceIDStore didStore = new DeviceIDStore();
				didStore.storeDeviceIdToSharedPref(deviceID, detail);
				owner.setState(STATE.STATE_STORED);

				owner.doDeviceIDCallback(deviceID);
			}
			else {
				GTLog.DBGPRINTF(16, TAG + "SearchingProvidersAsyncTask No DeviceId Retrieved processNextState - STATE_CALCULATING \n");
				owner.setState(STATE.STATE_CALCULATING);
				owner.processState();
			}
		}

		@Override
		public void onResult(BBDDeviceIDObject object, boolean error) {
			// Answers arriving while no reference exists are dropped.
			if (resultRef != null) {
				synchronized (resultRef) {
					resultReceived = true;
					resultRef.set(object);
					resultRef.notify();
				}
			}
		}
	}

	/**
	 * Generates an ID in the background; an empty result changes no state and makes no callback.
	 */
	static final class CalculateDeviceIdTask extends AsyncTask<Void, Void, String> {
		private DeviceIDControlImpl_Android_BBDDeviceID owner;

		public CalculateDeviceIdTask(DeviceIDControlImpl_Android_BBDDeviceID owner) {
			this.owner = owner;
		}

		@Override
		protected String doInBackground(Void... params) {
			String deviceID = "";

			GTLog.DBGPRINTF(16, TAG + "CalculatingDeviceIDAsyncTask DeviceId Generated \n");

			DeviceIdGenerator didGen = new DeviceIdGenerator();
			deviceID = didGen.generateDeviceId().getDeviceId();

			return deviceID;
		}

		@Override
		protected void onPostExecute(String deviceID) {
			super.onPostExecute(deviceID);

			if (!deviceID.isEmpty()) {
				String detail = "Generated " + System.currentTimeMillis();
				DeviceIDStore didStore = new DeviceIDStore();
				didStore.storeDeviceIdToSharedPref(deviceID, detail);

				owner.setState(STATE.STATE_STORED);

				// Broadcasts only when this pass's search listed providers, sending one
				// package-targeted intent to each listed provider.
				if (owner.mProviderCount > 0) {
					GTLog.DBGPRINTF(16, TAG + "sendDeviceIDBroadcast" + deviceID + "\n");
					for (ProviderObject provider : owner.mProviderList) {
						Intent bbdDeviceIDIntent = new Intent();
						bbdDeviceIDIntent.setAction(BROADCAST_ID_ACTION);
						bbdDeviceIDIntent.setPackage(provider.getPackageName());
						bbdDeviceIDIntent.putExtra(DEVICE_ID_INTENT_OBJECT, new BBDDeviceIDObject(deviceID, 1001));
						GTBaseContext.getInstance().getApplicationContext().sendBroadcast(bbdDeviceIDIntent);
					}
				}

				owner.doDeviceIDCallback(deviceID);
			}
		}
	}
}
