package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileUtils;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;
import com.solrator.identityGuard.mobilesc.sdk.util.SmartCredentialFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The smart credential store contains all the smart credentials for the smart credential application.
 * 
 * <p>The smart credential store maintains a list of all the smart credentials that are created via the 
 * smart credential SDK.  It can be used to create smart credentials and fetch existing smart credentials
 * that are stored on the device.</p>
 */
public class SmartCredentialStore 
{
	// the one and only instance of this
	private static SmartCredentialStore instance;

	/**
	 * Kept for the store's lifetime; each saveCredentials call writes through this context, which
	 * comes from the first getInstance call.
	 */
	private Context context;
	
	/**
	 * Held in insertion order. Callers of getSmartCredentials get a copy sorted by name, never
	 * this list itself.
	 */
	private ArrayList<SmartCredential> credentials;
	
	/**
	 * Guards only the load in the constructor. The synchronized methods and the loop in
	 * updateDeviceId lock on the store object itself, so holding this lock does not exclude them.
	 */
	private final Object lock = new Object();
	
	/**
	 * Get the storage file name
	 * @return the file name
	 */
	public static String getSmartCredentialStorageFileName() {
		// Read on each save, so a name changed after the store was built redirects later saves but
		// not the list already loaded.
		return storageFileName;
	}

	/**
	 * Set the storage file name
	 * 
	 * If set to an null or empty string value, it will be reset to the "default" value.
	 * 
	 * @param storageFileName new storage file location
	 */
	public static void setSmartCredentialStorageFileName(String storageFileName) {
		// Null or empty resets to the default name. A blank name such as "  " is not empty, so it
		// is stored as given.
		if (storageFileName == null || storageFileName.isEmpty()) {
			SmartCredentialStore.storageFileName = "SC_SmartCredentialStore";
			LogHelper.logDebug("Entrust SC SDK",
					"Changed storage file location to default");
			return;
		} else if (storageFileName.indexOf(File.separatorChar) > -1) {
			throw new IllegalArgumentException(
					"the filename cannot include a path component: "
							+ storageFileName);
		}

		SmartCredentialStore.storageFileName = storageFileName;
		LogHelper.logDebug("Entrust SC SDK",
				"Changed storage file location ...");
	}

	/**
	 * Only the first call's context is kept; later calls ignore their argument and return the same
	 * store. The static lock stops two first calls from building two stores.
	 */
	public synchronized static SmartCredentialStore getInstance(Context context)
	{
		if (instance == null) {
			instance = new SmartCredentialStore(context);
		}
		
		return instance;
	}
	
	/**
	 * Volatile so a name set on one thread is seen by the thread that loads or saves.
	 */
	private static volatile String storageFileName = "SC_SmartCredentialStore";

