package com.garrobex.ema.service.core.bdmicommand.config;

import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.persistence.Db;

import logging.ReportLogger;

/**
 * Applies one profile item of a server configuration task. run() does the work in process(); a
 * failure is reported with the task and the item's name.
 */
public abstract class ConfigProcessor implements Runnable {

    protected final ReportLogger logger = ReportLogger.getInstance();
    protected final Db db;
    private final String name;
    private final ConfigTaskIdEnum taskId;
    private String error;

    protected ConfigProcessor(String name, Db db, ConfigTaskIdEnum taskId) {
        this.name = name;
        this.db = db;
        this.taskId = taskId;
    }

    protected abstract void process();

    @Override
    public void run() {
        process();
    }

    protected void reportError(String message) {
        error = message;
        logger.log(ReportLogger.errorLevel, getClass(), "Config task " + taskId + " item " + name + " failed: " + message);
    }

    /**
     * The failure reported while the item was applied, or null when it was applied.
     */
    public String getError() {
        return error;
    }
}
