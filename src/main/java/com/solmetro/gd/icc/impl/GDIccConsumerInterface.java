package com.solmetro.gd.icc.impl;

import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gt.icc.IccServicesClient;

/**
 * Consumer side of ICC: holds the application listener and the services client.
 */
public interface GDIccConsumerInterface
{
    void setApplicationListener(GDServiceClientListener gdServiceClientListener);
    void checkAuthorized();
    IccServicesClient getServicesClient();
}
