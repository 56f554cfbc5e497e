/*
 * Holds a mutable primary key store manager, a backup manager and an enabled flag. These stay null
 * or false until their setters are called.
 */
package keystore;

public class KeyStoreSettings {

	private KeyStoreManager store;
	private KeyStoreManager backupStore;
	private boolean enabled;
	
	public KeyStoreSettings() {}
	
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public void setStore(KeyStoreManager store) { this.store = store; }
	public void setBackupStore(KeyStoreManager backup) { this.backupStore = backup; }
	
	public boolean getEnabled() { return enabled; }
	public KeyStoreManager getStore() { return store; }
	public KeyStoreManager getBackupStore() { return backupStore; }
}
