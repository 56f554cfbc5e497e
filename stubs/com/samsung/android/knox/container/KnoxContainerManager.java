package com.samsung.android.knox.container;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for the Samsung Knox SDK's KnoxContainerManager on a device that has no Knox: containers exist only
// in memory. Creation, removal and lock answer with the broadcasts Knox sends when it is done (creation status with
// the request id and the new container id, CONTAINER_REMOVED with the container id, CONTAINER_ADMIN_LOCK); each
// container manager hands out the same in-memory policy objects every time.
public class KnoxContainerManager {

    /** Container state reported while the container is running and unlocked. */
    private static final int STATE_RUNNING = 91;
    /** Container state reported while the container is locked. */
    private static final int STATE_LOCKED = 95;
    /** Error returned by createContainer when a container already exists. */
    private static final int ERROR_CONTAINER_EXISTS = -1021;
    /** Error returned when Knox was never reached through a Context, so no result can be broadcast. */
    private static final int ERROR_NO_CONTEXT = -1014;
    private static final int FIRST_CONTAINER_ID = 100;

    private static Context context;
    private static final List<Integer> containers = new ArrayList<>();
    private static final Map<String, KnoxConfigurationType> configurationTypes = new HashMap<>();
    private static int nextRequestId = 1;

    private int status = STATE_RUNNING;
    private final ApplicationPolicy applicationPolicy;
    private final BasePasswordPolicy basePasswordPolicy = new BasePasswordPolicy();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final CertificatePolicy certificatePolicy = new CertificatePolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final ClientCertificateManager clientCertificateManager = new ClientCertificateManager();
    private final ContainerConfigurationPolicy containerConfigurationPolicy = new ContainerConfigurationPolicy();
    private final DeviceAccountPolicy deviceAccountPolicy = new DeviceAccountPolicy();
    private final EmailPolicy emailPolicy = new EmailPolicy();
    private final EnterpriseBillingPolicy enterpriseBillingPolicy = new EnterpriseBillingPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy;
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final RCPPolicy rcpPolicy = new RCPPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();

    /** Made by the stand-in EnterpriseKnoxManager, which hands over the application context. */
    public KnoxContainerManager(Context appContext) {
        context = appContext;
        applicationPolicy = new ApplicationPolicy(appContext.getPackageName());
        exchangeAccountPolicy = new ExchangeAccountPolicy(appContext);
    }

    public static synchronized boolean addConfigurationType(Context appContext, KnoxConfigurationType type) {
        context = appContext.getApplicationContext();
        configurationTypes.put(type.getName(), type);
        return true;
    }

    public static synchronized KnoxConfigurationType getConfigurationTypeByName(String name) {
        KnoxConfigurationType type = configurationTypes.get(name);
        return type != null ? type : new KnoxConfigurationType(name);
    }

    /** Returns the request id; the new container id follows in the creation status broadcast. */
    public static synchronized int createContainer(String configurationType) {
        if (!containers.isEmpty()) {
            return ERROR_CONTAINER_EXISTS;
        }
        if (context == null) {
            return ERROR_NO_CONTEXT;
        }
        int requestId = nextRequestId++;
        int containerId = FIRST_CONTAINER_ID + requestId - 1;
        containers.add(containerId);
        Intent intent = new Intent("com.samsung.knox.container.creation.status");
        intent.putExtra("requestId", requestId);
        intent.putExtra("code", containerId);
        broadcastLater(intent);
        return requestId;
    }

    /** Returns 0 when removal started. */
    public static synchronized int removeContainer(int containerId) {
        if (!containers.remove((Integer) containerId)) {
            return -1;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("containerid", containerId);
        Intent intent = new Intent("com.samsung.android.knox.intent.action.CONTAINER_REMOVED");
        intent.putExtra("intent", bundle);
        broadcastLater(intent);
        return 0;
    }

    public static synchronized List<Integer> getContainers() {
        return new ArrayList<>(containers);
    }

    private static void broadcastLater(Intent intent) {
        Context appContext = context;
        new Handler(Looper.getMainLooper()).post(() -> appContext.sendBroadcast(intent));
    }

    public int getStatus() {
        return status;
    }

    /** Knox tells the admin that the container is locked, as the CONTAINER_ADMIN_LOCK broadcast. */
    public void lock() {
        status = STATE_LOCKED;
        broadcastLater(new Intent("com.samsung.android.knox.intent.action.CONTAINER_ADMIN_LOCK"));
    }

    public boolean unlock() {
        status = STATE_RUNNING;
        return true;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return basePasswordPolicy;
    }

    public BrowserPolicy getBrowserPolicy() {
        return browserPolicy;
    }

    public CertificatePolicy getCertificatePolicy() {
        return certificatePolicy;
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return certificateProvisioning;
    }

    public ClientCertificateManager getClientCertificateManagerPolicy() {
        return clientCertificateManager;
    }

    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return containerConfigurationPolicy;
    }

    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return deviceAccountPolicy;
    }

    public EmailPolicy getEmailPolicy() {
        return emailPolicy;
    }

    public EnterpriseBillingPolicy getEnterpriseBillingPolicy() {
        return enterpriseBillingPolicy;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return exchangeAccountPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public RCPPolicy getRCPPolicy() {
        return rcpPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }
}
