package com.brarovia.mdm.v1.dto;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Container for the location fixes reported to the server.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "geoPoints")
public class GeoPoints {

    @ElementList(entry = "geoPoint", inline = true, type = GeoPoint.class, required = false)
    protected List<GeoPoint> geoPoint;

    public List<GeoPoint> getGeoPoint() {
        if (geoPoint == null) {
            geoPoint = new ArrayList<GeoPoint>();
        }
        return geoPoint;
    }
}
