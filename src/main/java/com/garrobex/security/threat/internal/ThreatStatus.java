/*
 * Singleton gateway to native threat state. Construction finds the method marked with the private
 * annotation and registers its name with native code through nI. onThreatStateChanged sends a
 * local broadcast whose extra holds the changed ThreatType. Every query first checks whether the
 * SDK is wiped; if so, it returns Low or null without calling native code. Otherwise native code
 * supplies the overall level, or says whether each threat type is present, and ThreatCreator
 * builds the Threat objects.
 */
package com.garrobex.security.threat.internal;

import android.content.Intent;

import com.garrobex.security.threat.internal.util.ThreatStatusLog;
import com.solmetro.gd.GDLocalBroadcastManager;
import com.solmetro.gd.utils.GDSDKState;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Vector;

public class ThreatStatus {
  private static final String TAG = "threat.ThreatStatus";

  public static final String ACTION_THREAT_STATE_NOTIFICATION = "BBDThreatStatusNotification";
  public static final String THREAT_TYPE = "type";

  @Target({ElementType.METHOD})
  @Retention(RetentionPolicy.RUNTIME)
  private @interface MethodOfonThreatStateChanged {    
  }

  @MethodOfonThreatStateChanged
  private void onThreatStateChanged(final ThreatType threatType) {
    ThreatStatusLog.logInfo(TAG, "Threat state has been changed to " + threatType.name());
    Intent intent = new Intent(ACTION_THREAT_STATE_NOTIFICATION);
    intent.putExtra(THREAT_TYPE, threatType);
    GDLocalBroadcastManager.getInstance().sendBroadcast(intent);
  }

  private native boolean nI(String onThreatStateChangedMethodName);
  private native ThreatLevel nO();
  private native boolean nP(ThreatType type);

  private static ThreatStatus sInstance;

  private ThreatStatus() {
    Method onThreatStateChanged = null;

    // The method is found by its annotation, not by a hard-coded name, so renaming it keeps
    // registration working. If no method carries the annotation, the reference stays null and
    // getName throws inside the try below.
    for (Method method: getClass().getDeclaredMethods())  {
      if (method.getAnnotation(MethodOfonThreatStateChanged.class) != null) {
        onThreatStateChanged = method;
      }
    }

    // The native side calls back the annotated method by the name passed here.
    try {
      nI(onThreatStateChanged.getName());
    } catch (Throwable e) {
      ThreatStatusLog.logErrorWithThrowable(TAG, e);
      // Turning any failure into ExceptionInInitializerError lets getInstance catch a single type
      // and leave sInstance null, so the next call tries construction again.
      throw new ExceptionInInitializerError();
    }
  }

  public static synchronized ThreatStatus getInstance() {
    if (sInstance == null) {
      try {
        sInstance = new ThreatStatus();
      } catch (ExceptionInInitializerError e) {
        sInstance = null;
      }
    }

    return sInstance;
  }

  public ThreatLevel getOverallThreatLevel() {
    if (GDSDKState.getInstance().isWiped()) {
      return ThreatLevel.Low;
    }

    try {
      return nO();
    } catch (Throwable e) {
      ThreatStatusLog.logErrorWithThrowable(TAG, e);
      return ThreatLevel.Low;
    }
  }

  public Threat getThreat(ThreatType type) {
    if (GDSDKState.getInstance().isWiped()) {
      return null;
    }

    boolean hasThreat;
    try {
      hasThreat = nP(type);
    } catch (Throwable e) {
      ThreatStatusLog.logErrorWithThrowable(TAG, e);
      return null;
    }

    return hasThreat ? ThreatCreator.createThreatObject(type) : null;
  }

  public Vector<Threat> getThreat() {
    Vector<Threat> result = new Vector<Threat>();
    if (GDSDKState.getInstance().isWiped()) {
      return null;
    }
    
    // Each type makes its own native presence check, and missing or failed types are skipped. The
    // vector can therefore be empty, but it is null only when the SDK is wiped.
    for (ThreatType type : ThreatType.values()) {
        Threat threat = getThreat(type);
        if (threat == null) continue;
        result.add(threat);
    }
    return result;
  }
}
