package com.garrobex.security.mtd.datacollection;

import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gd.logging.TraceLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Use this class to gather system property information from the device.
 */
final class SystemPropertiesSensor extends PeriodicSensor {
    private static SystemPropertiesSensor instance;
    private String previousOutput = "";
    private String currentOutput = "";
    private HashMap<String, HashMap<String, String>> properties = new HashMap();

    private SystemPropertiesSensor() {
        sensorType = SensorId.SYSTEM_PROPERTIES_SENSOR.getId();
    }

    /**
     * Creates the single instance on first call and returns the same one after that.
     */
    static SystemPropertiesSensor getInstance() {
        if (instance == null) {
            instance = new SystemPropertiesSensor();
        }
        return instance;
    }

    @Override
    public final SensorTask createTask() {
        return new SystemPropertiesTask(this);
    }

    private static final class SystemPropertiesTask extends SensorTask {

        private SystemPropertiesTask(Sensor sensor) {
            super(sensor);
        }
    }

    /**
     * Fetches name-value pair associated with each system property and send name and value to the
     * injector
     */
    @Override
    public final void refresh() {
        // TODO: this update method is getting cray cray complicated
        super.refresh();
        DebugLog.logDebug("DCSP", "", new Throwable());

        BufferedReader bufferedReader = null;
        Process process = null;

        // get the system properties like build number, build type, time zone etc
        StringBuilder outputStringBuilder = new StringBuilder();

        // The lock is held for the whole getprop run and the comparison, so report never sees a
        // map that is only partly built.
        synchronized (this) {
            properties = new HashMap();
            currentOutput = "";
            try {
                // execute the getprop command without arguments and filter the command
                // output after execution.
                process = new ProcessBuilder("/system/bin/getprop")
                        .redirectErrorStream(true)  // redirect stderr to stdout
                        .start();

                // READ THE OUTPUT
                bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // skip empty lines and lines starting with '#'
                    if (!line.equals("") && line.charAt(0) != 35) {
                        outputStringBuilder.append(line);

                        // a property name and its value is separated by : in the output stream
                        // Remove brackets & split on the ':' character
                        String[] lineParts = line.replaceAll("\\[|\\]", "").split(":", 2);
                        // Lines with no ':' are skipped. A repeated name replaces the earlier
                        // entry.
                        if (lineParts.length > 1) {
                            // place property name & value in a list
                            HashMap<String, String> systemProperty = new HashMap<>();
                            systemProperty.put("systemPropertyName", lineParts[0].trim());
                            systemProperty.put("systemPropertyValue", lineParts[1].trim());
                            properties.put(lineParts[0].trim(), systemProperty);
                        }
                    }
                }
            } catch (IOException e) {
                DebugLog.logException("DCSP", "", e);
            }

            // The IOException is caught above, so this cleanup runs whether or not reading failed.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    DebugLog.logException("DCSP", "", e);
                }
            }

            if (process != null) {
                process.destroy();
            }

            // If the output matches the previous run, the map is emptied so report sends nothing.
            // Only a changed property listing is reported.
            currentOutput += outputStringBuilder.toString();
            // at this point we have system properties in properties map
            if (currentOutput.length() <= 0 || currentOutput.equals(previousOutput)) {
                // nothing new was read, so clear the collected properties
                properties = new HashMap<>();
            } else {
                // set previous output for future
                previousOutput = currentOutput;
            }
        }
    }

    /**
     * Sends system properties to the injector each time the report function is called.
     */
    @Override
    public final void report() {
        TraceLog.trace("DCSP", "");
        synchronized (this) {
            // Clearing after sending keeps the same set from being injected twice.
            if (!properties.isEmpty() && enabled) {
                commonLib.commonLibInjectData(
                        collectionTime, "systemProperties", properties.values().toArray());
                properties = new HashMap<>();
                lastSentTime = collectionTime;
            }
        }
    }
}
