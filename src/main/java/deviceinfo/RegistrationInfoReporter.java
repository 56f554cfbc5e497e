package deviceinfo;

import android.text.TextUtils;

import app.ServiceContainer;
import app.device2.NetworkException;

import com.brarovia.mdm.v1.dto.NotificationRegistrationInfo;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.BdmiException;
import com.garrobex.emalib.util.MdmException;

import logging.ReportLogger;

/**
 * Registers the FCM registration id that FcmRegistrar stored with the server, when it differs
 * from the one cached at the last report. Nothing is sent before an id is stored.
 */
public class RegistrationInfoReporter extends ConfigItemBuilder implements DeviceReporter
{
  private final ReportLogger logger = ReportLogger.getInstance();

  @Override
  public boolean reportIfChanged(final MDMInterface mdmInterfaceIn) throws NetworkException, BdmiException
  {
    EnrolProfile profile = (EnrolProfile) ServiceContainer.getInstance().getDb().loadProfile(DbEnum.ENROL_DATA);
    if (profile == null || TextUtils.isEmpty(profile.getFCMRegistrationId()))
    {
      return false;
    }
    NotificationRegistrationInfo info = new NotificationRegistrationInfo();
    addItem(info, buildStringItem("device.notification.gcm.registrationid", profile.getFCMRegistrationId()));
    final String json = valueToString(info);

    if (ServiceContainer.getInstance().getDeviceInfoCache().matchesCachedValue(this, json))
    {
      return false;
    }
    logger.log(ReportLogger.debugLevel, RegistrationInfoReporter.class, "Notification registration has changed");
    final MDMInterface mdmInterface = mdmInterfaceIn == null
        ? ServiceContainer.getInstance().getMdmFactory().getInterface()
        : mdmInterfaceIn;
    try
    {
      mdmInterface.registerNotifications(info);
    } catch (MdmException e)
    {
      // The server's refusal reaches the caller as the BDMI error it handles, with the same reason.
      throw new BdmiException(e.errorCode, e.reason, e.getMessage());
    }
    ServiceContainer.getInstance().getDeviceInfoCache().storeCachedValue(this, json);
    return true;
  }

  @Override
  public InfoType getInfoType()
  {
    return InfoType.NOTIFICATION_REGISTRATION;
  }
}
