package com.solmetro.gd.icc.impl;

import android.content.Intent;

import com.solmetro.gd.icc.GDServiceException;

/**
 * GDConsume may throw GDServiceException; canGDConsume only reports whether it could consume.
 */
public interface GDServiceHelperInterface
{
    boolean GDConsume(Intent intent) throws GDServiceException;
    boolean canGDConsume(Intent intent);
}
