package com.garrobex.ema.service.platform.common.applications;

import android.content.Context;

import app.config.AppResources;

/**
 * Base of the application managers that decide per app through a platform handler (Knox
 * application policy, container policy, or fixed restrictions) on top of the package queries of
 * BaseApplicationManager.
 */
public abstract class ApplicationHandler extends BaseApplicationManager {

    public ApplicationHandler(Context context, AppResources appResources) {
        super(context, appResources);
    }
}