	/**
	 * Create a new smart credential store instance.
	 * 
	 * @param context the application context.
	 */
	@SuppressWarnings("unchecked")
	private SmartCredentialStore(Context context)
	{
		// set only when a factory based upgrade succeeded; triggers another save below
		boolean saveCredentialsRequired = false;
		synchronized (lock) {
			
			this.context = context;
			credentials = new ArrayList<SmartCredential>();
			
			LogHelper.logDebug("Entrust SC SDK",
					"Un-serializing smart credential list.");
			
			try {
				Object object = FileUtils.readObjectFromFile(context,
						SmartCredentialStore.storageFileName);

				// Null or any non-List content counts as corrupt; the catch below only logs,
				// leaving the store empty.
				if (!(object instanceof List)) {
					throw new Exception(SmartCredentialStore.storageFileName
							+ " contains corrupted data");
				}

				List<Object> list = (List<Object>) object;

				// set for every stored entry that is not a JSON string
				boolean upgradePerformed = false;
				// Stored entries are JSON strings in the current format. Any other kind counts as
				// an upgrade, and the file is rewritten as strings. Unknown kinds are dropped with
				// a warning.
				for (Object obj : list) {
					if (obj instanceof String) {
						String json = (String) obj;
						SmartCredential sc = new SmartCredential(json, context);
						credentials.add(sc);
					} 
					else if (obj instanceof SmartCredential) {
						SmartCredential smartCredentialOld = (SmartCredential) obj;
						// An exception from create or reloadVirtualCard here is not caught per
						// entry. It ends the loop, so later entries are not loaded and no rewrite
						// happens.
						SmartCredential smartCredentialUpgraded = smartCredentialOld.create(context);
						LogHelper
						.logError(
								"Entrust SC SDK",
								"Upgraded SmartCredential: {}",
								smartCredentialUpgraded.getName());
						// Explicitly reload the virtual smart card
						smartCredentialUpgraded.reload(context);
						credentials.add(smartCredentialUpgraded);
						upgradePerformed = true;
					}
					else if (obj instanceof SmartCredentialFactory) {
						// A failing factory is caught per entry, so only that entry is dropped and
						// the rest still load. The rewrite then leaves it out of the file.
						try {
							SmartCredentialFactory factoryOld = (SmartCredentialFactory) obj;
							SmartCredential smartCredentialUpgraded = factoryOld
									.create(context);
							LogHelper
							.logError(
									"Entrust SC SDK",
									"Upgraded SmartCredential: {}",
									smartCredentialUpgraded.getName());
							credentials.add(smartCredentialUpgraded);
							upgradePerformed = true;
							saveCredentialsRequired = true;
						} catch (IdentityGuardSCException e) {
							LogHelper
							.logError(
									e,
									"Entrust SC SDK",
									"Could not upgrade your stored SmartCredential to revision 3.1");
							upgradePerformed = true;
						}
					} 
					else {
						LogHelper
						.logWarn(
								"Entrust SC SDK",
								"Could not upgrade your stored SmartCredential to revision 3.1; it belongs to unsupported class: {}",
								obj.getClass().getName());
						upgradePerformed = true;
					}
				}
				
				// Old entries were found: delete the old file and store the current list again.
				if (upgradePerformed) {
					LogHelper
							.logError(
									"Entrust SC SDK",
									"Upgrade to 3.3 identified. Delete old identities file: {}",
									"SC_SmartCredentialStore");
					// Deletes the default file name, not storageFileName. The save that follows
					// writes the current list under storageFileName, which may be that same file.
					FileUtils.deleteFile(context, "SC_SmartCredentialStore");
					this.saveCredentials();
				}
				
			} catch (FileNotFoundException e) {
				LogHelper
						.logDebug(
								"Entrust SC SDK",
								"Smart credential list does not exist.  No smart credentials created yet.");
			} catch (Exception e) {
				LogHelper.logError(e, "Entrust SC SDK",
						"Error reading smart credential list");
			}
		}
		// Runs after the lock is released. Any factory upgrade also caused the save above, so the
		// file is written twice.
		if (saveCredentialsRequired) {
			LogHelper
					.logError(
							"Entrust SC SDK",
							"Updating the credential storage due to version upgrades ...");
			this.saveCredentials();
		}
	}
		
	/**
	 * Get smart credentials for writing to the identity store.
	 *
	 * @return List of String.
	 */
	private List<String> credentialsToJsonList()
	{
		LogHelper
				.logError("Entrust SC SDK",
						"Write Smartcredential list to JSON array file");
		// Returns null if any credential fails to convert, so the caller writes nothing and the
		// stored list stays as it was.
		List<String> list = new ArrayList<>();

		try {
			for (SmartCredential smartCredential : credentials) {
				list.add(smartCredential.toJSONString());
			}
		} catch (IdentityGuardSCException ex) {
			LogHelper.logError(ex, "Entrust SC SDK",
					"Unable to decode smart credential");
			return null;
		}

		return list;
	}

