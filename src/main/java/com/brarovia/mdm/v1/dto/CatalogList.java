package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "catalogList")
public class CatalogList {

    // Each entry is a catalogEntry element holding one CatalogInfo, placed directly under the root
    // without a wrapper.
    @ElementList (entry = "catalogEntry", inline = true, type = CatalogInfo.class, required = false)
    protected List<CatalogInfo> catalogEntry;
    @Attribute(name = "signature", required = false)
    protected String signature;

    /**
     * Gets the value of the catalogEntry property.
     *
     * @return list of catalog entry properties. Objects of the following type(s) are allowed in the list {@link CatalogInfo }
     */
    public List<CatalogInfo> getCatalogEntry() {
        // Never returns null. The lazily created list is live, so changes to it are serialized.
        if (catalogEntry == null) {
            catalogEntry = new ArrayList<CatalogInfo>();
        }
        return this.catalogEntry;
    }

    /**
     * Sets the value of the signature property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSignature(String value) {
        this.signature = value;
    }

    public String getSignature() {
        return this.signature;
    }
}
