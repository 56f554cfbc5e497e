package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Status of a generic command: the command's identifiers and its results as property lists.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandGenericStatus")
public class CommandGenericStatus extends CommandStatus {

    @Element(name = "name", required = false)
    protected String name;
    @Element(name = "destinationId", required = false)
    protected String destinationId;
    @Element(name = "sourceId", required = false)
    protected String sourceId;
    @ElementList(entry = "properties", inline = true, type = ItemList.class, required = false)
    protected List<ItemList> properties;

    public void setName(String value) {
        this.name = value;
    }

    public void setDestinationId(String value) {
        this.destinationId = value;
    }

    public void setSourceId(String value) {
        this.sourceId = value;
    }

    /**
     * Never returns null. The lazily created list is live, so changes to it are serialized.
     */
    public List<ItemList> getProperties() {
        if (properties == null) {
            properties = new ArrayList<ItemList>();
        }
        return this.properties;
    }
}
