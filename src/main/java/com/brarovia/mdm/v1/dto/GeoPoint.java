package com.brarovia.mdm.v1.dto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * One location fix reported to the server.
 */
@NamespaceList({@Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"), @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"), @Namespace(reference = "dto.v1.mdm.brarovia.com")})
@Root(name = "geoPoint")
public class GeoPoint {

    @Attribute(name = "type", required = false)
    protected String type;
    @Attribute(name = "gpstime", required = false)
    protected long gpstime;
    @Attribute(name = "tzoffset", required = false)
    protected String tzoffset;
    @Attribute(name = "latitude", required = false)
    protected double latitude;
    @Attribute(name = "longitude", required = false)
    protected double longitude;
    @Attribute(name = "altitude", required = false)
    protected double altitude;
    @Attribute(name = "speed", required = false)
    protected float speed;
    @Attribute(name = "direction", required = false)
    protected float direction;
    @Attribute(name = "accuracy", required = false)
    protected float accuracy;

    public void setType(String value) {
        this.type = value;
    }

    public void setGpstime(long value) {
        this.gpstime = value;
    }

    public void setTzoffset(String value) {
        this.tzoffset = value;
    }

    public void setLatitude(double value) {
        this.latitude = value;
    }

    public void setLongitude(double value) {
        this.longitude = value;
    }

    public void setAltitude(double value) {
        this.altitude = value;
    }

    public void setSpeed(float value) {
        this.speed = value;
    }

    public void setDirection(float value) {
        this.direction = value;
    }

    public void setAccuracy(float value) {
        this.accuracy = value;
    }
}
