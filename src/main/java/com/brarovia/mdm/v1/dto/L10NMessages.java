package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * The localized variants of one message.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "l10NMessages")
public class L10NMessages {

    @ElementList(entry = "l10NMessage", inline = true, type = L10NMessage.class, required = false)
    protected List<L10NMessage> l10NMessage;

    public List<L10NMessage> getL10NMessage() {
        if (l10NMessage == null) {
            l10NMessage = new ArrayList<L10NMessage>();
        }
        return l10NMessage;
    }
}
