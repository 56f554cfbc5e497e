package keyconversion;

/**
 * A stored key or certificate could not be turned into the form a VPN profile carries.
 */
public class KeyConversionException extends Exception {
}
