package permissions;

import app.ServiceContainer;

import android.text.TextUtils;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.PermissionsProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import notifications.NotificationHelper;

import state.ActivationState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import logging.ReportLogger;

/**
 * Asks the user for runtime permissions, either one at a time through a queue or as one list on
 * the notification. Public methods synchronize on this, so the queue and currentPermission are
 * changed under one lock.
 */
public class PermissionRequester {
    private final ReportLogger logger = ReportLogger.getInstance();

    private final Db db;
    private final PlatformManager platformManager;
    private final NotificationHelper notifier;

    // Queue of permissions which are pending for asking for granting
    private final Queue<String> pendingPermissions = new LinkedList<>();
    // The permission which currently asking the user for granting
    private String currentPermission;

    public PermissionRequester(Db db, PlatformManager manager, NotificationHelper notifier) {
        this.db = db;
        platformManager = manager;
        this.notifier = notifier;
    }

    /**
     * Notify user about list of permissions.
     */
    private void notifyPermissions(List<String> permissions) {
        // An empty list shows nothing and leaves currentPermission unchanged.
        if (!permissions.isEmpty()) {
            // currentPermission is tracked only in one-by-one mode. In list mode the whole list is
            // shown and no single permission is current.
            if (canShowNotification()) {
                currentPermission = permissions.get(0);
            }
            notifier.showPermissionsNotification(permissions);
        }
    }

    /**
     * Merges the given permission into the stored permissions profile, drops the permissions which are
     * already granted, marks the ones which should not be asked again and stores the profile.
     *
     * @param permissionToAppend permission to append to already existed list, or {@code null}
     * @param currentPermissions list of permissions marked as never ask again, may be {@code null} or empty
     * @return list of permissions that are still not granted
     */
    private List<String> updatePermissions(String permissionToAppend, List<String> currentPermissions) {
        final List<String> result = new ArrayList<>();
        final Db storage = ServiceContainer.getInstance().getDb();
        final PermissionsProfile storageDb = (PermissionsProfile) storage.getProfileByType(DbEnum.PERMISSIONS_DATA);
        final Map<String, Boolean> permissions = storageDb.getPermissions();
        // An existing entry is not reset, so a stored "never ask again" (true) survives a repeated
        // request.
        if (!TextUtils.isEmpty(permissionToAppend) && !permissions.containsKey(permissionToAppend)) {
            // If the permission is not empty and it is absent in the profile, put it with initial value
            permissions.put(permissionToAppend, false);
            logger.log(ReportLogger.debugLevel, PermissionRequester.class,
                    "Add permission " + permissionToAppend + " to profile");
        }
        // equalsIgnoreCase tolerates a null permissionToAppend, so the refresh calls that pass
        // null skip this.
        if ("android.permission.ACCESS_COARSE_LOCATION".equalsIgnoreCase(permissionToAppend)) {
            // Requesting coarse location also adds fine location
            if (!permissions.containsKey("android.permission.ACCESS_FINE_LOCATION")) {
                permissions.put("android.permission.ACCESS_FINE_LOCATION", false);
                logger.log(ReportLogger.debugLevel, PermissionRequester.class,
                        "Add permission android.permission.ACCESS_FINE_LOCATION to profile");
            }
        }
        // Entries are removed through the iterator, which avoids a
        // ConcurrentModificationException. put() on an existing key below only replaces a value,
        // which is allowed during iteration.
        final Iterator<String> itr = permissions.keySet().iterator();
        while (itr.hasNext()) {
            final String permission = itr.next();
            if (platformManager.getPermissionRequester().isPermissionGranted(permission)) {
                itr.remove();
                logger.log(ReportLogger.debugLevel, PermissionRequester.class,
                        "Permission " + permission + " was already granted, skip it");
            } else {
                if (currentPermissions != null && currentPermissions.contains(permission)) {
                    logger.log(ReportLogger.debugLevel, PermissionRequester.class,
                            "Permission " + permission + " was marked as never ask again");
                    permissions.put(permission, true);
                } else {
                    // the value == true means that the permission was marked as never ask again
                    final Boolean pValue = permissions.get(permission);
                    // Only false entries are returned. A true value means "never ask again", so
                    // that permission stays stored but is not asked.
                    if (pValue != null && !pValue) {
                        logger.log(ReportLogger.debugLevel, PermissionRequester.class,
                                "Add permission " + permission + " to the list for asking user for granting");
                        result.add(permission);
                    }
                }
            }
        }
        storageDb.setPermissions(permissions);
        db.saveProfile(storageDb);
        logger.log(ReportLogger.debugLevel, PermissionRequester.class,
                "Current list of permissions: " + Arrays.toString(result.toArray()));
        return result;
    }

