package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Asks the device to upload one chunk of a prepared log snapshot.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandSendLogSnapshot")
public class CommandSendLogSnapshot extends Command {

    @Element(name = "logId", required = false)
    protected String logId;
    @Element(name = "offset", required = false)
    protected long offset;
    @Element(name = "chunkSize", required = false)
    protected long chunkSize;

    public String getLogId() {
        return logId;
    }

    public long getOffset() {
        return offset;
    }

    public long getChunkSize() {
        return chunkSize;
    }
}
