// Stand-in for the GD native library's FileList: the bridge through which the native content checks
// report their results to a ContentChecker. Its methods belong to the native library and stay native.
package com.solmetro.gd.ndkproxy.util;

import com.garrobex.security.detect.ContentChecker;

public class FileList {

    public native void init();

    public native void setDelegate(ContentChecker delegate);
}
