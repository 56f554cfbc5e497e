package com.brarovia.mdm.v1.dto;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Asks the server for the status of one certificate, named by its serial number, issuer and
 * issuer key, with the CRL distribution points the certificate lists.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "certificateStatusRequest")
public class CertificateStatusRequest {

    @Element(name = "serialNumber", required = false)
    protected String serialNumber;
    @Element(name = "issuer", required = false)
    protected String issuer;
    @Element(name = "issuerKey", required = false)
    protected String issuerKey;
    @ElementList(entry = "crlDistributionPoint", inline = true, type = String.class, required = false)
    protected List<String> crlDistributionPoints;

    public void setSerialNumber(String value) {
        this.serialNumber = value;
    }

    public void setIssuer(String value) {
        this.issuer = value;
    }

    public void setIssuerKey(String value) {
        this.issuerKey = value;
    }

    public void setCrlDistributionPoints(List<String> value) {
        this.crlDistributionPoints = value;
    }
}
