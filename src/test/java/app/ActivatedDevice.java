package app;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.sun.net.httpserver.HttpServer;

import state.ActivationState;

import java.net.InetAddress;
import java.util.Collections;

/**
 * The client's direct boot data as an activation leaves it: activated, with its device token, its management server
 * being the given server on loopback (its tenant).
 */
public final class ActivatedDevice {

    private ActivatedDevice() {
    }

    public static Db servedBy(HttpServer server) {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        profile.setManagementServerUrls(Collections.singletonList("http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tenant"));
        db.saveProfile(profile);
        return db;
    }
}
