/*
 * Lists the native libraries mapped into the current process by reading /proc/<pid>/maps, adding
 * up the mapped ranges of each library by file name. A single shared instance comes from
 * getInstance, and each run of its task calls refresh and then report. refresh builds a new
 * name-to-details map and publishes it only when the library lines differ from the last published
 * scan. report sends the published map only if that latest refresh found a change. Both methods
 * lock on the instance, so report never reads a map that refresh is still filling.
 */
package com.garrobex.security.mtd.datacollection;

import android.os.Build;

import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.diagnostics.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

final class LibrariesSensor extends PollingSensorBase
{
    /**
     * Adds nothing to SensorTask. createTask returns it so that each run refreshes and then
     * reports this sensor.
     */
    private static final class LibrariesTask extends SensorTask
    {
        private LibrariesTask(Sensor sensor)
        {
            super(sensor);
        }
    }

	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static LibrariesSensor instance;

	/**
	 * Holds the ".so" lines of the last published scan and is compared against each new scan to
	 * detect a change.
	 */
	private String previousMaps;
	private String currentMaps;
	/**
	 * The last published map, which report sends.
	 */
	private HashMap<String, HashMap<String, Object>> libraries;
	/**
	 * Filled by refresh. It is left non-empty only when the last refresh published a change, and
	 * report checks exactly that.
	 */
	private HashMap<String, HashMap<String, Object>> librariesByName;

	private LibrariesSensor()
	{
		sensorType = SensorId.LIBRARIES_SENSOR.getId();
		previousMaps = "";
		currentMaps = "";
		libraries = new HashMap<>();
		librariesByName = new HashMap<>();
	}

	static LibrariesSensor getInstance()
	{
		if (instance == null)
		{
			instance = new LibrariesSensor();
		}

		return instance;
	}

	@Override
	public final SensorTask createTask()
	{
		return new LibrariesTask(this);
	}

    /**
     * Collect data for the Dynamic Libraries Sensor - they're essentially map file address parsing and grouping them by library name.
     */
	@Override
	public final void refresh()
    {
		super.refresh();
        final String linkurl = "DCLB";
		TraceLog.log(linkurl, "");

        synchronized (this)
        {
            currentMaps = "";
		    // The field is replaced rather than cleared, so the map object already published in
		    // libraries is not emptied.
		    librariesByName = new HashMap<>();

            // Reads only this process's own mappings, located through its pid.
            String fname = "/proc/" + android.os.Process.myPid() + "/maps";
            BufferedReader reader;
            try
            {
                reader = new BufferedReader(new FileReader(fname));
            }
            catch (IOException ignored)
            {
                // If the file cannot be opened, no lines are read, currentMaps stays empty and
                // nothing is published.
                reader = null;
            }
            if (reader != null)
            {
                try
                {
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        // Only mappings whose path ends in ".so" are kept. Anonymous regions and
                        // other files are skipped.
                        if (line.endsWith(".so"))
                        {
                            currentMaps += line + '\n';

                            // A line such as "7000-9000 r-xp 00000000 fd:00 12
                            // /system/lib/libfoo.so" is split at the first dash and the first
                            // space into 0x7000 and 0x9000. The path is the text after the last
                            // space.
                            int atSpaceIndex = line.lastIndexOf(" ");
                            int dashIndex = line.indexOf("-");
                            int spaceIndex = line.indexOf(" ");
                            String startAddr = line.substring(0, dashIndex);
                            String endAddr = line.substring(dashIndex + 1, spaceIndex);
                            Long addrStartInt = Long.parseLong(startAddr, 16);
                            Long addrEndInt = Long.parseLong(endAddr, 16);
                            String libPath = line.substring(atSpaceIndex + 1);
                            // Once we have full path to library, split it into
                            // File instance and extract directory and file names
                            File lib = new File(libPath);
                            String libName = lib.getName();
                            String libDir = lib.getParent();
                            // Example: 1000-2000 gives 0x2000 - 0x1000 = 4096.
                            Long libSize = (addrEndInt - addrStartInt);
                            // First time we see library we create dictionary to hold
                            // all necessary library data and group records by library
                            // name.
                            HashMap<String, Object> libDic;
                            // A library mapped in several segments gets one entry. Its directory,
                            // start address and CPU type come from the first segment in file
                            // order. Libraries with the same file name in different directories
                            // share one entry.
                            if (librariesByName.containsKey(libName))
                            {
                                libDic = librariesByName.get(libName);
                            }
                            else
                            {
                                libDic = new HashMap<>();
                                libDic.put("dynamicLibraryName", libName);
                                libDic.put("dynamicLibraryPath", libDir);
                                libDic.put("dynamicLibraryMemAddress", addrStartInt);
                                // This is the device's primary ABI, the first entry of
                                // SUPPORTED_ABIS, not an architecture read from the library
                                // itself.
                                libDic.put("dynamicLibraryCPUType", Build.SUPPORTED_ABIS[0]);
                                librariesByName.put(libName, libDic);
                            }

                            // The sizes of all segments with the same name add up. Segments of
                            // 0x2000 and 0x1000 bytes give a size of 12288.
                            if (libDic.containsKey("dynamicLibrarySize"))
                            {
                                libSize += (Long) libDic.get("dynamicLibrarySize");
                            }
                            libDic.put("dynamicLibrarySize", libSize);
                        }
                    }
                }
                catch (IOException ignored)
                {
                }
            }

            // Closing happens in its own block, so the file is still closed after a read error
            // caught above.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
		        catch (IOException e)
                {
                    DebugLog.logException(linkurl, "", e);
                }
            }

            // An empty scan, or one identical to the last published scan, leaves libraries
            // unchanged and empties librariesByName, so report then sends nothing.
            if ((currentMaps.length() > 0) &&
		            !currentMaps.equals(previousMaps))
            {
                previousMaps = currentMaps;
                // After this both fields refer to the same map, so report's size check sees the
                // new entries.
                libraries = librariesByName;
            }
            else
            {
                librariesByName = new HashMap<>();
            }
        }
    }

	@Override
	public final void report()
    {
        TraceLog.log("DCLB", "");

        synchronized (this)
        {
            // Sends only after a refresh that published a change, and only while the sensor is
            // enabled. lastSentTime records the collectionTime of what was sent.
            if (librariesByName.size() > 0)
            {
                if (enabled)
                {
					SensorBase.commonLib.commonLibInjectData(collectionTime, "dynamicLibraries",
							libraries.values().toArray());
                    lastSentTime = collectionTime;
                }
            }
        }
    }
}
