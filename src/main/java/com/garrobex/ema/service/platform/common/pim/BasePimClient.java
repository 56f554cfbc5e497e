package com.garrobex.ema.service.platform.common.pim;

public class BasePimClient {
}
