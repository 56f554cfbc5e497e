/*
 * Gathers the managed application payloads into one config group per app, serializes them, and
 * sends them through the MDM interface only when the serialized form differs from the value held
 * in the device-info cache. reportIfChanged refreshes app info, rebuilds the configGroups field
 * through addApplicationGroups, compares its JSON with the cache, and stores the JSON after a
 * send. The field is shared state between the two methods, so it must be rebuilt before each
 * comparison.
 */
package deviceinfo;

import android.text.TextUtils;

import app.ServiceContainer;
import app.device2.NetworkException;

import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.BdmiException;
import com.brarovia.mdm.v1.dto.ConfigGroup;
import com.brarovia.mdm.v1.dto.ConfigGroupList;
import com.brarovia.mdm.v1.dto.ItemList;

import java.util.List;

import logging.ReportLogger;

public class ApplicationInfoReporter extends ConfigItemBuilder implements DeviceReporter
{
  private final ReportLogger logger = ReportLogger.getInstance();
  private final InfoType infoType = InfoType.APPLICATION_INFO;
  private final ApplicationStateManager appStateManager;

  /**
   * Holds the most recently built list between calls; it is replaced on every call to
   * addApplicationGroups and read by reportIfChanged right after.
   */
  private ConfigGroupList configGroups;

  public ApplicationInfoReporter(ApplicationStateManager appStateManager)
  {
    this.appStateManager = appStateManager;
  }

  private void addApplicationGroups()
  {
    // A fresh list each time, so groups from an earlier report never pile up; a null or empty
    // payload list leaves it empty rather than null.
    configGroups = new ConfigGroupList();
    List<ApplicationManager.AppPayloadInfo> appList = appStateManager.collectManagedPayloads();

    if (null != appList && !appList.isEmpty())
    {
      for (ApplicationManager.AppPayloadInfo appPayload : appList)
      {
        // Null entries are skipped and add no group.
        if (null != appPayload)
        {
          ItemList appListItems = new ItemList();

          // Each item is added only when its source field is non-empty, so an app with no label
          // still gets a group, just without a "name" item.
          if (!TextUtils.isEmpty(appPayload.label))
          {
            appListItems.getItem().add(buildStringItem("name", appPayload.label));
          }

          if (!TextUtils.isEmpty(appPayload.versionName))
          {
            appListItems.getItem().add(buildStringItem("versionName", appPayload.versionName));
          }

          if (!TextUtils.isEmpty(appPayload.checksum))
          {
            // The checksum is reported twice, under "version" and "versionCode", with the same
            // value.
            appListItems.getItem().add(buildStringItem("version", appPayload.checksum));
            appListItems.getItem().add(buildStringItem("versionCode", appPayload.checksum));
          }

          if (!TextUtils.isEmpty(appPayload.appName))
          {
            appListItems.getItem().add(buildStringItem("identifier", appPayload.appName));
          }

          if (null != appPayload.ownership)
          {
            appListItems.getItem().add(buildStringItem("location", appPayload.ownership.toString()));
          }

          ConfigGroup appGroup = new ConfigGroup();
          // The group ID is appName even when it is empty; in that case the "identifier" item is
          // left out but the group is still added.
          appGroup.setGroupId(appPayload.appName);
          appGroup.setItems(appListItems);

          configGroups.getGroup().add(appGroup);
        }
      }
    } else
    {
      logger.log(ReportLogger.infoLevel, ApplicationInfoReporter.class,
          "Empty application payload list");
    }
  }

  @Override
  public boolean reportIfChanged(final MDMInterface mdmi) throws NetworkException, BdmiException
  {
    boolean sent = false;

    // App info is refreshed first so that collectManagedPayloads reads current data.
    ServiceContainer.getInstance().getAppManager().updateAllAppInfo();

    addApplicationGroups();
    String json = valueToString(configGroups);

    // An empty JSON string or a match with the cached value sends nothing and returns false.
    if (!TextUtils.isEmpty(json) && !ServiceContainer.getInstance().getDeviceInfoCache()
        .matchesCachedValue(this, json))
    {
      sent = true;
      logger.log(ReportLogger.debugLevel, ApplicationInfoReporter.class,
          "Application device info has changed");
      // A null argument falls back to the interface from the MDM factory.
      MDMInterface mdmInterface = null != mdmi ? mdmi : ServiceContainer.getInstance()
          .getMdmFactory().getInterface();
      mdmInterface.applyConfigGroups(configGroups);

      // The cache is written only after applyConfigGroups returns; if it throws, the old cached
      // value stays and the next call tries again.
      ServiceContainer.getInstance().getDeviceInfoCache().storeCachedValue(this, json);
    }

    return sent;
  }

  @Override
  public InfoType getInfoType()
  {
    return infoType;
  }
}
