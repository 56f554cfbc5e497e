package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Status of a log snapshot creation, with the size of the snapshot in bytes.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandStatusCreateLogSnapshot")
public class CommandStatusCreateLogSnapshot extends CommandStatus {

    @Element(name = "snapshotSize", required = false)
    protected Long snapshotSize;

    public void setSnapshotSize(long value) {
        this.snapshotSize = value;
    }
}
