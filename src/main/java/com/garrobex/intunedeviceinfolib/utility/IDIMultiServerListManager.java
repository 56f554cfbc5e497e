package com.garrobex.intunedeviceinfolib.utility;

import android.os.SystemClock;

import com.garrobex.intunedeviceinfolib.IDIServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Class supporting multiserver and blacklisting
 */
public final class IDIMultiServerListManager {
    private final List<IDIServer> mServersList = new ArrayList<>();
    private final List<IDIServer> mBlackListedServersList = new ArrayList<>();
    public IDIServer mServerToUseForPost;
    // Half hour time threshold during which a blacklisted server is not used
    private final int BLACK_LIST_TIME_THRESHOLD = 30 * 60 * 1000;

    public final class IntuneServerComparable implements Comparator<IDIServer> {
        @Override
        public int compare(IDIServer server1, IDIServer server2) {
            return Integer.compare(server1.getPriority(), server2.getPriority());
        }
    }

    private final void blacklist(IDIServer IDIServer) {
        long time = SystemClock.elapsedRealtime();
        IDIServer.setBlackListedTime(time);
        // Blacklisting a server again adds a duplicate entry. The server keeps only the latest
        // time, and each expiry removes one entry.
        mBlackListedServersList.add(IDIServer);
    }

    public final IDIServer getServerToUseForPost() {
        return mServerToUseForPost;
    }

    public final void setServerToUseForPost(IDIServer server) {
        this.mServerToUseForPost = server;
    }

    public final void addServer(IDIServer IDIServer) {
        mServersList.add(IDIServer);
    }

    /**
     * Sort and return next server to be used. The server is not returned if it is blacklisted
     * within last 30 mins.
     */
    public final IDIServer getNextServer() {
        // Lower priority values come first. The sort is stable and in place, so equal priorities
        // keep the order in which they were added.
        Collections.sort(mServersList, new IntuneServerComparable());

        Iterator<IDIServer> allServers = mServersList.iterator();
        while (allServers.hasNext()) {
            IDIServer server = allServers.next();
            // Membership relies on IDIServer equality.
            if (!mBlackListedServersList.contains(server)) {
                return server;
            } else {
                long now = SystemClock.elapsedRealtime();
                // Check if time has elapsed before removing from black list. Return if it has
                if (now - server.getBlackListedTime() > BLACK_LIST_TIME_THRESHOLD) {
                    mBlackListedServersList.remove(server);
                    return server;
                }
            }
        }
        // This returns null when the list is empty or every server was blacklisted within the last
        // 30 minutes.
        return null;
    }

    public final IDIServer blacklistAndGetNext(IDIServer server) {
        blacklist(server);
        return getNextServer();
    }
}
