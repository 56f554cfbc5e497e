package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for zero or more certificate credentials.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "certificateCredentialList")
public class CertificateCredentialList {

    @ElementList(entry = "certificate", inline = true, type = CertificateCredential.class, required = false)
    protected List<CertificateCredential> certificate;

    public List<CertificateCredential> getCertificate() {
        if (certificate == null) {
            certificate = new ArrayList<CertificateCredential>();
        }
        return certificate;
    }
}
