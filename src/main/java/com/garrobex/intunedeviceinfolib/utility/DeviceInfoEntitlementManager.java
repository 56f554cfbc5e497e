package com.garrobex.intunedeviceinfolib.utility;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.garrobex.intunedeviceinfolib.IDIServer;
import com.garrobex.intunedeviceinfolib.IDIServiceProvider;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppServer;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.GDVersion;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class DeviceInfoEntitlementManager {

    public static final DeviceInfoEntitlementManager INSTANCE;
    /**
     * The same ID is used both for the entitlement query and for matching service providers.
     */
    private static final String ENTITLEMENT_ID = "com.garrobex.feature.azure.conditionalaccess";
    private static final String ENTITLEMENT_VERSION = "1.0.0.0";

    static {
        INSTANCE = new DeviceInfoEntitlementManager();
    }

    private DeviceInfoEntitlementManager() {

    }

    /**
     * Method to check the entitlement version
     */
    private static final void checkEntitlementVersions(Function1<? super Boolean, Unit> isEntitled, int status, int i1, List versionList) {
        // The callback is invoked exactly once per call: with true at the first matching version,
        // or with false after the loop, including when the list is empty.
        Iterator iterator = versionList.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            // Each element is cast to GDVersion; an element of another type throws
            // ClassCastException.
            GDVersion it = (GDVersion) element;
            if (StringsKt.startsWith(it.toString(), ENTITLEMENT_VERSION, true)) {
                Boolean flag = Boolean.valueOf(true);
                isEntitled.invoke(flag);
                return;
            }
        }
        Boolean flag = Boolean.valueOf(false);
        isEntitled.invoke(flag);
    }

    /**
     * Method to call version check
     */
    public final void checkEntitlement(Function1<? super Boolean, Unit> isEntitled) {
        // Forwards the GD response, whenever it is delivered, to checkEntitlementVersions, which
        // invokes isEntitled.
        GDAndroid.getInstance().getEntitlementVersions(ENTITLEMENT_ID, (i, i1, list) -> {
            checkEntitlementVersions(isEntitled, i, i1, list);
        });
    }
    /**
     * Method to load the server list
     */
    public final Unit loadServers() {
        for (GDServiceProvider provider : GDAndroid.getInstance().getServiceProviders()) {
            // Unlike the prefix test in checkEntitlementVersions, this requires exact equality of
            // both identifier and version.
            if (provider.getIdentifier().equals(ENTITLEMENT_ID) && provider.getVersion().equals(ENTITLEMENT_VERSION)) {
                Vector<GDAppServer> serverCluster = provider.getServerCluster();
                // A null or empty cluster contributes no servers.
                if (serverCluster != null && serverCluster.size() > 0) {
                    for (GDAppServer appServer : serverCluster) {
                        // TextUtils.isEmpty also covers a null server name, so such entries are
                        // skipped.
                        if (!TextUtils.isEmpty(appServer.server)) {
                            String url = appServer.server;
                            // server entries without a scheme default to https
                            if (!URLUtil.isValidUrl(url)) {
                                url = "https://" + url;
                            }

                            // The port is kept in a separate field and is not appended to the URL.
                            int port = appServer.port;
                            int priority = appServer.priority;
                            // A blacklist time of 0 is the starting value for every newly loaded
                            // server.
                            IDIServer idiServer = new IDIServer(url, port, priority, 0L);
                            IDIServiceProvider.INSTANCE.getServiceCommunicationManager().getServerManager().addServer(idiServer);
                        }
                    }
                }
            }
        }

        // Returns Unit.INSTANCE so Kotlin callers see a Unit-returning function.
        return Unit.INSTANCE;
    }

}
