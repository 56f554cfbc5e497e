package reporting;

import deviceinfo.DeviceInfoManager;

import app.device2.NetworkException;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.LogEntry;
import com.garrobex.ema.service.persistence.LogStore;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.ItemLists;

import java.util.List;
import java.util.Map;

import tls.SslClientFactory;

/**
 * Sends the security log events stored locally to the management server, one item list per
 * event, and removes them once the server took them. Events stay stored when sending fails.
 */
public class SecurityLogReporter {

    private final Db database;
    private final MDMInterfaceFactory mdmFactory;

    public SecurityLogReporter(Db database, MDMInterfaceFactory mdmFactory, SslClientFactory sslClientFactory,
                               DeviceAdminServiceBinder adminService, PlatformManager platformManager,
                               DeviceInfoManager platformInfo) {
        this.database = database;
        this.mdmFactory = mdmFactory;
    }

    public void reportSecurityLogs() throws NetworkException, MdmException {
        LogStore logStore = database.getLogAccess();
        List<LogEntry> entries = logStore.getLogsByApp("security");
        if (entries.isEmpty()) {
            return;
        }
        ItemLists events = new ItemLists();
        for (LogEntry entry : entries) {
            ItemList event = new ItemList();
            for (Map.Entry<String, String> property : entry.getProperties().entrySet()) {
                event.getItem().add(BDMIUtils.createConfigItem(property.getKey(), property.getValue()));
            }
            events.getItems().add(event);
        }
        ItemList itemList = new ItemList();
        itemList.getItem().add(BDMIUtils.createConfigItem("securityLogs", events));
        mdmFactory.getInterface().submitItems(itemList);
        logStore.deleteLogs(entries);
    }
}
