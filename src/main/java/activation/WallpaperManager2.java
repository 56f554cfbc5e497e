/*
 * Manages the enterprise wallpaper, but only for activation types that ManagementModes treats as
 * work-space-only, or the AFW work-space-only type. applyWallpaper downloads the first file of a
 * server Wallpaper through the MDM interface into one fixed file in the app files directory, sets
 * it through the platform wallpaper service, and then deletes that file. A flag in the MISC_DATA
 * profile records whether an enterprise wallpaper is currently applied; applyWallpaper and
 * clearEnterpriseWallpaper read it to decide whether to reset the device wallpaper.
 */
package activation;

import app.device2.NetworkException;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.FileInfo;
import com.brarovia.mdm.v1.dto.Wallpaper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.config.ConfigException;
import app.config.PermissionDeclinedException;

import logging.ReportLogger;
import logging.AuditLogger;

public class WallpaperManager2 {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    private final PlatformManager platformManager;
    private final MDMInterfaceFactory mdmFactory;

    public WallpaperManager2(Db db, PlatformManager platformManager, MDMInterfaceFactory mdmFactory) {
        this.db = db;
        this.platformManager = platformManager;
        this.mdmFactory = mdmFactory;
    }

    private boolean isManagedActivation() {
        return ManagementModes.isWorkSpaceOnly(getActivationType());
    }

    private boolean isAfwWorkSpaceOnly() {
        // Case-insensitive, and false when the stored activation type is null.
        return "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(getActivationType());
    }

    private String getActivationType() {
        return db.getActivationType();
    }

    /**
     * Only the AFW work-space-only type asks for storage permission; every other type returns true
     * without asking, and a decline returns false.
     */
    private boolean checkStoragePermission() {
        if (isAfwWorkSpaceOnly()) {
            try {
                platformManager.getPermissionRequester().requestPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            } catch (PermissionDeclinedException pde) {
                logger.logWithException(ReportLogger.infoLevel, WallpaperManager2.class, "Permission not granted for enterprise wallpaper", pde);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the path of the saved file, or null when the Wallpaper lists no files; only the
     * first file's uri is used.
     */
    public String downloadWallpaper(Wallpaper wallpaper) throws ConfigException {
        List<FileInfo> fileInfos = wallpaper.getFile();
        if (!fileInfos.isEmpty()) {
            String uri = fileInfos.get(0).getUri();
            logger.log(ReportLogger.debugLevel, WallpaperManager2.class, "Found the uri in the file info for wallpaper. " + uri);

            String wallpaperFilePath = null; // this will be the return of the download method
            FileOutputStream fos = null;
            try {
                // The same fixed name is rebuilt in deleteDownloadedWallpaper, so both places must
                // stay in step; each download overwrites the previous file.
                wallpaperFilePath = platformManager.getContext().getFilesDir().getPath() + File.separator + "wallpaper_94f1251d-a423-4cb8-bc90-aa8f0b721634";
                File wallpaperCacheFile = new File(wallpaperFilePath);
                fos = new FileOutputStream(wallpaperCacheFile);
                mdmFactory.getInterface().downloadFile(uri, fos, -1L, -1L);
                logger.log(ReportLogger.infoLevel, WallpaperManager2.class, "Successfully saved the enterprise wallpaper to " + wallpaperFilePath);
            } catch (IOException | NetworkException | MdmException e) {
                // Download and write failures are wrapped in ConfigException; the stream is still
                // closed in finally, and errors from closing are only logged.
                throw new ConfigException("Failed to download/save the enterprise wallpaper", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        logger.logException(e);
                    }
                }
            }
            return wallpaperFilePath;
        }
        return null;
    }

    public void applyWallpaper(Wallpaper wallpaper) throws ConfigException {
        // the wallpaper is not applied in the personal space
        if (!isAfwWorkSpaceOnly() && !isManagedActivation()) {
            String activationType = db.getActivationType();
            logger.log(ReportLogger.infoLevel, WallpaperManager2.class, "Skipped the changes of enterprise wallpaper as it's not supported in personal space for activation type " + activationType);
        } else {
            // The applied flag is read first and then removed, so after saving it is true only
            // when this call actually set a wallpaper.
            MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
            boolean enterpriseWallpaperApplied = miscDataProfile.getApplyEnterpriseWallpaper();
            miscDataProfile.removeApplyEnterpriseWallpaper();
            boolean isFlagCleared = false;
            // Example: wallpaper earlier applied (flag true), server now sends none: reset is
            // called, the flag stays removed, and the change is reported as cleared.
            if (wallpaper == null) {
                if (enterpriseWallpaperApplied) {
                    logger.log(ReportLogger.debugLevel, WallpaperManager2.class, "No Wallpaper profile from server. Reset the wallpaper");
                    platformManager.getWallpaperService().reset();
                }
                isFlagCleared = true;
            } else {
                // check if the required permission is granted
                isFlagCleared = checkStoragePermission();
                if (isFlagCleared) {
                    // get the file location that the wallpaper is downloaded
                    String filePath = downloadWallpaper(wallpaper);
                    // get the wallpaper service to apply the new wallpaper
                    if (filePath != null) {
                        platformManager.getWallpaperService().setWallpaper(filePath);
                        miscDataProfile.setApplyEnterpriseWallpaper(true);
                    }
                    // Runs whether or not a file path came back, after setWallpaper has returned.
                    deleteDownloadedWallpaper();
                }
            }
            db.saveProfile(miscDataProfile);
            // report the wallpaper flag as cleared
            if (isFlagCleared) {
                // Reported only when the wallpaper was reset, skipped, or applied, not when
                // permission was declined.
                AuditLogger.getInstance().onFlagCleared(5, true,
                    "Wallpaper change is applied");
            }
        }
    }

    public void deleteDownloadedWallpaper() {
        String downLoadPath = platformManager.getContext().getFilesDir().getPath() + File.separator + "wallpaper_94f1251d-a423-4cb8-bc90-aa8f0b721634";
        File wallpaperCacheFile = new File(downLoadPath);
        // Does nothing if the file is absent.
        if (wallpaperCacheFile.exists()) {
            wallpaperCacheFile.delete();
            logger.log(ReportLogger.debugLevel, WallpaperManager2.class, "Deleted the downloaded wallpaper file, " + downLoadPath);
        }
    }

    public void clearEnterpriseWallpaper() {
        MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        // The AFW work-space-only type always resets, even if no flag was recorded; other managed
        // types reset only when the profile says an enterprise wallpaper was applied, and a null
        // profile is tolerated.
        if (isAfwWorkSpaceOnly() || (isManagedActivation() && miscDataProfile != null && miscDataProfile.getApplyEnterpriseWallpaper())) {
            if (miscDataProfile != null) {
                miscDataProfile.removeApplyEnterpriseWallpaper();
                db.saveProfile(miscDataProfile);
            }
            platformManager.getWallpaperService().reset();
        }
    }
}
