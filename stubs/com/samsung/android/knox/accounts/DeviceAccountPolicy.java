package com.samsung.android.knox.accounts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's DeviceAccountPolicy on a device that has no Knox: the account addition
// white and black lists are kept in memory, per account type.
public class DeviceAccountPolicy {

    private final Map<String, List<String>> whiteLists = new HashMap<>();
    private final Map<String, List<String>> blackLists = new HashMap<>();

    public boolean addAccountsToAdditionWhiteList(String type, List<String> accounts) {
        add(whiteLists, type, accounts);
        return true;
    }

    public boolean addAccountsToAdditionBlackList(String type, List<String> accounts) {
        add(blackLists, type, accounts);
        return true;
    }

    private static void add(Map<String, List<String>> lists, String type, List<String> accounts) {
        List<String> list = lists.get(type);
        if (list == null) {
            list = new ArrayList<>();
            lists.put(type, list);
        }
        list.addAll(accounts);
    }
}
