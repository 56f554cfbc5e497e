/*
 * Snapshots the threads of the current process by reading each per-thread stat file under /proc,
 * and reports them as applicationThreads events. refresh parses id, name, state, flags, priority
 * and user and system run time into currentThreads, and joins the raw stat text to detect change
 * against previousThreadStats. On a change the map is also published as reportedThreads, whose
 * values report sends; with no change currentThreads is emptied. A single lazily created instance
 * is shared.
 */
package com.garrobex.security.mtd.datacollection;

import com.solmetro.gd.logging.TraceLog;
import com.solmetro.gd.diagnostics.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

final class ThreadsCollector extends PollingSensorBase
{
    private static ThreadsCollector instance = null;
    /**
     * Keyed by thread id text; each value maps field names to the parsed numbers and strings.
     */
    private HashMap<String, HashMap<String, Object>> currentThreads;
    private HashMap<String, HashMap<String, Object>> reportedThreads;
    /**
     * Raw counters such as run times are part of this text, so any change in them makes the next
     * refresh count as changed.
     */
    private String previousThreadStats = "";
    private String currentThreadStats = "";

    private ThreadsCollector()
    {
        sensorType = SensorId.THREADS_SENSOR.getId();
        reportedThreads = new HashMap();
        currentThreads = new HashMap();
    }

    static ThreadsCollector getInstance()
    {
        if(instance == null) {
            instance = new ThreadsCollector();
        }

        return instance;
    }

    @Override
    public final SensorTask createTask() { return new ThreadsCollector.ThreadsCollectorTask(this); }

    @Override
    public final void refresh()
    {
        TraceLog.log("DCTH", "");
        super.refresh();
        synchronized(this) {
            this.currentThreadStats = "";
            this.currentThreads = new HashMap();
            // myPid is this app's own process, so only its own threads are listed.
            int pid = android.os.Process.myPid();
            String procPath = "/proc" + File.separator + pid + "/task";
            File procDir = new File(procPath);
            // Each entry under task is one thread directory named by its id.
            File[] taskDirs = procDir.listFiles();
            int taskDirCount = taskDirs.length;

            for(int taskDirIndex = 0; taskDirIndex < taskDirCount; ++taskDirIndex) {
                File taskDir = taskDirs[taskDirIndex];
                File task = new File(procPath + File.separator + taskDir.getName());
                // A thread that ends between the listing and this call yields null and is skipped.
                File[] taskFiles = task.listFiles();
                if(taskFiles != null) {
                    int taskFileCount = taskFiles.length;

                    for(int taskFileIndex = 0; taskFileIndex < taskFileCount; ++taskFileIndex) {
                        File taskFile = taskFiles[taskFileIndex];
                        // Only each thread's readable stat file is parsed; other entries are
                        // ignored.
                        if(taskFile.canRead() && taskFile.isFile() && taskFile.getName().equals("stat")) {
                            StringBuilder output = new StringBuilder();
                            BufferedReader bufferedReader = null;
                            String statOutput = "";

                            try {
                                bufferedReader = new BufferedReader(new FileReader(taskFile));
                                String s;
                                while((s = bufferedReader.readLine()) != null) {
                                    output.append(s + "\n");
                                }

                                statOutput = output.toString();
                            } catch (IOException | RuntimeException readError) {
                                ;
                            }

                            if(bufferedReader != null) {
                                try {
                                    bufferedReader.close();
                                } catch (IOException closeError) {
                                    DebugLog.logException("DCTH", "", closeError);
                                }
                            }

                            if(statOutput.length() > 0) {
                                // Fields are separated by spaces, but the second field is the name
                                // in parentheses and can itself contain spaces.
                                String[] stats = statOutput.split(" ");
                                if(stats.length > 1) {
                                    int part2Idx = -1;

                                    int newStats;
                                    for(newStats = 0; newStats < stats.length; ++newStats) {
                                        // part2Idx ends on the last piece that has a closing
                                        // parenthesis after its first character, which is where
                                        // the name ends.
                                        if(stats[newStats].indexOf(")") > 0) {
                                            part2Idx = newStats;
                                        }
                                    }

                                    // The thread name may contain spaces: join its pieces back into one field.
                                    if(part2Idx != 1) {
                                        // Example: 123 (my worker) S splits into 123, (my,
                                        // worker), S; part2Idx is 2, so the merged array is one
                                        // shorter, with (my worker) at index 1 and S at index 2. A
                                        // part2Idx of 1 means the name had no spaces, and the
                                        // split is used as is.
                                        newStats = stats.length + 1 - part2Idx;
                                        String[] mergedStats = new String[newStats];
                                        mergedStats[0] = stats[0];
                                        mergedStats[1] = stats[1];

                                        int secondStr;
                                        for(secondStr = 2; secondStr <= part2Idx; ++secondStr) {
                                            mergedStats[1] = mergedStats[1] + " " + stats[secondStr];
                                        }

                                        for(secondStr = 2; secondStr < newStats; ++secondStr) {
                                            mergedStats[secondStr] = stats[secondStr + part2Idx - 1];
                                        }

                                        stats = mergedStats;
                                    }

                                    if(stats.length > 1) {
                                        HashMap threadEntry = new HashMap();
                                        // Indexes follow the kernel stat layout counted from zero:
                                        // 2 state, 8 flags, 13 user time, 14 system time, 17
                                        // priority; the times are in clock ticks.
                                        threadEntry.put("applicationThreadID", Long.valueOf(stats[0].trim()));
                                        threadEntry.put("applicationThreadName", stats[1].trim());
                                        threadEntry.put("applicationThreadState", stats[2].trim());
                                        threadEntry.put("applicationThreadFlags", Integer.valueOf(stats[8].trim()));
                                        threadEntry.put("applicationThreadPriority", Integer.valueOf(stats[17].trim()));
                                        threadEntry.put("applicationThreadUserRuntime", Long.valueOf(stats[13].trim()));
                                        threadEntry.put("applicationThreadSystemRuntime", Long.valueOf(stats[14].trim()));
                                        this.currentThreads.put(stats[0].trim(), threadEntry);
                                        // The raw line, not the parsed map, feeds the change
                                        // comparison.
                                        this.currentThreadStats = this.currentThreadStats + statOutput + "\n";
                                    }
                                }
                            }
                        } else if(taskFile.canRead()) {
                            taskFile.isDirectory();
                        }
                    }
                }
            }
        }

        // Runs after the lock is released; with no change the new map is discarded and
        // reportedThreads keeps the previous snapshot.
        if(this.currentThreadStats.length() > 0 && !this.currentThreadStats.equals(this.previousThreadStats)) {
            this.previousThreadStats = this.currentThreadStats;
            this.reportedThreads = this.currentThreads;
        } else {
            this.currentThreads = new HashMap();
        }

    }

    @Override
    public final void report() {

        TraceLog.log("DCTH", "");
        synchronized(this) {
            // The check uses currentThreads, which is empty after an unchanged refresh, while the
            // data sent is reportedThreads; nothing is cleared, so another report before the next
            // refresh sends the same snapshot again.
            if(this.currentThreads.size() > 0 && this.enabled) {
                SensorBase.commonLib.commonLibInjectData(this.collectionTime, "applicationThreads", this.reportedThreads.values().toArray());
                this.lastSentTime = this.collectionTime;
            }

        }
    }

    private static final class ThreadsCollectorTask extends SensorTask
    {
        private ThreadsCollectorTask(Sensor sensor)
        {
            super(sensor);
        }
    }
}
