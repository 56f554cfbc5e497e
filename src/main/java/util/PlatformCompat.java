/*
 * Static wrappers over Android Bundle, Intent, Parcel, PackageManager, TelephonyManager and View
 * calls, collecting deprecated or version-dependent APIs in one place. Most pass their arguments
 * straight through. The two getResultReceiver overloads use the class-typed lookup on TIRAMISU and
 * newer, and the untyped helpers on older releases. The unchecked generic helpers let callers
 * assign the result without a cast, so a wrong type surfaces as a ClassCastException at the
 * caller's assignment.
 */
package util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.view.View;

import app.device2.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlatformCompat {

	/**
	 * T is inferred from the assignment target, and the stored value is not checked against it
	 * here.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static <T extends Parcelable> T getParcelable(Bundle bundle, String key) {
		return bundle.getParcelable(key);
	}

	public static List<ResolveInfo> queryBroadcastReceivers(PackageManager pm, Intent intent, int i) {
		return pm.queryBroadcastReceivers(intent, i);
	}

	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int i)
			throws PackageManager.NameNotFoundException {
		return pm.getPackageInfo(packageName, i);
	}

	public static Serializable getSerializableExtra(Intent intent, String key) {
		return intent.getSerializableExtra(key);
	}

	public static Serializable getSerializable(Bundle bundle, String key) {
		return bundle.getSerializable(key);
	}

	/**
	 * The caller must hold the telephony permission this call requires; the lint check is
	 * suppressed here rather than enforced.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("MissingPermission")
	public static String getPhoneNumber(TelephonyManager telephonyManager) {
		return telephonyManager.getLine1Number();
	}

	public static void showViewToast(Context context, View view) {
		Utils.showViewToast(context, view);
	}

	public static List<PackageInfo> getInstalledPackages(PackageManager pm, int i) {
		return pm.getInstalledPackages(i);
	}

	/**
	 * Same unchecked inference as getParcelable, applied to Intent extras.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> T getParcelableExtra(Intent intent, String key) {
		return intent.getParcelableExtra(key);
	}

	public static <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(Intent intent, String key) {
		return intent.getParcelableArrayListExtra(key);
	}

	/**
	 * Always asks for GET_META_DATA so each result carries its metaData bundle.
	 */
	public static List<ApplicationInfo> getInstalledApplications(PackageManager pm) {
		return pm.getInstalledApplications(PackageManager.GET_META_DATA);
	}

	/**
	 * SRC_IN keeps the background's alpha shape but paints it gray; a view without a background
	 * makes this throw NullPointerException.
	 */
	public static void applyGrayFilter(View view) {
		view.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
	}

	public static ResolveInfo resolveActivity(PackageManager pm, Intent intent, int i) {
		return pm.resolveActivity(intent, i);
	}

	public static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName, int i)
			throws PackageManager.NameNotFoundException {
		return pm.getApplicationInfo(packageName, i);
	}

	public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle bundle, String key) {
		return bundle.getParcelableArrayList(key);
	}

	@SuppressWarnings("deprecation")
	public static Parcelable[] getParcelableArray(Bundle bundle, String key) {
		return bundle.getParcelableArray(key);
	}

	/**
	 * Reads the extra under the key "ResultReceiver", using the type-checked overload where the
	 * platform offers it.
	 */
	public static ResultReceiver getResultReceiver(Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return intent.getParcelableExtra("ResultReceiver", ResultReceiver.class);
		} else {
			return (ResultReceiver)getParcelableExtra(intent, "ResultReceiver");
		}
	}

	/**
	 * The cast is unchecked, so a mismatched type fails only where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T readParcelable(Parcel parcel, ClassLoader classLoader) {
		return (T)parcel.readParcelable(classLoader);
	}

	public static List<ResolveInfo> queryIntentActivities(PackageManager pm, Intent intent, int i) {
		return pm.queryIntentActivities(intent, i);
	}
	
	/**
	 * Bundle counterpart of the Intent overload above, with the same key and the same version
	 * split.
	 */
	public static ResultReceiver getResultReceiver(Bundle bundle) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return bundle.getParcelable("ResultReceiver", ResultReceiver.class);
		} else {
			return (ResultReceiver)getParcelable(bundle, "ResultReceiver");
		}
	}


}
