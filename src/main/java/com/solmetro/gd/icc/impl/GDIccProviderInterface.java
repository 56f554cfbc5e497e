package com.solmetro.gd.icc.impl;

import com.solmetro.gd.icc.GDServiceListener;
import com.solmetro.gt.icc.IccServicesServer;

/**
 * Provider side of ICC: holds the application listener and the services server.
 */
public interface GDIccProviderInterface
{
    void setApplicationListener(GDServiceListener gdServiceListener);
    void checkAuthorized();
    IccServicesServer getServicesServer();
}
