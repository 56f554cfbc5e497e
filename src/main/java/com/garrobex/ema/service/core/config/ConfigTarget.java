package com.garrobex.ema.service.core.config;

/**
 * Where a configuration task applies its profile item. No task names a target yet, so there are no targets.
 */
public enum ConfigTarget {
}
