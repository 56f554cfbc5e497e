/*
 * Supplies an array of NOC server entries and the selected server as a string.
 */
package com.solmetro.gd.enterprise;

import com.solmetro.gd.ndkproxy.enterprise.GDENocServer;

public interface NocServerListProvider
{
    GDENocServer[] getListOfNocs();

    String getSelectedNocServer();
}
