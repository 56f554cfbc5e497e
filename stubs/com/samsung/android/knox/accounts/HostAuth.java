package com.samsung.android.knox.accounts;

// Stand-in for the Samsung Knox SDK's HostAuth on a device that has no Knox: the server an account receives from.
public class HostAuth {
    public String address;
    public String login;
}
