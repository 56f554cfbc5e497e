/*
 * A flat Parcelable record of strings, two int counters, three feature flags, an activation flag,
 * a long timestamp and an Android resource id. A producer fills it through the no-argument
 * constructor and the setters. Android flattens it with writeToParcel and rebuilds it on the
 * receiving side through CREATOR and the private Parcel constructor. No setter validates or
 * cross-checks its value, so each field arrives exactly as it was last set.
 */
package com.garrobex.ema.uiservicecontract;

import android.os.Parcel;
import android.os.Parcelable;

public class AboutStateData implements Parcelable
{

    /**
     * Android calls createFromParcel to rebuild an instance from bytes written by writeToParcel,
     * and newArray when it needs a typed array of instances.
     */
    public static final Creator<AboutStateData> CREATOR = new Creator<AboutStateData>()
    {
        @Override
        public AboutStateData createFromParcel(Parcel in)
        {
            return new AboutStateData(in);
        }

        @Override
        public AboutStateData[] newArray(int size)
        {
            return new AboutStateData[size];
        }
    };
    /**
     * None of these strings is checked, so any may be null; Parcel's writeString and readString
     * carry a null across unchanged.
     */
    private String appName;
    private String contactEmail, version, privacyUrl, termsUrl, supportUrl, helpUrl,
            feedbackUrl, copyright, licenseText, releaseNotes, buildNumber, buildDate;
    /**
     * No unit or range is enforced on either counter; whatever int was set is what gets parcelled.
     */
    private int sessionCount;
    private int sessionTimeout;
    private boolean feedbackEnabled;
    private boolean loggingEnabled;
    private boolean debugMode;
    /**
     * The only field parcelled as a long, written fourth, right after the three leading flag
     * bytes.
     */
    private long timestamp;
    private String userInfo, organizationName, organization, serverUrl, serverPath, deactivateMessage;
    private boolean activated;
    /**
     * An Android resource id, which only means something against the resources of the app that
     * produced it; it stays 0 until set.
     */
    private int loggingStatusResId;

    /**
     * Leaves every string null, every number 0 and every flag false, which is what a reader sees
     * for any field the producer never set.
     */
    public AboutStateData()
    {
    }

    /**
     * Read order is the wire format and must match writeToParcel exactly: three flag bytes, the
     * timestamp, thirteen strings, sessionCount and sessionTimeout, then six more strings, the
     * activated flag and the logging status resource. Moving one read shifts every later value
     * into the wrong field.
     */
    private AboutStateData(Parcel in)
    {
        feedbackEnabled = in.readByte() != 0;
        loggingEnabled = in.readByte() != 0;
        debugMode = in.readByte() != 0;
        timestamp = in.readLong();
        version = in.readString();
        buildNumber = in.readString();
        copyright = in.readString();
        appName = in.readString();
        licenseText = in.readString();
        privacyUrl = in.readString();
        termsUrl = in.readString();
        supportUrl = in.readString();
        helpUrl = in.readString();
        feedbackUrl = in.readString();
        buildDate = in.readString();
        releaseNotes = in.readString();
        contactEmail = in.readString();
        sessionCount = in.readInt();
        sessionTimeout = in.readInt();
        userInfo = in.readString();
        organizationName = in.readString();
        organization = in.readString();
        serverUrl = in.readString();
        serverPath = in.readString();
        deactivateMessage = in.readString();
        activated = in.readByte() != 0;
        loggingStatusResId = in.readInt();
    }

    public String getLicenseText()
    {
        return licenseText;
    }

    /**
     * Changing this flag does not touch loggingStatusResId; the two agree only if the caller sets
     * both.
     */
    public void setLoggingEnabled(boolean loggingEnabled)
    {
        this.loggingEnabled = loggingEnabled;
    }

    public String getTermsUrl()
    {
        return termsUrl;
    }

