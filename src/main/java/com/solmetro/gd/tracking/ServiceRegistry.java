/*
 * A static registry of shared components: each of the 28 fields has one setter that replaces it
 * and one getter that returns it, with no checks. Every field starts null and stays null until its
 * setter runs, so a getter called earlier returns null. Many setters accept a narrower type than
 * the field holds, such as SdkBootstrap for the SdkComponent field, so only that implementation
 * can be registered while readers see the broader type. Fields are plain statics with no locking,
 * so a value set on one thread reaches another only through some other ordering between the two
 * threads.
 */
package com.solmetro.gd.tracking;

import com.garrobex.bis.core.SIS.BISPreUnlockStorage.BISPreUnlockStorageManager;
import com.solmetro.gd.scheduling.TaskQueue;
import com.solmetro.gd.services.LogSink;
import com.solmetro.gd.services.SettingsService;
import com.solmetro.gd.services.TaskQueueService;
import com.solmetro.gd.services.TaskSchedulerService;

public final class ServiceRegistry {
    private static SettingsService settings;
    private static com.solmetro.gd.transport.ConnectionManager connectionManager;
    private static LogSink logSink;
    private static com.solmetro.gd.services.StorageService storage;
    private static com.solmetro.gd.transport.ConnectionListener connectionListener;
    private static com.solmetro.gd.policy.PolicyManager policyManager;
    /**
     * Declared as SdkComponent but settable only with an SdkBootstrap, so getBootstrap hands back
     * the general type.
     */
    private static com.solmetro.gd.component.SdkComponent bootstrap;
    private static com.solmetro.gd.cache.CacheManager cacheManager;
    private static com.solmetro.gd.sra.SraHandler sraHandler;
    /**
     * The registered StateHolder has no members, so it carries no state of its own.
     */
    private static com.solmetro.gd.status.StateHolder stateHolder;
    private static com.solmetro.gd.transport.ConnectionState connectionState;
    private static com.solmetro.gd.device.DeviceMonitor deviceMonitor;
    /**
     * The primary and secondary slots share the Channel type but are set through PrimaryChannel
     * and SecondaryChannel, so each slot only takes its own kind.
     */
    private static com.solmetro.gd.channel.Channel primaryChannel;
    private static com.solmetro.gd.flags.FeatureFlags featureFlags;
    private static com.solmetro.gd.channel.ChannelMonitor channelMonitor;
    private static com.solmetro.gd.cache.CacheIndex cacheIndex;
    /**
     * Declared as FeatureProbe but filled with a CacheStore by setKeyValueStore; the timezone
     * receiver reads and writes its "timezone" entry through lookup and store.
     */
    private static com.solmetro.gd.support.FeatureProbe keyValueStore;
    private static com.solmetro.gd.events.EventSink sink;
    private static com.solmetro.gd.provision.ProvisionManager provisionManager;
    private static BISPreUnlockStorageManager preUnlockStorage;
    private static com.solmetro.gd.config.AppConfig appConfig;
    private static com.solmetro.gd.services.SessionService session;
    private static com.solmetro.gd.device.DeviceStatus deviceStatus;
    private static com.solmetro.gd.channel.Channel secondaryChannel;
    private static com.solmetro.gd.time.Clock clock;
    private static com.solmetro.gd.cache.CachePolicy cachePolicy;
    /**
     * Stored as TaskScheduler but set from a TaskSchedulerService; the queue below pairs TaskQueue
     * with TaskQueueService the same way.
     */
    private static com.solmetro.gd.scheduling.TaskScheduler taskScheduler;
    private static TaskQueue taskQueue;

    public static com.solmetro.gd.events.EventSink getSink() {
        return sink;
    }

    public static com.solmetro.gd.time.Clock getClock() {
        return clock;
    }

    public static com.solmetro.gd.sra.SraHandler getSraHandler() {
        return sraHandler;
    }

    public static com.solmetro.gd.cache.CacheManager getCacheManager() {
        return cacheManager;
    }

    public static com.solmetro.gd.cache.CacheIndex getCacheIndex() {
        return cacheIndex;
    }

