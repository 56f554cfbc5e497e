package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A helper class to get all account authenticator types that exist on the device.
 */
class AuthenticatorTypesGetter {

  /**
   * Parses the authenticator's xml metadata and finds its account type.
   *
   * @param packageManager the package manager
   * @param parser the xml pull parser
   * @param packageName package name of the authenticator
   * @return the account type, or null if no account-authenticator tag is found
   */
  private static String findAccountType(PackageManager packageManager, XmlResourceParser parser,
      String packageName)
      throws PackageManager.NameNotFoundException, IOException, XmlPullParserException {
    String accountType = null;

    // Stops at the first account-authenticator start tag, so any later ones are ignored. Reaching
    // the end of the document without one returns null.
    while (true) {
      int type = parser.next();
      if (type == XmlPullParser.END_DOCUMENT) {
        break;
      }
      if (type != XmlPullParser.START_TAG) {
        continue;
      }
      String tag = parser.getName();
      if (tag.equals("account-authenticator")) {
        // The authenticator package's own resources are needed to resolve its attribute values,
        // which may point into that package.
        Resources res = packageManager.getResourcesForApplication(packageName);
        final AttributeSet set = Xml.asAttributeSet(parser);
        accountType =
            getStringAttribute(res, set, android.R.attr.accountType);

        break;
      }
    }
    return accountType;
  }

  /**
   * Get a string attribute from an attribute set in a resource.
   *
   * @param res Resource from which to get the attribute set
   * @param set Attribute set in which to get the attribute
   * @param attr Attribute with the desired string value
   * @return String value of the desired attribute in the attribute set.
   */
  private static String getStringAttribute(Resources res, AttributeSet set, int attr) {
    TypedArray attributes = res.obtainAttributes(set, new int[] { attr });
    CharSequence sequence = null;
    try {
      TypedValue value = attributes.peekValue(0);
      // A missing or non-string attribute yields null. A nonzero resourceId means the value refers
      // to a string resource in that package; otherwise the literal string is used.
      if (value != null && value.type == TypedValue.TYPE_STRING) {
        if (value.resourceId != 0) {
          sequence = res.getString(value.resourceId);
        } else {
          sequence = value.string;
        }
      }
    } finally {
      // Recycled in finally so the TypedArray is released even if resolving the string throws.
      attributes.recycle();
    }
    return sequence == null ? null : sequence.toString();
  }

  /**
   * Get all account authenticator types that exist on the current device.
   *
   * @param applicationContext the application context
   * @return a mapping from authenticator type to the package that hosts the authenticator with
   *         that type
   */
  public Map<String, String> getAuthenticatorTypes(Context applicationContext) {
    final PackageManager packageManager = applicationContext.getPackageManager();
    List<ResolveInfo> services = packageManager.queryIntentServices(
        new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT), PackageManager.GET_META_DATA);
    // A null result from the query is turned into an empty, immutable map rather than null.
    if (services == null) {
      Log.e("dpcsupport", "Unable to query authenticator types");
      return Collections.emptyMap();
    }

    // Map authenticator types to packages
    Map<String, String> packageNamesByAccountType = new HashMap<String, String>();
    for (ResolveInfo serviceInfo : services) {
      XmlResourceParser parser = serviceInfo.serviceInfo.loadXmlMetaData(
          packageManager, AccountManager.AUTHENTICATOR_META_DATA_NAME);
      if (parser != null) {
        try {
          String accountType =
              findAccountType(packageManager, parser, serviceInfo.serviceInfo.packageName);
          // accountType may be null, and HashMap stores that as a null key. If two services
          // declare the same type, the later one in query order replaces the earlier.
          packageNamesByAccountType.put(accountType, serviceInfo.serviceInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
          Log.e("dpcsupport", "Application does not exist", e);
        } catch (IOException e) {
          Log.e("dpcsupport", "Unable to parse authenticator type", e);
        } catch (XmlPullParserException e) {
          Log.e("dpcsupport", "Unable to parse authenticator type", e);
        } finally {
          parser.close();
        }
      }
    }
    return packageNamesByAccountType;
  }
}
