/*
 * Builds a map of metadata about one installed package, keyed by fixed string names, using the
 * PackageManager that start stores in a field. Because of that field, getAppInfo needs start to
 * have run first. It looks up the package's PackageInfo with signatures and records its label, APK
 * paths, package name, installer, version, install and update times, a system flag, and SHA-256
 * hashes of its signing certificates, which signatureHashes computes. If the package name is
 * unknown, the lookup failure is logged and the map comes back empty.
 */
package com.garrobex.security.mtd.datacollection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.solmetro.gd.diagnostics.DebugLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * AppInfoSensor collects basic application metadata on application.
 */
@SuppressWarnings("WeakerAccess")
abstract class AppInfoSensor extends SensorBase
{
    /**
     * Only start sets this field. Until then it is null, so a getAppInfo call made earlier fails
     * at its first lookup.
     */
    PackageManager packageManager;

    /**
     * Returns one uppercase hex SHA-256 string per signature, in array order. An empty array gives
     * an empty list, and so does a missing SHA-256 provider, after the failure is logged.
     * signaturesArray must not be null, because the length check dereferences it.
     */
    private static ArrayList signatureHashes(Signature[] signaturesArray)
    {
        ArrayList signaturesList = new ArrayList();
        if (signaturesArray.length > 0)
        {
            try
            {
                // One digest instance is reused for the whole loop. This works because digest()
                // resets it, so each hash covers only its own signature's bytes.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                for (int i = 0; i < signaturesArray.length; i++)
                {
                    md.update(signaturesArray[i].toByteArray());
                    byte[] digest = md.digest();
                    if (String.format("%064X", new BigInteger(1, digest)) != null)
                    {
                        // "%064X" applied to a positive BigInteger pads the result to 64 hex
                        // digits. A 32-byte hash whose first byte is 0x00 therefore keeps its
                        // leading "00" instead of shrinking to 62 characters.
                        signaturesList.add(String.format("%064X", new BigInteger(1, digest)));
                    }
                }
            }
            catch (NoSuchAlgorithmException e)
            {
                DebugLog.logException("DCBA", "", e);
            }
        }

        return signaturesList;
    }

    /**
     * Collect specific information about an application specified by its package name.
     * @param packageName - the pacakge name of the application queried.
     * @return application of the package
     */
    @SuppressLint("PackageManagerGetSignatures")
    final HashMap<String, Object> getAppInfo(String packageName)
    {
        HashMap<String, Object> appInfo = new HashMap<>();
        try
        {
            // GET_SIGNATURES makes packageInfo.signatures get filled in. An unknown name throws
            // NameNotFoundException here, before anything is put into the map, so the caller
            // receives an empty map.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            ApplicationInfo info = packageInfo.applicationInfo;
            appInfo.put("applicationName", packageManager.getApplicationLabel(info).toString());

            String installer = packageManager.getInstallerPackageName(packageName);
            // Consumers must check two keys. A package without split APKs gets a single
            // "applicationPath" string. A package with splits gets "applicationPaths" as an Object
            // array whose first entry is the base APK. A missing sourceDir gives "applicationPath"
            // as "".
            if (info.sourceDir != null)
            {
                if (info.splitSourceDirs == null)
                {
                    // Add base path.
                    appInfo.put("applicationPath", info.sourceDir);
                }
                else
                {
                    // Add base path and paths for all related split apks.
                    ArrayList localAppPaths = new ArrayList();
                    // Add base path first.
                    localAppPaths.add(info.sourceDir);
                    // Add paths for each split apk.
                    for (String splitSourceDir : info.splitSourceDirs)
                    {
                        // Null split entries are dropped, so the array can be shorter than
                        // splitSourceDirs plus one.
                        if (splitSourceDir != null)
                        {
                            localAppPaths.add(splitSourceDir);
                        }
                    }
                    appInfo.put("applicationPaths", localAppPaths.toArray());
                }
            }
            else
            {
                appInfo.put("applicationPath", "");
            }

            if (packageName != null)
            {
                appInfo.put("applicationPackage", packageName);
            }
            else
            {
                appInfo.put("applicationPackage", "");
            }

            if (installer != null)
            {
                appInfo.put("applicationInstallerPackage", installer);
            }
            else
            {
                appInfo.put("applicationInstallerPackage", "");
            }

            if (packageInfo.versionName != null)
            {
                appInfo.put("applicationPackageVersion", packageInfo.versionName);
            }
            else
            {
                appInfo.put("applicationPackageVersion", "");
            }
            appInfo.put("applicationPackageVersionCode", packageInfo.versionCode);

            // Both times are milliseconds since the epoch, taken as stored in PackageInfo and
            // boxed as Long.
            appInfo.put("applicationFirstInstallTime", packageInfo.firstInstallTime);
            appInfo.put("applicationLastUpdateTime", packageInfo.lastUpdateTime);
            int systemApp = 0;
            // Any one of the three flags marks the app as a system app, so a persistent app counts
            // even without FLAG_SYSTEM. The result is stored as 1 or 0, not as a boolean.
            if (((info.flags & ApplicationInfo.FLAG_SYSTEM) > 0) ||
                    ((info.flags & ApplicationInfo.FLAG_PERSISTENT) > 0) ||
                    ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0))
            {
                systemApp = 1;
            }
            appInfo.put("isSystemApplication", systemApp);

            // When there are no signatures, or none could be hashed, the key is left out rather
            // than set to an empty value.
            if (packageInfo.signatures != null)
            {
                ArrayList signatures = signatureHashes(packageInfo.signatures);
                if (!signatures.isEmpty())
                {
                    appInfo.put("applicationSignatures", signatures.toArray());
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DebugLog.logException("DCBA", "", e);
        }
        return appInfo;
    }

    /**
     * Initialize the sensor and obtain the package manager.
     * @param context of the application
     */
    @Override
    public void start(Context context)
    {
        // super.start runs first so the base sensor setup is done before the package manager is
        // taken from the context.
        super.start(context);
        DebugLog.logDebug("DCBA", "", new Throwable());
        packageManager = context.getPackageManager();
    }
}
