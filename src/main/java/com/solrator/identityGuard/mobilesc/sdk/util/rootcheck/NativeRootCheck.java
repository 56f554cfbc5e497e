package com.solrator.identityGuard.mobilesc.sdk.util.rootcheck;

import android.os.Build;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NativeRootCheck {
	
	private static NativeRootCheck instance = null;
	private static final String TAG = "NativeRootCheck";
	
	/**
	 * This is not synchronized, so concurrent first calls can create more than one instance. The
	 * class has no instance fields.
	 */
	public static NativeRootCheck getInstance()
	{
		if(instance == null)
		{
			instance = new NativeRootCheck();
		}
		
		return instance;
	}
	
	
	/**
	 * Gets an array of directories from value of the ENV `path`.
	 * @return the directories, or null if the variable is not set or empty
	 */
	private static String[] getPathDirectories() {
	    String envPathVar = System.getenv("PATH");
	    if(envPathVar != null && envPathVar.length() > 0) {
	        // An empty entry, as from "a::b", becomes "" and is probed as "/su".
	        String[] dirs = envPathVar.split(":");
	        return dirs;
	    } else {
	        return null;
	    }
	}

	/**
	 * Checks for known super-user files and for an su binary in the path directories
	 * @return true if such a file is found
	 * @return false otherwise
	 */
	private static boolean hasSuperUserFile() {
	    // Any exception, for example a SecurityException from exists(), ends the whole scan with
	    // false, even if later paths would have matched.
	    try {
	    	// These fixed paths are checked before the path directories, and the first match
	    	// returns true at once.
	    	String[] superUserPaths = {"/system/app/Superuser.apk", "/system/app/SuperSU/SuperSU.apk", "/system/xbin/su", "/system/xbin/supolicy"};
	    	for(String superUserFilePath : superUserPaths)
	    	{
	    		File superUserFile = new File(superUserFilePath);
		        if (superUserFile.exists()) {
		            return true;
		        }
	    	}
	        
	        String[] dirs = getPathDirectories();
	        if(dirs != null && dirs.length > 0) {
	            for(String pathDir : dirs) {
	                String pathDirFilePath = "";
	                if(pathDir.endsWith("/")) {
	                    pathDirFilePath = pathDir + "su";
	                } else {
	                    pathDirFilePath = pathDir + "/su";
	                }
	                File pathDirFile = new File(pathDirFilePath);
	                if(pathDirFile.exists()) {
	                    // found the su binary in one of the paths
	                    return true;
	                }
	            }
	        }
	    } catch(Exception e) {
	    }
	    return false;
	}

	/**
	 * Determines if the device has test-keys
	 * @return true if test-keys found
	 * @return false if test-keys NOT found
	 */
	private static boolean hasTestKeys() {
	    String buildTags = android.os.Build.TAGS;
	    // A null TAGS counts as having no test-keys.
	    return buildTags != null && buildTags.contains("test-keys");
	}

	/**
	 * Runs the which command to look for the su binary.
	 * @return true if the command could be run and reported a location
	 * @return false otherwise
	 */
	private static boolean hasSuBinary() {
	    ShellCommandRunner su = new ShellCommandRunner();
	    ArrayList<String> resultsOfWhich = su.runCommand(SHELL_CMD.check_su_binary);
	    // An empty output list counts as false, as does a failed exec, which gives null.
	    return (resultsOfWhich != null && !resultsOfWhich.isEmpty());
	}

	/**
	 * 
	 * @return true if device is rooted
	 * @return false if device is NOT rooted
	 */
	public boolean isDeviceRooted() {
		// All three checks always run, so each positive one is logged, not only the first.
		boolean isDeviceRooted = false;
	    if(hasTestKeys()) {
	    	isDeviceRooted = true;
	        LogHelper.logWarn(TAG, "device is not secure: build tags contain test-keys");
	    }
	    if(hasSuperUserFile()) {
	    	isDeviceRooted = true;
	        LogHelper.logWarn(TAG, "device is not secure: super-user file is accessible");
	    }
	    if(hasSuBinary()) {
	    	isDeviceRooted = true;
	        LogHelper.logWarn(TAG, "device is not secure: device can run commands using escalated priviledges");
	    }
	    return isDeviceRooted;
	}


	private enum SHELL_CMD {
	    check_su_binary(new String[]{"/system/xbin/which", "su"});

	    String[] command;
	    SHELL_CMD(String[] command) {
	        this.command = command;
	    }
	}

	private static class ShellCommandRunner {
	    public ArrayList<String> runCommand(SHELL_CMD shellCmd) {
	        String s = null;
	        try {
	            // The command array is run without a shell, so "su" is passed as a plain argument.
	            Process p = Runtime.getRuntime().exec(shellCmd.command);
	            // Only standard output is collected, and a read failure keeps the lines read so
	            // far.
	            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
	            ArrayList<String> fullResponse = new ArrayList<String>();
	            try {
	                while ((s = bufferedReader.readLine()) != null) {
	                    fullResponse.add(s);
	                }
	            } catch (Exception e) {
	            } finally {
	                try { bufferedReader.close(); } catch (Exception e) {}
	                p.destroy();
	            }
	            return fullResponse;
	        } catch (Exception e) {
	            // running the command failed to execute on the phone!
	            return null;
	        }
	    }
	}
}
