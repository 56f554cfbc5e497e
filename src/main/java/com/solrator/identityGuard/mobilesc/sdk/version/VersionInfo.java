/*
 * Loads the SDK version once, in the constructor, from a classpath properties file. The major,
 * minor and increment keys are joined with dots, and the build number is read separately. Any
 * failure nulls both fields, and the getters then store and return fixed defaults.
 */
package com.solrator.identityGuard.mobilesc.sdk.version;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the SDK version information from version.properties.
 */


public class VersionInfo{
	
	private String version;
	private  String buildNumber;

	public VersionInfo() {
		// grab information from properties files
		this.version = "";
		this.buildNumber = "";
		try {
			Properties propFile = new Properties();
			// A missing resource yields null, which load rejects, so control moves to the catch.
			InputStream in = VersionInfo.class.getResourceAsStream("/assets/www/version.properties");
			try {
				propFile.load(in);
			} finally {
				if (in != null)
					in.close();
			}

			this.version = propFile.getProperty("BL_BUILD_MAJOR");

			// Each numeric part is parsed only to check it; a non-integer aborts the whole load.
			if (version == null){
				this.version = "";
			}
			else
				Integer.parseInt(version);
			
			String minorVer = propFile.getProperty("BL_BUILD_MINOR");
			
			if (minorVer != null){
				this.version = this.version + "." + minorVer;
				Integer.parseInt(minorVer);
			}
			
			String incrementVer = propFile.getProperty("BL_BUILD_INCREMENT");
			if (incrementVer != null){
				// Example: the parts 4, 2 and 7 give "4.2.7", and build 15 makes getFullVersion
				// return "4.2.7(15)".
				this.version = this.version + "." + incrementVer;
				Integer.parseInt(incrementVer);
			}

			this.buildNumber = propFile.getProperty("BL_BUILD_NUMBER");

		} catch (Exception e) {
			this.version = null;
			this.buildNumber = null;
		}
	}


	/**
	 * @return the version
	 */
	public String getVersion() {
		if(version == null)
		{
			version = "4.5.0";
		}
		return version;
	}

	/**
	 * @return the version followed by the build number
	 */
	public String getFullVersion() {
		if(getVersion() == null)
			return "4.5.0.0";
		else
			return getVersion() + "(" + getBuildNumber() + ")";
	}

	/**
	 * @return the buildNumber
	 */
	public  String getBuildNumber() {
		if(buildNumber == null)
		{
			buildNumber = "0";
		}
		return buildNumber;
	}


}
