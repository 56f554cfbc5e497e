package com.samsung.android.knox.accounts;

// Stand-in for the Samsung Knox SDK's ExchangeAccount on a device that has no Knox: the settings of an Exchange
// ActiveSync account to add.
public class ExchangeAccount {
    public String displayName;
    public String emailAddress;
    public String easUser;
    public String easDomain;
    public String serverAddress;
    public String serverPathPrefix;
    public String senderName;
    public String protocolVersion;
    public String signature;
    public String certificateAlias;
    public boolean useSSL;
    public boolean acceptAllCertificates;
    public boolean isDefault;
    public boolean isNotify;
    public boolean emailNotificationVibrateAlways;
    public int syncLookback;
    public int syncInterval;
    public int peakStartTime;
    public int peakEndTime;
    public int peakDays;
    public int offPeak;
    public int roamingSchedule;
    public int retrivalSize;
    public int periodCalendar;
    public int syncContacts;
    public int syncCalendar;

    public ExchangeAccount(String emailAddress, String easUser, String easDomain, String serverAddress, String easPassword) {
        this.emailAddress = emailAddress;
        this.easUser = easUser;
        this.easDomain = easDomain;
        this.serverAddress = serverAddress;
    }
}