    public static com.solmetro.gd.device.DeviceMonitor getDeviceMonitor() {
        return deviceMonitor;
    }

    public static com.solmetro.gd.component.SdkComponent getBootstrap() {
        return bootstrap;
    }

    /**
     * Passing null clears an entry, and any setter may be called again, after which getters see
     * only the newest instance.
     */
    public static void setPreUnlockStorage(BISPreUnlockStorageManager preUnlockStorage) {
        ServiceRegistry.preUnlockStorage = preUnlockStorage;
    }

    public static void setBootstrap(com.solmetro.gd.bootstrap.SdkBootstrap bootstrap) {
        ServiceRegistry.bootstrap = bootstrap;
    }

    /**
     * Accepts only ServerFeatureFlags, while getFeatureFlags returns the FeatureFlags type.
     */
    public static void setFeatureFlags(com.solmetro.gd.featureconfig.ServerFeatureFlags featureFlags) {
        ServiceRegistry.featureFlags = featureFlags;
    }

    /**
     * Only a RemoteSraHandler can be registered here; readers get it back as SraHandler.
     */
    public static void setSraHandler(com.solmetro.gd.remote.RemoteSraHandler sraHandler) {
        ServiceRegistry.sraHandler = sraHandler;
    }

    /**
     * The enforcer is stored in the PolicyManager-typed field that getPolicyManager returns.
     */
    public static void setPolicyManager(com.solmetro.gd.enforcement.PolicyEnforcer policyManager) {
        ServiceRegistry.policyManager = policyManager;
    }

    public static void setSink(com.solmetro.gd.events.EventSink sink) {
        ServiceRegistry.sink = sink;
    }

    /**
     * EnrollmentProvisioner is the only accepted implementation for the ProvisionManager field.
     */
    public static void setProvisionManager(com.solmetro.gd.enrollment.EnrollmentProvisioner provisionManager) {
        ServiceRegistry.provisionManager = provisionManager;
    }

    /**
     * The CacheStore passed here is what getKeyValueStore later returns as a FeatureProbe.
     */
    public static void setKeyValueStore(com.solmetro.gd.cache.CacheStore keyValueStore) {
        ServiceRegistry.keyValueStore = keyValueStore;
    }

    public static void setCacheIndex(com.solmetro.gd.cache.CacheIndex cacheIndex) {
        ServiceRegistry.cacheIndex = cacheIndex;
    }

    public static void setCachePolicy(com.solmetro.gd.cache.CachePolicy cachePolicy) {
        ServiceRegistry.cachePolicy = cachePolicy;
    }

    public static void setCacheManager(com.solmetro.gd.cache.CacheManager cacheManager) {
        ServiceRegistry.cacheManager = cacheManager;
    }

    public static void setStateHolder(com.solmetro.gd.status.StateHolder stateHolder) {
        ServiceRegistry.stateHolder = stateHolder;
    }

    public static void setDeviceStatus(com.solmetro.gd.device.DeviceStatus deviceStatus) {
        ServiceRegistry.deviceStatus = deviceStatus;
    }

    public static void setDeviceMonitor(com.solmetro.gd.device.DeviceMonitor deviceMonitor) {
        ServiceRegistry.deviceMonitor = deviceMonitor;
    }

    public static void setClock(com.solmetro.gd.time.Clock clock) {
        ServiceRegistry.clock = clock;
    }

    /**
     * Takes the transport PrimaryChannel; getPrimaryChannel returns it typed as the channel
     * package's Channel.
     */
    public static void setPrimaryChannel(com.solmetro.gd.transport.PrimaryChannel primaryChannel) {
        ServiceRegistry.primaryChannel = primaryChannel;
    }

    public static void setConnectionState(com.solmetro.gd.transport.ConnectionState connectionState) {
        ServiceRegistry.connectionState = connectionState;
    }

    public static void setConnectionManager(com.solmetro.gd.transport.ConnectionManager connectionManager) {
        ServiceRegistry.connectionManager = connectionManager;
    }

    public static void setConnectionListener(com.solmetro.gd.transport.ConnectionListener connectionListener) {
        ServiceRegistry.connectionListener = connectionListener;
    }

