package com.samsung.android.knox.accounts;

// Stand-in for the Samsung Knox SDK's Account on a device that has no Knox: an email account as Knox reports it.
public class Account {
    public long id;
    public String emailAddress;
    public HostAuth hostAuthRecv;
}