    /**
     * Indicates whether permissions are asked one by one rather than shown as a list on the notification.
     *
     * @return status report
     */
    private boolean canShowNotification() {
        // One-by-one mode applies when no permissions notification is showing or the default
        // channel is disabled. It also needs the platform to allow prompts.
        return (!platformManager.getNotifier().isNotificationActive(16)
                || !platformManager.getNotifier().isChannelEnabled("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT"))
                && platformManager.getActivityLauncher().isForeground();
    }

    /**
     * Updates the stored permissions and, when permissions are asked one by one, asks the user for the
     * next queued permission which is still not granted.
     *
     * @param doNotAskAgainPermissions list of permissions which were canceled as "do not ask it again"
     */
    public void showNextPermission(List<String> doNotAskAgainPermissions) {
        // Each call takes at most one entry off the queue. A polled permission that is no longer
        // pending is dropped, and currentPermission is cleared. The rest of the queue waits for
        // the next call.
        synchronized (this) {
            final List<String> permissions = updatePermissions(null, doNotAskAgainPermissions);
            if (canShowNotification()) {
                // get the next permission from the queue and display notification
                final String next = pendingPermissions.poll();
                if (!TextUtils.isEmpty(next) && permissions.contains(next)) {
                    logger.log(ReportLogger.infoLevel, PermissionRequester.class, "get next permission from the queue and ask user to grant it: "
                            + next);
                    notifyPermissions(Collections.singletonList(next));
                } else {
                    logger.log(ReportLogger.infoLevel, PermissionRequester.class, "all permissions were shown, the queue is empty");
                    currentPermission = null;
                }
            }
        }
    }

    /**
     * Update permissions list by checking which of them are still not granted and call notifyPermissions()
     */
    public void refreshPermissions() {
        synchronized (this) {
            logger.log(ReportLogger.infoLevel, PermissionRequester.class, "update permissions list");
            // An empty list means no permission gets newly marked as never ask again. Granted ones
            // are still pruned.
            final List<String> result = updatePermissions(null, Collections.emptyList());
            // check if notification can be displayed and it was already shown before to the user
            if (platformManager.getNotifier().isNotificationActive(16) && platformManager.getNotifier().isChannelEnabled("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT")) {
                logger.log(ReportLogger.infoLevel, PermissionRequester.class, "update notification with current permissions list");
                notifyPermissions(result);
            }
        }
    }

    /**
     * Ask user to grant permission. If a permission is already in the queue, it will be ignored.
     *
     * @param permission the permission to request.
     * @param replaceCurrent nothing is requested unless this is true
     */
    public void requestPermission(String permission, boolean replaceCurrent) {
        synchronized (this) {
            final DirectBootProfile profile = (DirectBootProfile) db.findProfile(DbEnum.DIRECT_BOOT_DATA);
            // Nothing happens until the direct boot profile reports ACTIVATED. findProfile may
            // return null before activation data exists.
            if (profile != null && profile.getActivationStatus().equals(ActivationState.ACTIVATED) && replaceCurrent) {
               final List<String> permissionsToUpdate = updatePermissions(permission, Collections.emptyList());
               if (canShowNotification()) {
                    // no one is pending for granting, check if we can show right away the passed "permission"
                    if ((pendingPermissions.isEmpty() && TextUtils.isEmpty(currentPermission)) && permissionsToUpdate.contains(permission)) {
                        logger.log(ReportLogger.infoLevel, PermissionRequester.class, "ask user to grant permission: " + permission);
                        notifyPermissions(Collections.singletonList(permission));
                    } else if (!pendingPermissions.contains(permission) && !permission.equals(currentPermission) &&
                            permissionsToUpdate.contains(permission)) {
                        logger.log(ReportLogger.infoLevel, PermissionRequester.class, "add permission to the queue: " + permission);
                        pendingPermissions.add(permission);
                    }
                } else {
                    // In list mode the whole not-granted list is shown, including permissions
                    // stored earlier.
                    logger.log(ReportLogger.infoLevel, PermissionRequester.class, "show the list of permissions on notification: "
                            + Arrays.toString(permissionsToUpdate.toArray()));
                    notifyPermissions(permissionsToUpdate);
                }
            }
        }
    }

    /**
     * Sugar method. It checks the permission status from the system.
     * @param permission permission to check
     * @return true if it granted, or false otherwise
     */
    public boolean isPermissionGranted(String permission) {
        return platformManager.getPermissionRequester().isPermissionGranted(permission);
    }

}