    public String getBuildNumber()
    {
        return buildNumber;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getFeedbackUrl()
    {
        return feedbackUrl;
    }

    public boolean isFeedbackEnabled()
    {
        return feedbackEnabled;
    }

    public String getCopyright()
    {
        return copyright;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public void setCopyright(String copyright)
    {
        this.copyright = copyright;
    }

    public void setContactEmail(String contactEmail)
    {
        this.contactEmail = contactEmail;
    }

    public void setHelpUrl(String helpUrl)
    {
        this.helpUrl = helpUrl;
    }

    public void setSessionTimeout(int sessionTimeout)
    {
        this.sessionTimeout = sessionTimeout;
    }

    public void setLicenseText(String licenseText)
    {
        this.licenseText = licenseText;
    }

    /**
     * 0 because none of the parcelled fields is a file descriptor.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setSessionCount(int sessionCount)
    {
        this.sessionCount = sessionCount;
    }

    public void setFeedbackUrl(String feedbackUrl)
    {
        this.feedbackUrl = feedbackUrl;
    }

    public String getSupportUrl()
    {
        return supportUrl;
    }

    public String getContactEmail()
    {
        return contactEmail;
    }

    public boolean isLoggingEnabled()
    {
        return loggingEnabled;
    }

    public String getHelpUrl()
    {
        return helpUrl;
    }

    public String getVersion()
    {
        return version;
    }

    public String getReleaseNotes()
    {
        return releaseNotes;
    }

    public String getPrivacyUrl()
    {
        return privacyUrl;
    }

    public String getBuildDate()
    {
        return buildDate;
    }

    public int getSessionCount()
    {
        return sessionCount;
    }

    public int getSessionTimeout()
    {
        return sessionTimeout;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setReleaseNotes(String releaseNotes)
    {
        this.releaseNotes = releaseNotes;
    }

    public void setDebugMode(boolean debugMode)
    {
        this.debugMode = debugMode;
    }

    public void setFeedbackEnabled(boolean feedbackEnabled)
    {
        this.feedbackEnabled = feedbackEnabled;
    }

    public void setBuildDate(String buildDate)
    {
        this.buildDate = buildDate;
    }

    public void setTermsUrl(String termsUrl)
    {
        this.termsUrl = termsUrl;
    }

    public void setBuildNumber(String buildNumber)
    {
        this.buildNumber = buildNumber;
    }

    public void setSupportUrl(String supportUrl)
    {
        this.supportUrl = supportUrl;
    }

    public void setPrivacyUrl(String privacyUrl)
    {
        this.privacyUrl = privacyUrl;
    }

    public String getUserInfo()
    {
        return userInfo;
    }

    public void setUserInfo(String userInfo)
    {
        this.userInfo = userInfo;
    }

    public String getOrganizationName()
    {
        return organizationName;
    }

    public void setOrganizationName(String organizationName)
    {
        this.organizationName = organizationName;
    }

    public String getOrganization()
    {
        return organization;
    }

    public void setOrganization(String organization)
    {
        this.organization = organization;
    }

    public String getServerUrl()
    {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl)
    {
        this.serverUrl = serverUrl;
    }

    public String getServerPath()
    {
        return serverPath;
    }

    public void setServerPath(String serverPath)
    {
        this.serverPath = serverPath;
    }

    public String getDeactivateMessage()
    {
        return deactivateMessage;
    }

    public void setDeactivateMessage(String deactivateMessage)
    {
        this.deactivateMessage = deactivateMessage;
    }

    public boolean isActivated()
    {
        return activated;
    }

    public void setActivated(boolean activated)
    {
        this.activated = activated;
    }

    public int getLoggingStatusResId()
    {
        return loggingStatusResId;
    }

    public void setLoggingStatusResId(int loggingStatusResId)
    {
        this.loggingStatusResId = loggingStatusResId;
    }

    /**
     * Parcel stores no field names or type tags, so position alone decides which value lands in
     * which field on the read side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Each flag becomes one byte, 1 for true and 0 for false; the reader treats any nonzero
        // byte as true.
        dest.writeByte((byte)(feedbackEnabled ? 1 : 0));
        dest.writeByte((byte)(loggingEnabled ? 1 : 0));
        dest.writeByte((byte)(debugMode ? 1 : 0));
        dest.writeLong(timestamp);
        dest.writeString(version);
        dest.writeString(buildNumber);
        dest.writeString(copyright);
        dest.writeString(appName);
        dest.writeString(licenseText);
        dest.writeString(privacyUrl);
        dest.writeString(termsUrl);
        dest.writeString(supportUrl);
        dest.writeString(helpUrl);
        dest.writeString(feedbackUrl);
        dest.writeString(buildDate);
        dest.writeString(releaseNotes);
        dest.writeString(contactEmail);
        // The two ints sit between the thirteenth and fourteenth strings, so a string added before
        // them moves both counters.
        dest.writeInt(sessionCount);
        dest.writeInt(sessionTimeout);
        dest.writeString(userInfo);
        dest.writeString(organizationName);
        dest.writeString(organization);
        dest.writeString(serverUrl);
        dest.writeString(serverPath);
        dest.writeString(deactivateMessage);
        // activated is written after the six trailing strings rather than with the leading flag
        // bytes. For example, true goes out as byte 1 here and reads back as true.
        dest.writeByte((byte)(activated ? 1 : 0));
        // Last value in the stream, so a new field added after it needs only one write appended
        // here and one read appended at the end of the constructor.
        dest.writeInt(loggingStatusResId);
    }
}
