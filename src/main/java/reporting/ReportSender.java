package reporting;

import deviceinfo.DeviceInfoManager;

import app.audit.AuditRecord;
import app.device2.NetworkException;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.ServerRequestException;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.ItemLists;

import java.util.List;
import java.util.Map;

import tls.SslClientFactory;

/**
 * Sends a batch of Knox audit records to the management server: one item list per record (its
 * type, timestamp and attributes), all under one "auditLogs" item.
 */
public class ReportSender {

    private final MDMInterfaceFactory mdmFactory;

    public ReportSender(Db database, MDMInterfaceFactory mdmFactory, SslClientFactory sslClientFactory,
                        DeviceAdminServiceBinder adminService, PlatformManager platformManager,
                        DeviceInfoManager platformInfo) {
        this.mdmFactory = mdmFactory;
    }

    /**
     * Returns true once the server took the batch; a refusal comes back as an exception (a busy,
     * forbidden or unauthorized answer as a ServerRequestException).
     */
    public boolean sendAuditEvents(List<AuditRecord> records) throws NetworkException, MdmException {
        ItemLists events = new ItemLists();
        for (AuditRecord record : records) {
            ItemList event = new ItemList();
            event.getItem().add(BDMIUtils.createConfigItem("type", record.getType()));
            event.getItem().add(BDMIUtils.createConfigItem("timestamp", record.getTimestamp()));
            for (Map.Entry<String, String> attribute : record.getAttributes().entrySet()) {
                event.getItem().add(BDMIUtils.createConfigItem(attribute.getKey(), attribute.getValue()));
            }
            events.getItems().add(event);
        }
        ItemList itemList = new ItemList();
        itemList.getItem().add(BDMIUtils.createConfigItem("auditLogs", events));
        try {
            mdmFactory.getInterface().submitItems(itemList);
        } catch (MdmException e) {
            throw ServerRequestException.translate(e);
        }
        return true;
    }
}
