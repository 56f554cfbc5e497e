package com.garrobex.ema.service.platform.common.applications;

public class ApplicationHandler {
}
