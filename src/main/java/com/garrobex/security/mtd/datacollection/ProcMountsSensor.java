/*
 * Polls the mount table. Each refresh reads /proc/mounts under the instance lock, and report sends
 * its lines as a "procMounts" record only when that refresh found text that differs from the last
 * text kept.
 */
package com.garrobex.security.mtd.datacollection;

import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.diagnostics.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

final class ProcMountsSensor extends PollingSensorBase {
    private static final String TAG = "DCPD";
    private static ProcMountsSensor instance;
    /**
     * currentMounts holds this refresh's text, and lastMounts holds the last non-empty text that
     * differed; comparing the two decides whether anything is sent.
     */
    private String currentMounts;
    private String lastMounts;
    private String[] mountEntries;
    /**
     * Emptied at the start of each refresh and filled only on a change, so report uses it as a
     * changed-this-round flag.
     */
    private String[] newEntries;

    private ProcMountsSensor() {
        sensorType = SensorId.PROC_DATA_SENSOR.getId();
        lastMounts = "";
        currentMounts = "";
        mountEntries = new String[0];
        newEntries = new String[0];
    }

    static ProcMountsSensor getInstance() {
        if (instance == null)
            instance = new ProcMountsSensor();
        return instance;
    }

    @Override
    public final SensorTask createTask() {
        return new MountsTask(this);
    }

    @Override
    public final void refresh() {
        super.refresh();
        TraceLog.log(TAG, "");

        synchronized (this) {
            File procMounts = new File("/proc/mounts");
            BufferedReader reader = null;
            ArrayList<String> entries = new ArrayList<>();
            currentMounts = "";
            newEntries = new String[0];

            try {
                reader = new BufferedReader(new FileReader(procMounts));
                StringBuilder sb = new StringBuilder();
                String s;

                while ((s = reader.readLine()) != null) {
                    entries.add(s);
                    // Each line is joined with a newline so the text comparison also sees line
                    // breaks. A read error leaves currentMounts empty.
                    sb.append(s + "\n");
                }

                currentMounts = sb.toString();
            } catch (IOException e) {
                //  Cannot collect current mount details.
                DebugLog.logException(TAG, "", e);
            }

            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                DebugLog.logException(TAG, "", e);
            }

            // Example: two refreshes read the same three lines. The first sets mountEntries and
            // newEntries to those three; the second leaves newEntries empty, and report sends
            // nothing. An empty or failed read never replaces the kept text.
            if (currentMounts.length() > 0 && !currentMounts.equals(lastMounts)) {
                lastMounts = currentMounts;
                mountEntries = newEntries = entries.toArray(new String[entries.size()]);
            }
        }
    }

    @Override
    public final void report() {
        TraceLog.log(TAG, "");

        synchronized (this) {
            if (newEntries.length > 0 && enabled) {
                SensorBase.commonLib.commonLibInjectData(collectionTime, "procMounts", mountEntries);
                lastSentTime = collectionTime;
            }
        }
    }

    private static final class MountsTask extends SensorTask {
        private MountsTask(Sensor sensor) {
            super(sensor);
        }
    }
}
