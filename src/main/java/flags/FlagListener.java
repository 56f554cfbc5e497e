/*
 * Callback contract with five notifications, each receiving an int of flags, a boolean value and a
 * string key.
 */
package flags;

public interface FlagListener {

	void onFlagSet(int flags, boolean value, String key);

	void onFlagCleared(int flags, boolean value, String key);

	void onFlagChanged(int flags, boolean value, String key);

	void onFlagRemoved(int flags, boolean value, String key);

	void onFlagReset(int flags, boolean value, String key);


}
