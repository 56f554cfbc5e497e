/*
 * Keeps a stored pool of ready-made RSA key pairs, four of each of the 1024-bit and 2048-bit
 * sizes, so callers can take one without waiting for generation. The constructor reads the pool
 * from the "keypool" file through FileUtils, then tops each size back up to four and writes the
 * file if anything was generated. Each pair is held in one map by alias, and its alias also sits
 * in the list for its size. Takes and removals update both and rewrite the file. The single
 * instance is created by getInstance(Context) and shared after that.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileUtils;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.io.FileNotFoundException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyPool {
    /** Map from key pair alias to the actual key pair */
    private Map<String, KeyPair> keyPairs;
    /** List of 1024-RSA key pair aliases */
    private List<String> rsa1024Aliases;
    /** List of 2048-RSA key pair aliases */
    private List<String> rsa2048Aliases;
    private Context context;
    /**
     * Set only by getInstance(Context); the no-argument getInstance returns null until that has
     * run once.
     */
    private static KeyPool instance;

    private KeyPool(Context context) {
        this.context = context;
        this.rsa1024Aliases = new ArrayList<String>();
        this.rsa2048Aliases = new ArrayList<String>();
        this.keyPairs = new ConcurrentHashMap<String, KeyPair>();
        // Load runs before fill so that pairs already on disk count toward the four per size and
        // only the shortfall is generated.
        init();
    }

    private void init() {
        loadFromFile();
        fillPool();
    }

    /**
     * Get an instance of the singleton key pool
     */
    public static KeyPool getInstance() {
        // Not synchronized and never creates the pool, so code that may run first must use the
        // Context overload.
        return instance;
    }

    public static synchronized KeyPool getInstance(Context context) {
        if (instance == null) {
            instance = new KeyPool(context);
        }
        return instance;
    }

    /**
     * Get a key pair with the given modulus size
     */
    public synchronized KeyPair getKeyPair(int modulusSize) {
        // Only the exact sizes 1024 and 2048 are served; any other size, or an empty list for the
        // size, yields null.
        if (modulusSize == 1024) {
            return take1024KeyPair();
        } else if (modulusSize == 2048) {
            return take2048KeyPair();
        }
        return null;
    }

    /**
     * Remove and return a 1024-bit RSA key pair
     */
    private synchronized KeyPair take1024KeyPair() {
        KeyPair kp = null;
        if (rsa1024Aliases != null && rsa1024Aliases.size() > 0) {
            // Takes the head of the list: after a load that is the first matching entry of the
            // stored array, otherwise the earliest generated alias.
            String alias = rsa1024Aliases.get(0);
            kp = keyPairs.get(alias);
            // Removal drops the pair from both the map and the list and rewrites the file before
            // the task starts, so this alias cannot be taken again.
            removeKeyPair(alias);

            // Started only when a pair was actually removed; an empty list skips it and returns
            // null.
            SaveKeyPoolTask task = new SaveKeyPoolTask(context);
            task.execute();
        }
        return kp;
    }

    /**
     * Remove and return a 2048-bit RSA key pair
     */
    private synchronized KeyPair take2048KeyPair() {
        KeyPair kp = null;
        if (rsa2048Aliases != null && rsa2048Aliases.size() > 0) {
            String alias = rsa2048Aliases.get(0);
            kp = keyPairs.get(alias);
            removeKeyPair(alias);

            SaveKeyPoolTask task = new SaveKeyPoolTask(context);
            task.execute();
        }
        return kp;
    }

    /**
     * Remove the key pair with the given alias
     */
    private synchronized void removeKeyPair(String alias) {
        keyPairs.remove(alias);
        // The list is chosen by substring: "KP_1024_2" contains "1024" and goes to the 1024 list,
        // while "KP_2048_1" does not and falls to the 2048 list.
        List<String> aliasList = alias.contains(Integer.valueOf(1024).toString()) ? rsa1024Aliases
                : rsa2048Aliases;
        aliasList.remove(alias);
        saveToFile(toJSONObject());
    }

    /**
     * Fill the key pool
     */
    public void fillPool() {
        // updated keeps only the result of the last generation and stays false when both lists
        // already hold four, so a full pool is not rewritten.
        boolean updated = false;
        // 2048-bit pairs are generated first, then 1024-bit; a loaded pool with one 2048 and four
        // 1024 pairs generates three 2048 pairs and no 1024 pairs, then saves.
        while (rsa2048Aliases.size() < 4) {
            updated = generate2048Key();
        }
        while (rsa1024Aliases.size() < 4) {
            updated = generate1024Key();
        }
        if (updated) {
            saveToFile(toJSONObject());
        }
    }

    @SuppressLint("NewApi")
    private synchronized boolean generate1024Key() {
        boolean isSuccess = true;
        final int modulusSize = 1024;
        // The alias is chosen from the list as it stands; the pair and alias are added only after
        // generation succeeds.
        String alias = newAlias(modulusSize);
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(modulusSize);
            KeyPair kp = gen.generateKeyPair();
            keyPairs.put(alias, kp);
            rsa1024Aliases.add(alias);
        } catch (NoSuchAlgorithmException e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    @SuppressLint("NewApi")
    private synchronized boolean generate2048Key() {
        boolean isSuccess = true;
        final int modulusSize = 2048;
        String alias = newAlias(modulusSize);
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(modulusSize);
            KeyPair kp = gen.generateKeyPair();
            keyPairs.put(alias, kp);
            rsa2048Aliases.add(alias);
        } catch (NoSuchAlgorithmException e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Find a key pair alias that is unique
     */
    private synchronized String newAlias(int modulusSize) {
        // Picks the lowest index 0 to 3 not yet used for this size: with KP_1024_0 and KP_1024_2
        // present it returns KP_1024_1. Any size other than 1024 is checked against the 2048 list.
        int i = 0;
        if (modulusSize == 1024) {
            while (i < 4) {
                String alias = "KP_" + modulusSize + "_" + i;
                if (!rsa1024Aliases.contains(alias)) {
                    break;
                }
                i++;
            }
        } else {
            while (i < 4) {
                String alias = "KP_" + modulusSize + "_" + i;
                if (!rsa2048Aliases.contains(alias)) {
                    break;
                }
                i++;
            }
        }
        if (i >= 4) {
            // No free slot found: fall back to the first index
            i = 0;
        }
        return "KP_" + modulusSize + "_" + i;
    }

    private synchronized void saveToFile(JSONObject kpObj) {
        // toJSONObject returns null on a JSON error; then nothing is written and the file keeps
        // its previous content. Write failures are only logged.
        if (kpObj != null) {
            try {
                FileUtils.writeJSONObjectToFile(context, "keypool",
                        kpObj);
            } catch (Exception e) {
                LogHelper.logError(e, "KeyPool", "Error writing key pool");
            }
        }
    }

    private synchronized void loadFromFile() {
        org.json.JSONObject kpObj = null;
        try {
            kpObj = FileUtils.readOrgJSONObjectFromFile(context,
                    "keypool");
        } catch (FileNotFoundException e) {
            // Pool does not exist yet, will be created soon
            LogHelper.logInfo("KeyPool", "No key pool exists yet. Creating new key pool.");
        } catch (Exception e) {
            LogHelper.logError(e, "KeyPool", "Error reading key pool");
        }

        // When the file is missing or unreadable, the empty map and lists from the constructor
        // stay, and fillPool generates a full pool.
        if (kpObj != null) {
            loadKeyPairs(kpObj);
        }
    }

    private synchronized JSONObject toJSONObject() {
        JSONObject kpObj = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            // Each entry records the alias with the public key's X.509 encoding and the private
            // key's PKCS#8 encoding, both passed through SCUtils.asHex; loadKeyPairs reverses this
            // with SCUtils.fromHex.
            for (Map.Entry<String, KeyPair> entry : keyPairs.entrySet()) {
                KeyPair kp = entry.getValue();

                JSONObject obj = new JSONObject();
                obj.put("alias", entry.getKey());
                obj.put("pbexp", SCUtils.asHex(kp.getPublic().getEncoded()));
                obj.put("pvtexp", SCUtils.asHex(kp.getPrivate().getEncoded()));
                array.put(obj);
            }
            kpObj.put("kp_array", array);
        } catch (JSONException e) {
            kpObj = null;
            LogHelper.logError(e, "KeyPool", "JSON exception");
        }
        return kpObj;
    }

    private synchronized void loadKeyPairs(JSONObject toplevelObj) {
        if (toplevelObj == null) {
            return;
        }
        // The map and lists are replaced as a whole, so anything held before the load is dropped.
        keyPairs = new ConcurrentHashMap<String, KeyPair>();
        rsa1024Aliases = new ArrayList<String>();
        rsa2048Aliases = new ArrayList<String>();
        try {
            JSONArray array = toplevelObj.getJSONArray("kp_array");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String alias = obj.getString("alias");
                String pbexp = obj.getString("pbexp");
                String pvtexp = obj.getString("pvtexp");
                try {
                    // A failure on one entry is logged and skipped, so the rest still load; a
                    // JSONException on the array itself stops the loop and keeps the entries read
                    // so far.
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(
                            SCUtils.fromHex(pvtexp)));
                    PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(SCUtils
                            .fromHex(pbexp)));
                    KeyPair kp = new KeyPair(publicKey, privateKey);
                    keyPairs.put(alias, kp);
                    // An alias containing neither "1024" nor "2048" stays in the map but joins no
                    // list, so it is saved again yet never handed out.
                    if (alias.contains(Integer.valueOf(1024).toString())) {
                        rsa1024Aliases.add(alias);
                    } else if (alias.contains(Integer.valueOf(2048).toString())) {
                        rsa2048Aliases.add(alias);
                    }
                } catch (Exception e) {
                    LogHelper.logDebug("KeyPool",
                            "Failed to load asymmetric key with handle {}: {}", alias,
                            e.toString());
                }

            }
        } catch (JSONException e) {
            LogHelper.logError(e, "KeyPool", "Error parsing key pool");
        }
    }

}
