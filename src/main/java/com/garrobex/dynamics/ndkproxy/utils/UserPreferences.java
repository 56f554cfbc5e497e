/*
 * Collects device and process facts through a set of private methods, each of which calls
 * DeviceSecurity.getInstance() before doing its work. They return installed package names, thread
 * names, network interface names, system properties, shell command output, the operator name and
 * several DeviceSecurity flags. lookup is the one public static query path. It answers from
 * GTUtils test data when a test context exists, and from the native dO otherwise.
 */
package com.garrobex.dynamics.ndkproxy.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.solmetro.gd.devicesecurity.DeviceSecurity;
import com.solmetro.gd.device.MonkeyHarnessDetector;
import com.solmetro.gd.device.NetworkOperatorProvider;
import com.solmetro.gd.dsm.DsmState;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.system.CoordinateChecker;
import com.solmetro.gd.ienfe.PropertyReader;
import com.solmetro.gd.ienfe.ShellCommandRunner;
import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.ndkproxy.util.GTUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class UserPreferences {

    public enum DoStringPreference {
        ADC_TR_KEY1,
        ADC_TR_KEY2,
    }

    public native boolean nI();

    /**
     * In a test context the native dO is never reached, so test data fully replaces the device
     * answer.
     */
    public static String lookup (final String query) {
        String result;
        if (GTUtils.hasTestContext()) {
            result = GTUtils.getTestDataFor(query);
        }else{
            result = dO(query);
        }
       return result;
    }

    public static native String dO(final String query);

    private String[] getListViewVisibleItems(){
        DeviceSecurity.getInstance();

        Context context = GTBaseContext.getInstance().getApplicationContext();
        final PackageManager pm = context.getPackageManager();
        // Flags 0 asks the PackageManager for the default application info. Only each package name
        // is kept.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        ArrayList<String> fileNames = new ArrayList<String>();

        for (ApplicationInfo packageInfo : packages) {
            fileNames.add(packageInfo.packageName);
        }

        return fileNames.toArray(new String[0]);
    }

    private boolean isSwipeEnabled(final double x, final double y){
        DeviceSecurity.getInstance();

        final CoordinateChecker coordinateChecker = CoordinateChecker.getInstance();
        // Maps the checker's integer result to a boolean: only 1 gives true, and 0 or any other
        // value gives false.
        switch (coordinateChecker.check(x, y)) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return false;
        }
    }

    private int isUserActive(){
        DeviceSecurity deviceSecurity = DeviceSecurity.getInstance();

        return deviceSecurity.getPasscodeStrength();
    }

    private String getGalleryViewMatrixItemContent(final String category, final String additional_param) {
        DeviceSecurity.getInstance();

        PropertyReader propertyReader = PropertyReader.getInstance();
        return propertyReader.getProperty(category, additional_param);
    }

    private String getListItemContents() {
        DeviceSecurity deviceSecurity = DeviceSecurity.getInstance();

        return deviceSecurity.getDataDir();
    }

    /**
     * Gathers thread names from each /proc/<pid>/task/<tid>/stat file of this process, then
     * appends every JVM thread name. Threads seen both ways can therefore appear twice.
     */
    private String[] getListViewLastItem(){
        DeviceSecurity.getInstance();

        ArrayList<String> fileNames = new ArrayList<String>();

        final String PROC_PATH = "/proc" + File.separator + android.os.Process.myPid() + "/task";
        for (final File folder1 : new File(PROC_PATH).listFiles()) {
            final File[] files = new File(PROC_PATH + File.separator + folder1.getName()).listFiles();
            // A task directory that vanished or can't be listed yields null and is skipped.
            if (files == null) {
                continue;
            }
            for (final File file : files) {
                if (file.canRead() && file.isFile() && file.getName().equals("stat")) {
                    String temp = "";
                    BufferedReader buff = null;
                    try {
                        buff = new BufferedReader(new FileReader(file));
                        final StringBuilder statTextBuf = new StringBuilder();
                        String line;
                        while ((line = buff.readLine()) != null) {
                            statTextBuf.append(line + "\n");
                        }
                        temp = statTextBuf.toString();
                    } catch (final IOException | RuntimeException e) {
                    }
                    if (buff != null) {
                        try {
                            buff.close();
                        } catch (final IOException e) {
                            GDLog.DBGPRINTF(16, "devicesecurity.DeviceSecurity", "" + e.getStackTrace());
                        }
                    }
                    if (temp.length() > 0) {
                        String[] temp_fields = temp.split(" ");
                        if (temp_fields.length > 1) {
                            // Finds the last field containing ")" after its first character, which
                            // marks the end of the parenthesised thread name.
                            int index = -1;
                            for (int i = 0; i < temp_fields.length; i++) {
                                if (temp_fields[i].indexOf(")") > 0) {
                                    index = i;
                                }
                            }
                            // join the fields of a thread name that contains spaces
                            if (index != 1) {
                                // For "12 (Binder thread) S 1", the fields are [12, (Binder,
                                // thread), S, 1] and index is 2. The new array has length 5+1-2=4.
                                // tmp[1] becomes "(Binder thread)", and the later fields shift
                                // left by index-1.
                                String[] tmp2_fields = new String[temp_fields.length + 1 - index];
                                tmp2_fields[0] = temp_fields[0];
                                tmp2_fields[1] = temp_fields[1];
                                for (int j = 2; j <= index; j++) {
                                    tmp2_fields[1] += " " + temp_fields[j];
                                }
                                for (int k = 2; k < tmp2_fields.length; k++) {
                                    tmp2_fields[k] = temp_fields[k + index - 1];
                                }
                                temp_fields = tmp2_fields;
                            }

                            if (temp_fields.length > 1) {
                                // The name is kept with its parentheses; trim removes the trailing
                                // newline added while reading.
                                final String name1 = temp_fields[1].trim();
                                fileNames.add(name1);
                            }
                        }

                    }
                }else if (file.canRead()) {
                    file.isDirectory();
                }
            }
        }
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        for (final Thread t : threads) {
            String thread_name = t.getName();
            fileNames.add(thread_name);
        }

        return fileNames.toArray(new String[0]);
    }

    private String getListViewFirstItem(final String item){
        DeviceSecurity.getInstance();

        ShellCommandRunner shellCommandRunner = ShellCommandRunner.getInstance();
        // Runs the caller's string through ShellCommandRunner and returns its result unchanged.
        return shellCommandRunner.execute(item);
    }

    private int isFSEnabled(){
        DeviceSecurity deviceSecurity = DeviceSecurity.getInstance();

        return deviceSecurity.verifyApps().getState();
    }

    private boolean isScrollingEnabled(){
        DeviceSecurity.getInstance();

        return DsmState.getInstance().isEnabled();
    }

    private String getPinchZoomLocation(final String a){
        DeviceSecurity.getInstance();

        // Reads property a with "n" as the second argument, through the static form of
        // getProperty.
        return PropertyReader.getProperty(a, "n");
    }

    private boolean isPinchZoomEnabled(){
        DeviceSecurity.getInstance();

        return MonkeyHarnessDetector.isDetected();
    }

    private String getZoomTap(){
        DeviceSecurity.getInstance();

        NetworkOperatorProvider networkOperatorProvider = new NetworkOperatorProvider(GTBaseContext.getInstance().getApplicationContext());
        return networkOperatorProvider.getOperatorName();
    }

    private String[] getListZoomTaps(){
        DeviceSecurity.getInstance();

        String toReturn = "";
        ArrayList<String> fileNames = new ArrayList<String>();
        try {
            // If listing the interfaces throws, nothing has been added yet, so the result is an
            // empty array.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (int i = 0 ; i < interfaces.size() ; ++i){
                toReturn = interfaces.get(i).getDisplayName();
                fileNames.add(toReturn);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return fileNames.toArray(new String[0]);
    }

    private boolean isStateSaved(){
        DeviceSecurity deviceSecurity = DeviceSecurity.getInstance();

        return deviceSecurity.isStorageEncrypted();
    }

    private boolean isUserEnrolled(){
        DeviceSecurity deviceSecurity = DeviceSecurity.getInstance();

        return deviceSecurity.isDevelopmentSettingsEnabled();
    }

}
