package com.solmetro.gd.ndkproxy.enterprise;

/**
 * One NOC server entry of the list a NocServerListProvider supplies.
 */
public class GDENocServer {
}
