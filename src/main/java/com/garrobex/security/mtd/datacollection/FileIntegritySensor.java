/*
 * Tracks which files exist across the device's file system and how they change between polls.
 * start builds the list of scan roots, refresh walks them into a path-to-attributes map and diffs
 * it against the previous walk, and report injects the snapshot and the added, removed and updated
 * sets, then clears them. Each entry is a map with "filePath", "filePermissions" (an octal-style
 * Integer) and "fileSize" (a Long). Paths under external storage roots are replaced by SHA-256 hex
 * digests. refresh and report share the maps under the instance lock.
 */
package com.garrobex.security.mtd.datacollection;

import android.content.Context;

import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gd.logging.TraceLog;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class FileIntegritySensor extends PollingSensorBase {
    private static FileIntegritySensor instance;
    
    /**
     * External storage root paths derived in start; any scanned path starting with one of them is
     * hashed.
     */
    protected ArrayList externalDirs;
    protected String cacheDir;

    ArrayList<String> scanRoots;
    /**
     * Baseline from the last diffed walk; after a diff it is the same map as currentFiles and is
     * what report sends as "files".
     */
    private HashMap<String, HashMap<String,Object>> previousFiles;
    private HashMap<String, HashMap<String,Object>> currentFiles;
    /**
     * Diff results, replaced with fresh maps by each diff and by each report.
     */
    private HashMap<String, HashMap<String,Object>> addedFiles;
    private HashMap<String, HashMap<String,Object>> removedFiles;
    private HashMap<String, HashMap<String,Object>> updatedFiles;
    /**
     * Entries seen in directories named like "cacerts" or under /data/dalvik-cache, collected
     * during walks and cleared after report sends them.
     */
    private HashMap<String, HashMap<String,Object>> caCertFiles;
    private HashMap<String, HashMap<String,Object>> dalvikFiles;
    /** Canonical paths of the directories on the current recursion path. */
    private final HashSet<String> scanStack = new HashSet<>();


    private FileIntegritySensor() {
        sensorType = SensorId.FILES_SENSOR.getId();
        previousFiles=new HashMap<>();
        currentFiles=new HashMap<>();
        caCertFiles=new HashMap<>();
        dalvikFiles=new HashMap<>();
        scanRoots = new ArrayList<>();
        addedFiles=new HashMap<>();
        removedFiles=new HashMap<>();
        updatedFiles=new HashMap<>();
    }

    static FileIntegritySensor getInstance() {
        if (instance == null){
            instance = new FileIntegritySensor();
        }
        
       return instance;
    }

    /**
     * Only permissions and size are compared, so a file rewritten with the same size and mode is
     * not reported as updated; e.g. size 100 becoming 120 lands in updatedFiles.
     */
    private void diffFiles( HashMap<String,HashMap<String,Object>> newFiles) {
        DebugLog.logDebug("DCF","",new Throwable());
        addedFiles= new HashMap<>();
        removedFiles= new HashMap<>();
        updatedFiles= new HashMap<>();

        // The first non-empty walk only becomes the baseline, so the first report carries no
        // added, removed or updated sets.
        if (previousFiles.isEmpty()){
            previousFiles = currentFiles;
            return;
        }

        for (Map.Entry<String, HashMap<String,Object>> next : newFiles.entrySet()) {
            HashMap<String,Object> na = next.getValue();
            String path = next.getKey();

            int perm = (Integer)na.get("filePermissions");
            long size = (long) na.get("fileSize");
            if(previousFiles.containsKey(path)) {
                HashMap<String, Object> oa = previousFiles.get(path);
                // A path counts as updated when its permission number or size differs from the
                // baseline entry.
                if(oa != null && ((Integer) oa.get("filePermissions") != perm || (long) oa.get("fileSize") != size)) {
                    updatedFiles.put(path, na);
                }
            } else {
                addedFiles.put(path, na);
            }
        }

        // Paths present in the baseline but absent from this walk are reported as removed with
        // their old attributes.
        for(Map.Entry<String, HashMap<String,Object>> next : previousFiles.entrySet()) {
            String path = next.getKey();
            HashMap<String,Object> na = next.getValue();

            if(!newFiles.containsKey(path)) {
                removedFiles.put(path, na);
            }
        }

        // The baseline becomes currentFiles, which at the only call site is the same map as
        // newFiles.
        previousFiles=currentFiles;
    }

    @Override
    public final SensorTask createTask() {
        return new FileScanState(this);
    }

    /**
     * Falls back to the absolute path when symlinks cannot be resolved, so cycle detection still
     * has a key.
     */
    private static String canonicalPathOf(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /**
     * Adds file and every child to contents, recursing into readable subdirectories that are not
     * already being scanned higher up; a repeated path overwrites the earlier entry.
     */
    private void scanDirectory(File file, HashMap<String,HashMap<String,Object>> contents){
        // listFiles returns null for unreadable directories; the list then holds only the
        // directory itself, which fails both branches below and is not recorded.
        File listFile[] = file.listFiles();
        ArrayList<File> files = new ArrayList<File>();
        if(listFile!=null)
        {
            files=new ArrayList<File>(Arrays.asList(listFile));
        }
        // Paths on external storage are reported as SHA-256 hashes.
        boolean encryptPaths=false;
        String canonicalPath = canonicalPathOf(file);
        // Marks this directory as on the current recursion path; a symlink leading back to an
        // ancestor resolves to a marked path and is not entered again.
        scanStack.add(canonicalPath);
        for(String dir:(ArrayList<String>) externalDirs)
        {
            // Every path at or below an external storage root is hashed, also when reached
            // through a symlink alias.
            if((file.getAbsolutePath() + "/").startsWith(dir) || (canonicalPath + "/").startsWith(dir))
            {
                encryptPaths=true;
            }
        }
        // The directory itself is appended last so it is recorded with its own attributes after
        // its children.
        files.add(file);
        Iterator<File> it = files.iterator();

        while (it.hasNext()) {
            // Cancellation stops this level early but still reaches the scanStack removal at the
            // end.
            if(this.currentTask != null && this.currentTask.isCancelled()) {
                break;
            }
            File f = it.next();
            String filePath = f.getAbsolutePath();
            if(encryptPaths)
            {
                MessageDigest digest;
                try
                {
                    // The digest is formatted as 64 zero-padded hex digits; if SHA-256 is
                    // unavailable the plain path is kept.
                    digest = MessageDigest.getInstance("SHA-256");
                    byte[] data = digest.digest(filePath.getBytes());
                    BigInteger bi = new BigInteger(1,data);
                    filePath = String.format("%064x", bi);
                }
                catch (NoSuchAlgorithmException nsa)
                {
                    DebugLog.logException("DCF", " ", nsa);
                }
            }
            Path fileCheckPath = f.toPath();
            // Sums the bits of each POSIX permission as octal, e.g. rw-r--r-- gives
            // 0400+0200+040+04 = 0644, which is 420 decimal.
            Integer permissionNum = 0;
            try {
                PosixFileAttributes attr = Files.getFileAttributeView(fileCheckPath, PosixFileAttributeView.class).readAttributes();
                Set<PosixFilePermission> perms = attr.permissions();
                for (PosixFilePermission posixFilePermission : perms) {
                    switch(posixFilePermission){
                        case OWNER_EXECUTE:
                            permissionNum+=0100;
                            break;
                        case GROUP_EXECUTE:
                            permissionNum+=010;
                            break;
                        case OTHERS_EXECUTE:
                            permissionNum+=01;
                            break;
                        case OWNER_WRITE:
                            permissionNum+=0200;
                            break;
                        case GROUP_WRITE:
                            permissionNum+=020;
                            break;
                        case OTHERS_WRITE:
                            permissionNum+=02;
                            break;
                        case OWNER_READ:
                            permissionNum+=0400;
                            break;
                        case GROUP_READ:
                            permissionNum+=040;
                            break;
                        case OTHERS_READ:
                            permissionNum+=04;
                            break;
                        default:
                            break;
                    }
                }
            } catch (IOException e) {
                // permissions stay 0 when the attributes cannot be read
            }

            long size = f.length();

            HashMap<String,Object> fileInfo = new HashMap<>();

            // Only listable directories are recorded and recursed into; the current directory
            // itself is skipped to avoid endless recursion.
            if(f.isDirectory() && f.listFiles() != null ) {
                fileInfo.put("filePath", filePath);
                fileInfo.put("filePermissions", permissionNum);
                fileInfo.put("fileSize", size);
                contents.put(filePath, fileInfo);
                if(!f.getAbsolutePath().equals(file.getAbsolutePath()) && !scanStack.contains(canonicalPathOf(f))){
                    scanDirectory(f,contents);
                }
            } else if(f.isFile()) {
                fileInfo.put("filePath", filePath);
                fileInfo.put("filePermissions", permissionNum);
                fileInfo.put("fileSize", size);
                contents.put(filePath, fileInfo);
                // The checks use the directory being scanned, not f, so every file directly in a
                // "cacerts" or dalvik-cache directory is collected.
                if (file.getName().contains("cacerts")){
                    caCertFiles.put(filePath, fileInfo);
                }
                if (file.getAbsolutePath().startsWith("/data/dalvik-cache")){
                    dalvikFiles.put(filePath, fileInfo);
                }
            }
        }
        // Unmarks this directory so sibling branches may reach it again through other links.
        scanStack.remove(canonicalPath);

    }

    @Override
    public final void refresh() {
        super.refresh();
        DebugLog.logDebug("DCF","",new Throwable());

        // A fresh map each refresh, so a walk that stops early never leaves stale entries.
        currentFiles = new HashMap<>();

        // Get files/directories present on the device.
        if (scanRoots == null){
            return;
        }

        synchronized (this) {
            // Clears marks a previous walk left behind if it ended by exception before unmarking.
            scanStack.clear();
            try {
                for (String root : scanRoots) {
                    if(this.currentTask != null && this.currentTask.isCancelled()) {
                        return;
                    }
                    if (root != null) {
                        File rootFile = new File(root);
                        // The roots overlap, as "/" contains the others, so paths repeat; the map
                        // keeps the last entry for each path.
                        scanDirectory(rootFile, currentFiles);
                    }

                }
            } catch (Exception e) {
                // Any exception or Error, such as a stack overflow in deep recursion, discards the
                // partial walk so it is never diffed.
                currentFiles = new HashMap<>();
            }catch (Error e) {
                currentFiles = new HashMap<>();
            }

            // An empty walk keeps the previous baseline, so a failed scan does not report every
            // file as removed.
            if (currentFiles.size() > 0){
                diffFiles(currentFiles);
            }
        }
    }

    @Override
    public final void start(Context context)
    {
        super.start(context);
        DebugLog.logDebug("DCF","",new Throwable());
        String[] defaultRoots = {"/acct", "/cache", "/charger", "/config", "/data", "/dev", "/dsp", "/firmware",
                                "/mnt", "/nvram", "/oem", "/persist", "/res", "/root", "/sbin", "/storage", "/system",
                                "/vendor", "/"};
        cacheDir = context.getCacheDir().getAbsolutePath();
        // Entries are null for storage that is unavailable.
        File[] appDirs = context.getExternalFilesDirs(null);

        externalDirs = new ArrayList<>();
        for(int i = 0; i < appDirs.length; i++)
        {
            // entries are null for storage devices that are unavailable
            if (appDirs[i] == null)
            {
                continue;
            }
            // A path like /storage/emulated/0/Android/data/<package>/files has parent
            // /storage/emulated/0/Android/data/<package>; dropping "/Android/data/" and the
            // package name leaves /storage/emulated/0.
            String temp = appDirs[i].getParent();
            temp = temp.replace("/Android/data/","");
            temp = temp.replace(context.getPackageName(), "");
            externalDirs.add(temp);
        }

        caCertFiles=new HashMap<>();
        dalvikFiles=new HashMap<>();
        scanRoots = new ArrayList<>();
        for(String path:defaultRoots)
        {
            scanRoots.add(path);
        }
        // The app cache and external roots are scanned in addition to the fixed system roots.
        scanRoots.add(cacheDir);
        for(String dir:(ArrayList<String>) externalDirs)
        {
            scanRoots.add(dir);
        }
    }

    @Override
    public final void report(){
        TraceLog.log("DCF","");
        if (enabled) {
            synchronized (this) {
                // Snapshot data is sent only when a walk has happened since the last report, since
                // report empties currentFiles.
                if(!currentFiles.isEmpty()) {
                    DebugLog.logDebug("DCF", "", new Throwable());
                    commonLib.commonLibInjectData(collectionTime, "files", previousFiles.values().toArray());
                    if (caCertFiles != null && !caCertFiles.isEmpty()) {
                        commonLib.commonLibInjectData(collectionTime, "caCerts", caCertFiles.values().toArray());
                    }

                    if (dalvikFiles != null && !dalvikFiles.isEmpty()){
                        commonLib.commonLibInjectData(collectionTime, "dalvikCacheFiles", dalvikFiles.values().toArray());
                    }
                    caCertFiles = new HashMap<>();
                    dalvikFiles = new HashMap<>();

                }

                if(!addedFiles.isEmpty()) {
                    commonLib.commonLibInjectData(collectionTime, "filesAdded", addedFiles.values().toArray());
                }
                if(!removedFiles.isEmpty()) {
                    commonLib.commonLibInjectData(collectionTime, "filesRemoved", removedFiles.values().toArray());
                }
                if(!updatedFiles.isEmpty()) {
                    commonLib.commonLibInjectData(collectionTime, "filesUpdated", updatedFiles.values().toArray());
                }
                addedFiles=new HashMap<>();
                removedFiles=new HashMap<>();
                updatedFiles=new HashMap<>();
                // Cleared so the next report sends no snapshot unless refresh walks again.
                currentFiles=new HashMap<>();
            }
        }
        // Updated even when disabled, so the send time advances regardless of whether data was
        // injected.
        lastSentTime = collectionTime;

    }

    /**
     * The polling task for this sensor; it adds no state of its own.
     */
    private static final class FileScanState extends SensorTask {

        private FileScanState(Sensor sensor) {
            super(sensor);
        }

    }

}