	/**
	 * Deletes a smart credential from the smart credential store.
	 * 
	 * @param sc The smart credential that is to be deleted.
	 */
	public synchronized void deleteSmartCredential(SmartCredential sc)
	{
		// Null and unknown credentials are ignored and nothing is saved. contains and remove match
		// by equals.
		if (sc == null) return;
		
		//
		// check to see if credential exists
		//
		if (credentials.contains(sc) == false) 
		{
			LogHelper.logError("Entrust SC SDK", "Attempt to delete unknown smart credential.");
			return;
		}
	
		//
		// delete smart crendetial out of store
		//
		credentials.remove(sc);
		this.saveCredentials();
		
	}

	private SmartCredential[] getSortedCredentials() {
		// Returns a sorted copy, so callers may reorder it without touching the store. A
		// credential with a null name makes the sort throw NullPointerException.
		SmartCredential[] response = new SmartCredential[credentials.size()];

		// copy credentials into response array
		credentials.toArray(response);

		// sort the response list by smart credential name
		Arrays.sort(response, Comparator.comparing(SmartCredential::getName));

		return response;
	}
	
	/**
	 * Creates a new smart credential with a the supplied name.
	 * 
	 * @param context The application context.
	 * @param name The name for the new smart credential.
	 * @return The new smart credential.
	 * @throws IdentityGuardSCException is thrown if the supplied name is not unique in the smart credential store 
	 *                   or is invalid.  Names must be at most 20 characters.
	 */
	public synchronized SmartCredential createSmartCredential(Context context, String name) throws IdentityGuardSCException
	{
		//
		// check for unique name
		//
		if (isSmartCredentialNameUnique(name) == false) throw new IdentityGuardSCException("The provided name '" + name + "' is invalid or is not unique.");
		
		//
		// create new smart credential
		//
	    SmartCredential newSC = new SmartCredential(context, name.trim());
	    
	    //
	    // add it to the store
	    //
	    credentials.add(newSC);
	    // Saved at once. A failed save is only logged, so the credential stays in memory even if
	    // it never reached the file.
	    this.saveCredentials();
	    
	    //
	    // return the new smart credential
	    //
	    return newSC;
	}
	
	/**
	 * Return the smart credential from the store with the given name.
	 * 
	 * <p>Note names are case insensitive.</p>.
	 * 
	 * @param name The name of the smart credential to return.
	 * @return  A smart credential with a matching name.  Null if a smart credential with that name does not exist.
	 */
	public SmartCredential getSmartCredentialWithName(String name)
	{
		//
		// check inputs
		//
		if (name == null || name.trim().length() == 0 || name.trim().length() > 20) return null;
		
		//
		// lookup and return smart credential
		//
		SmartCredential[] allSmartCredentials = this.getSmartCredentials();
		// getSmartCredentials returns null, not an empty array, when the store is empty.
		if (allSmartCredentials == null || allSmartCredentials.length == 0) return null;
		for (int i=0; i<allSmartCredentials.length; i++)
		{
			// Trimmed, case-insensitive match: " Work " finds "work". Lookups skip names longer
			// than 20 after trimming.
			if (allSmartCredentials[i].getName().equalsIgnoreCase(name.trim())) return allSmartCredentials[i];
		}
		
		//
		// smart credential not found
		//
		return null;
	}
	
	/**
	 * Return the smart credential from the store with the given serial number.
	 * 
	 * <p>Note serial numbers are case insensitive.</p>.
	 * 
	 * @param serialNumber The serial number of the smart credential to return.
	 * @return  A smart credential with a matching serial number.  Null if a smart credential with that serial number does not exist.
	 */
	public SmartCredential getSmartCredentialWithSerialNumber(String serialNumber)
	{
		//
		// check inputs
		//
		if (serialNumber == null || serialNumber.trim().length() == 0) return null;
		
		//
		// lookup and return smart credential
		//
		SmartCredential[] allSmartCredentials = this.getSmartCredentials();
		if (allSmartCredentials == null || allSmartCredentials.length == 0) return null;
		for (int i=0; i<allSmartCredentials.length; i++)
		{
			// Unlike names, serial numbers have no length limit. They are compared
			// case-insensitively after trimming.
			if (allSmartCredentials[i].getSerialNumber().equalsIgnoreCase(serialNumber.trim())) return allSmartCredentials[i];
		}
		
		//
		// smart credential not found
		//
		return null;
	}
	
