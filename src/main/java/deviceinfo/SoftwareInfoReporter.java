package deviceinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.ServiceContainer;
import app.device2.NetworkException;

import com.brarovia.mdm.v1.dto.SoftwareInfo;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.BdmiException;
import com.garrobex.emalib.util.MdmException;

import logging.ReportLogger;

/**
 * Reports the operating system and client versions, and sends them only when they differ from
 * the values cached at the last report.
 */
public class SoftwareInfoReporter extends ConfigItemBuilder implements DeviceReporter
{
  private final ReportLogger logger = ReportLogger.getInstance();
  private SoftwareInfo softwareInfo;

  private void collect()
  {
    softwareInfo = new SoftwareInfo();
    addItemIfNotEmpty(softwareInfo, "device.os.version", Build.VERSION.RELEASE);
    addItem(softwareInfo, buildIntItem("device.os.sdk", Build.VERSION.SDK_INT));
    addItemIfNotEmpty(softwareInfo, "device.os.build", Build.DISPLAY);
    addItemIfNotEmpty(softwareInfo, "device.os.securitypatch", Build.VERSION.SECURITY_PATCH);
    Context context = ServiceContainer.getInstance().getContext();
    try
    {
      addItemIfNotEmpty(softwareInfo, "device.client.version",
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
    } catch (PackageManager.NameNotFoundException e)
    {
      logger.logException(e);
    }
  }

  @Override
  public boolean reportIfChanged(final MDMInterface mdmInterfaceIn) throws NetworkException, BdmiException
  {
    collect();
    final String json = valueToString(softwareInfo);

    if (TextUtils.isEmpty(json) || ServiceContainer.getInstance().getDeviceInfoCache().matchesCachedValue(this, json))
    {
      return false;
    }
    logger.log(ReportLogger.debugLevel, SoftwareInfoReporter.class, "Software device info has changed");
    final MDMInterface mdmInterface = mdmInterfaceIn == null
        ? ServiceContainer.getInstance().getMdmFactory().getInterface()
        : mdmInterfaceIn;
    try
    {
      mdmInterface.reportSoftwareInfo(softwareInfo);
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
    return InfoType.SOFTWARE_INFO;
  }
}
