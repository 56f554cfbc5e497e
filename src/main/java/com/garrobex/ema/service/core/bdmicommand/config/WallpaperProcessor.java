/*
 * Applies a wallpaper item through the service container's wallpaper manager. The item is kept
 * only when it is a Wallpaper; otherwise the field stays null.
 */
package com.garrobex.ema.service.core.bdmicommand.config;

import app.ServiceContainer;

import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.persistence.Db;
import com.brarovia.mdm.v1.dto.ProfileConfigItem;
import com.brarovia.mdm.v1.dto.Wallpaper;

import app.config.ConfigException;

public class WallpaperProcessor extends ConfigProcessor {

    private Wallpaper wallpaper;

    public WallpaperProcessor(ProfileConfigItem item, String name, Db db, ConfigTaskIdEnum taskId) {
        super(name, db, taskId);

        if (item instanceof Wallpaper)
            wallpaper = (Wallpaper) item;
    }

    @Override
    protected void process() {
        // A ConfigException is logged and its message is passed to reportError instead of
        // propagating, so process() returns normally.
        try {
            ServiceContainer.getInstance().getWallpaperManager().applyWallpaper(wallpaper);
        } catch (ConfigException e) {
            logger.logException(e);
            reportError(e.getMessage());
        }
    }
}
