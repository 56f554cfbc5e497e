package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Status of a config retrieval, with one result code for each configuration task.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandRetrieveConfigStatus")
public class CommandRetrieveConfigStatus extends CommandStatus {

    @ElementList(entry = "subCodes", inline = true, type = TaskResultCode.class, required = false)
    protected List<TaskResultCode> subCodes;

    /**
     * Never returns null. The lazily created list is live, so changes to it are serialized.
     */
    public List<TaskResultCode> getSubCodes() {
        if (subCodes == null) {
            subCodes = new ArrayList<TaskResultCode>();
        }
        return this.subCodes;
    }
}