    /**
     * Takes the transport SecondaryChannel; getSecondaryChannel returns it as a Channel, the same
     * type as the primary slot.
     */
    public static void setSecondaryChannel(com.solmetro.gd.transport.SecondaryChannel secondaryChannel) {
        ServiceRegistry.secondaryChannel = secondaryChannel;
    }

    public static void setLogSink(LogSink logSink) {
        ServiceRegistry.logSink = logSink;
    }

    public static void setStorage(com.solmetro.gd.services.StorageService storage) {
        ServiceRegistry.storage = storage;
    }

    public static void setSession(com.solmetro.gd.services.SessionService session) {
        ServiceRegistry.session = session;
    }

    /**
     * The TaskSchedulerService is widened to TaskScheduler on storage, which is the type
     * getTaskScheduler returns.
     */
    public static void setTaskScheduler(TaskSchedulerService taskScheduler) {
        ServiceRegistry.taskScheduler = taskScheduler;
    }

    public static void setTaskQueue(TaskQueueService taskQueue) {
        ServiceRegistry.taskQueue = taskQueue;
    }

    public static void setSettings(SettingsService settings) {
        ServiceRegistry.settings = settings;
    }

    /**
     * Only ManagedAppConfig is accepted, then stored and returned as AppConfig.
     */
    public static void setAppConfig(com.solmetro.gd.managed.ManagedAppConfig appConfig) {
        ServiceRegistry.appConfig = appConfig;
    }

    /**
     * DefaultChannelMonitor is the accepted kind; getChannelMonitor widens it to ChannelMonitor.
     */
    public static void setChannelMonitor(com.solmetro.gd.channel.DefaultChannelMonitor channelMonitor) {
        ServiceRegistry.channelMonitor = channelMonitor;
    }

    public static com.solmetro.gd.transport.ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public static BISPreUnlockStorageManager getPreUnlockStorage() {
        return preUnlockStorage;
    }

    /**
     * Returns the member-less StateHolder registered earlier, or null if none was set.
     */
    public static com.solmetro.gd.status.StateHolder getStateHolder() {
        return stateHolder;
    }

    public static com.solmetro.gd.services.SessionService getSession() {
        return session;
    }

    public static com.solmetro.gd.services.StorageService getStorage() {
        return storage;
    }

    /**
     * No lazy creation happens here, so a caller such as the timezone receiver, which dereferences
     * the result at once, relies on setKeyValueStore having run first.
     */
    public static com.solmetro.gd.support.FeatureProbe getKeyValueStore() {
        return keyValueStore;
    }

    public static LogSink getLogSink() {
        return logSink;
    }

    public static com.solmetro.gd.transport.ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public static com.solmetro.gd.device.DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public static com.solmetro.gd.channel.Channel getPrimaryChannel() {
        return primaryChannel;
    }

    public static com.solmetro.gd.scheduling.TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    /**
     * Returns the TaskQueueService given to setTaskQueue, typed as TaskQueue, or null if none was
     * set.
     */
    public static TaskQueue getTaskQueue() {
        return taskQueue;
    }

    public static com.solmetro.gd.config.AppConfig getAppConfig() {
        return appConfig;
    }

    public static com.solmetro.gd.flags.FeatureFlags getFeatureFlags() {
        return featureFlags;
    }

    public static com.solmetro.gd.policy.PolicyManager getPolicyManager() {
        return policyManager;
    }

    public static com.solmetro.gd.transport.ConnectionState getConnectionState() {
        return connectionState;
    }

    public static com.solmetro.gd.channel.Channel getSecondaryChannel() {
        return secondaryChannel;
    }

    public static com.solmetro.gd.provision.ProvisionManager getProvisionManager() {
        return provisionManager;
    }

    public static SettingsService getSettings() {
        return settings;
    }

    public static com.solmetro.gd.cache.CachePolicy getCachePolicy() {
        return cachePolicy;
    }

    /**
     * Like every getter here, this returns null if setChannelMonitor has not run yet.
     */
    public static com.solmetro.gd.channel.ChannelMonitor getChannelMonitor() {
        return channelMonitor;
    }
}
