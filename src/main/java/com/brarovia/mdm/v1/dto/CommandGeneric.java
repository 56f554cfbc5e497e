package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * A command told apart by its name, with its arguments as properties.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "commandGeneric")
public class CommandGeneric extends Command {

    @Element(name = "name", required = false)
    protected String name;
    @Element(name = "destinationId", required = false)
    protected String destinationId;
    @Element(name = "sourceId", required = false)
    protected String sourceId;
    @Element(name = "properties", required = false)
    protected ItemList properties;

    public String getName() {
        return name;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public ItemList getProperties() {
        return properties;
    }
}
