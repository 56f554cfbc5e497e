package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for a list of lists of encryption keys, categorized by key type.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "typedEncryptionKeys")
public class TypedEncryptionKeys {

    // The entry name equals the root name, so a typedEncryptionKeys root holds inline children
    // also named typedEncryptionKeys, each one a TypedEncryptionKeyList. Renaming either changes
    // the wire format.
    @ElementList (entry = "typedEncryptionKeys", inline = true, type = TypedEncryptionKeyList.class, required = false)
    protected List<TypedEncryptionKeyList> typedEncryptionKeys;
    // The optional signature is an attribute on the root. It is null when absent and omitted on
    // write.
    @Attribute(name = "signature", required = false)
    protected String signature;

    /**
     * Sets the value of the signature property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSignature(String value) {
        this.signature = value;
    }
    public String getSignature() {
        return signature;
    }

    /**
     * Gets the value of the typedEncryptionKeys property.
     *
     * <p> This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the typedEncryptionKeys property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTypedEncryptionKeys().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TypedEncryptionKeyList }
     *
     * @return the list of lists of encryption keys
     */
    public List<TypedEncryptionKeyList> getTypedEncryptionKeys() {
        // Never returns null, because the list is created on first access.
        if (typedEncryptionKeys == null) {
            typedEncryptionKeys = new ArrayList<TypedEncryptionKeyList>();
        }
        return this.typedEncryptionKeys;
    }

}
