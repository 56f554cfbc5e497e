/*
 * Bridges Java and native code both ways. methodA, methodB and methodC pass their arguments
 * straight to private native methods and return what those give back. methodD and methodE forward
 * a message, or a flag and a number, to the ControlCallback given at construction.
 */
package com.fenvera.ndkproxy;

import callback.ControlCallback;

public class ControlInterface {

  ControlCallback mCallback;

  public ControlInterface(ControlCallback origin) {
    super();
    mCallback = origin;
  }

  public void methodA(String first, String second, String third, String fourth, int value) {
    nativeMethodA(first, second, third, fourth, value);
  }

  public boolean methodB() {
    return nativeMethodB();
  }

  public String methodC() {
    return nativeMethodC();
  }

  public void methodD(String message) {
    mCallback.onMessage(message);
  }

  public void methodE(boolean flag, int i) {
    mCallback.onResult(flag, i);
  }

  private native void nativeMethodA(String first, String second, String third, String fourth, int value);

  private native boolean nativeMethodB();

  private native String nativeMethodC();

}
