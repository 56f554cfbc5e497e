/*
 * Exposes an SDK version string that native code supplies through getSDKVersion.
 */
package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.utils.GDNativeUsage;

@GDNativeUsage
public class SDKVersionNative {

   @GDNativeUsage
   public static native String getSDKVersion();
}
