package app.upgrade;

import app.ServiceContainer;

import securestorage.StorageFactory;

import activation.PasswordTokenHandler;

/**
 * Upgrade task: a client from an older version reloads its certificate profiles and the apps'
 * certificate grants after the container is rebuilt. Each step returns whether it did work.
 */
public class CertificateRefreshTask {
    public CertificateRefreshTask(StorageFactory storageFactory, PasswordTokenHandler passwordTokenHandler) {
        // Both are served by the rebuilt container when the steps run.
    }

    /** Before the container is rebuilt: nothing to do. */
    public boolean execute(int clientVersion) {
        return false;
    }

    /** After the container is rebuilt: reloads the certificate profiles and grants. */
    public boolean executePostReinit(int clientVersion) {
        if (clientVersion >= 100) {
            return false;
        }
        ServiceContainer.getInstance().getProfileRegistry().reloadProfiles();
        ServiceContainer.getInstance().getProfileRegistry().grantAllAliases();
        return true;
    }

    /** Final step: nothing to do. */
    public boolean isCustomized(int clientVersion) {
        return false;
    }
}
