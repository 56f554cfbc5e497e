package com.garrobex.ema.service.core.config;

public class ConfigTarget {
}
