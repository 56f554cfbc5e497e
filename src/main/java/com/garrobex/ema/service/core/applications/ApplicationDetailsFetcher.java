/*
 * Builds a Bundle of details for one app by combining server data with local install data. When
 * the device is connected, it fetches the price and screenshot list from the MDM server; each
 * screenshot comes from the Db cache or is downloaded and cached, then decoded as a bitmap no
 * larger than needed. It then adds the installed version and a date from the application manager,
 * and a flag for apps present only when queried with true under a Knox management type. Failures
 * in each part are logged and that part left out, so a Bundle is always returned.
 */
package com.garrobex.ema.service.core.applications;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import app.device2.NetworkException;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.UtilException;
import com.brarovia.mdm.v1.dto.ApplicationDetails;
import com.brarovia.mdm.v1.dto.Screenshots;
import com.brarovia.mdm.v1.dto.StringList;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import logging.ReportLogger;

public class ApplicationDetailsFetcher {

    private final ReportLogger logger = ReportLogger.getInstance();

    private final Db db;
    private final MDMInterfaceFactory mdmInterfaceFactory;
    private final PlatformManager platformManager;

    protected ApplicationDetailsFetcher(Db db,
            MDMInterfaceFactory mdmInterfaceFactory,
            PlatformManager platformManager) {
        this.db = db;
        this.mdmInterfaceFactory = mdmInterfaceFactory;
        this.platformManager = platformManager;
    }

    /**
     * True only under a Knox space management type when the app is present when queried with true
     * and absent when queried with false; any exception, such as a missing direct boot profile, is
     * logged and gives false.
     */
    private boolean isInstalledOnPersonalSideOnly(String packageOrAppId) {
        try {
            DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfileByType(
                    DbEnum.DIRECT_BOOT_DATA);
            String activationType = directBootProfile.getManagementType();
            if (TextUtils.isEmpty(activationType) || TextUtils.isEmpty(packageOrAppId)) {
                return false;
            }
            if (!ManagementModes.isKnoxSpace(activationType)) {
                return false;
            }

            ApplicationManager applicationManager = platformManager.getApplicationManager();
            if (!applicationManager.isAppPresent(packageOrAppId, true)) {
                return false;
            }
            return !applicationManager.isAppPresent(packageOrAppId,false);
        } catch (Exception e) {
            logger.log(ReportLogger.INFO, ApplicationDetailsFetcher.class,
                    "Can't retrieve knoxActivationAndAppInstalledOnPersonalSpaceOnly: " + e
                            .getMessage());
            return false;
        }
    }

    private byte[] getScreenshotBytes(String screenshotUrl) throws NetworkException, UtilException, MdmException {

        byte[] screenshotBytes;
        // Screenshots are cached by URL in the Db; a URL downloads once and later calls read the
        // stored bytes.
        if (db.hasScreenshot(screenshotUrl)) {
            screenshotBytes = db.getScreenshot(screenshotUrl);
        } else {
            logger.log(ReportLogger.INFO, ApplicationDetailsFetcher.class,
                    "Requesting screenshot with url " + screenshotUrl);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            mdmInterfaceFactory.getInterface()
                    .downloadFile(screenshotUrl, byteArrayOutputStream, -1, -1);
            screenshotBytes = byteArrayOutputStream.toByteArray();
            db.saveScreenshot(screenshotUrl, screenshotBytes);
        }
        return screenshotBytes;
    }

    private Bitmap decodeBitmap(byte[] screenshotBytes) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass decodes no pixels; it only fills outWidth and outHeight, which
        // calculateInSampleSize needs before the real decode.
        BitmapFactory.decodeByteArray(screenshotBytes, 0, screenshotBytes.length, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(screenshotBytes, 0, screenshotBytes.length, options);
    }

    private int calculateInSampleSize(BitmapFactory.Options options) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Target edge length in pixels; images with both sides at or below it are decoded at full
        // size.
        int requiredSize = 300;
        if (height > requiredSize || width > requiredSize) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requiredSize
                    && (halfWidth / inSampleSize) > requiredSize) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    protected Bundle getApplicationDetails(String packageName, String appId, String language, boolean fullDescription) {
        Bundle applicationInfo = new Bundle();

        // Server details are fetched only while connected; offline, the Bundle holds only the
        // local install fields.
        if (platformManager.getDeviceInfo().isConnected()) {
            try {
                ApplicationDetails applicationDetails = mdmInterfaceFactory.getInterface().getApplicationDetails(appId, language, fullDescription);
                if (applicationDetails.getPrice() != null) {
                    applicationInfo.putFloat("price", applicationDetails.getPrice());
                }
                Screenshots screenshots = applicationDetails.getScreenshotsUrls();
                if (screenshots != null) {
                    StringList screenshotUrls = screenshots.getScreenshotUrls();
                    if (null != screenshotUrls && screenshotUrls.getItem() != null && screenshotUrls.getItem().size() > 0 ) {
                        ArrayList<Bitmap> bitmapArrayList = new ArrayList<>();
                        for (String screenshotUrl : screenshotUrls.getItem()) {
                            try {
                                // A screenshot that fails to download is logged and skipped, so
                                // the list may hold fewer bitmaps than URLs.
                                byte[] screenshotBytes = getScreenshotBytes(screenshotUrl);
                                Bitmap bmp = decodeBitmap(screenshotBytes);
                                logger.log(ReportLogger.DEBUG, ApplicationDetailsFetcher.class, "URL: " + screenshotUrl + " SIZE: " + screenshotBytes.length);
                                bitmapArrayList.add(bmp);
                            } catch (UtilException | NetworkException | MdmException exception) {
                                logger.logException(exception);
                            }
                        }
                        // The screenshots key is set only when the server listed at least one URL.
                        applicationInfo.putParcelableArrayList("screenshots", bitmapArrayList);
                    }
                }
            } catch (Exception e) {
                logger.logException(e);
            }
        } else {
            logger.log(ReportLogger.INFO, ApplicationDetailsFetcher.class, "No available network connection when displaying application details");
        }

        ApplicationManager applicationManager = platformManager.getApplicationManager();
        try {
            ApplicationProfile profile = (ApplicationProfile)db.findProfile(packageName, DbEnum.APP);
            // The app's profile decides which side getAppInfo queries; with no profile the query
            // uses false.
            boolean onPersonal = profile != null && profile.isPersonalSide();
            applicationInfo.putString("installedVersion", applicationManager.getAppInfo(packageName, onPersonal).versionName);
            long lastUpdatedTime = applicationManager.getAppInfo(packageName, onPersonal).size;
            if (lastUpdatedTime > 0) {
                applicationInfo.putString("installedUpdate", DateFormat.getDateInstance().format(new Date(lastUpdatedTime)));
            }
        } catch (NullPointerException e) {
            logger.log(ReportLogger.INFO, ApplicationDetailsFetcher.class, "Can't retrieve packageInfo");
        }
        // This key is always present; it is false whenever the check cannot be made.
        applicationInfo.putBoolean("installed_only_on_personal_side",
                                   isInstalledOnPersonalSideOnly(packageName));

        return applicationInfo;
    }
}