	/**
	 * Return all smart credentials stored on this device.
	 * <p>Note the list is sorted by name before it is returned</p>
	 * 
	 * @return A list of smart credentials, or null if no credentials are stored on this device.
	 */
	public synchronized SmartCredential[] getSmartCredentials()
	{
		if (this.credentials == null) this.credentials = new ArrayList<>();
		// Callers must handle null for an empty store.
		return this.credentials.isEmpty() ? null : this.getSortedCredentials();
	}
	
	/**
	 * Replace the smart credential in the smart credential store that matches the smart credential sc by name.
	 * 
	 * @param sc The smart credential to replace.
	 */
	synchronized void replaceCredential(SmartCredential sc)
	{
		// Matches names case-sensitively, unlike the lookups. Every credential with that name is
		// replaced, sc is not added when none matches, and nothing is saved here.
		String name = sc.getName();
		
		SmartCredential[] allSmartCredentials = this.getSmartCredentials();
			
		// Loops over the sorted copy, so removing from and adding to credentials does not disturb
		// the iteration. An empty store makes this copy null.
		for (SmartCredential s : allSmartCredentials) {
				
			if (s.getName().equals(name))
			{
				credentials.remove(s);
				credentials.add(sc);
			}
		}
	}
	
	/**
	 * Saves all smart credentials to secure storage on this device.
	 */
	protected synchronized void saveCredentials()
	{
		// Writes a list of JSON strings, the form the constructor reads back as String entries.
		// Failures are only logged.
		LogHelper.logError("Entrust SC SDK", "Serializing smart credential list.");

		try {
			List<String> credentialsToJsonList = credentialsToJsonList();
			if (credentialsToJsonList != null) {
				FileUtils.writeObjectToFile(context,
						SmartCredentialStore.storageFileName,
						credentialsToJsonList);
			}
		} catch (Exception ex) {
			LogHelper.logError(ex, "Entrust SC SDK",
					"Unable to store smart credential identity list");
		}
	}
	
	/**
	 * Checks if a name is unique to the store (i.e. no smart credentials with the same name stored in store).
	 * <p>Note names are case insensitive<p>.
	 * <p>Note names must be at most 20 characters<p>.
	 * 
	 * @param name The name to check for uniqueness.
	 * @return true if the name is unique, false otherwise.
	 */
	public boolean isSmartCredentialNameUnique(String name)
	{
		//
		// check input
		//
		if (name == null || name.trim().length() == 0 || name.trim().length() > 20) return false;
		
		//
		// check names of all credentials
		//
		SmartCredential[] allSmartCredentials = this.getSmartCredentials();
		// In an empty store, any name that passed the length check is unique.
		if (allSmartCredentials == null || allSmartCredentials.length == 0) return true;
		for (int i=0; i<allSmartCredentials.length; i++)
		{
			if (allSmartCredentials[i].getName().equalsIgnoreCase(name.trim())) return false;
		}
		
		//
		// must be unique
		//
		return true;
	}

	
	/**
	 * Update the device id in the smart credentials that have notifications enabled
	 *
	 * @param deviceId The new device id
	 */
	public void updateDeviceId(String deviceId)
	{
		// Only credentials with notifications enabled get the new id. One save covers all of them,
		// runs after the lock is released, and is skipped unless some credential reports
		// isSavedRequired.
		boolean saveRequired = false;
		synchronized (this) {
			for (SmartCredential smartCredential : credentials) {
				if (smartCredential.isNotificationsEnabled()) {
					smartCredential.setDeviceId(deviceId);
					saveRequired |= smartCredential.isSavedRequired();
				}
			}
		}

		if (saveRequired) {
			LogHelper
					.logInfo(
							"Entrust SC SDK",
							"updateDeviceId: SmartCredentials were updated, save them ...");
			this.saveCredentials();
		}
	}

}
