package com.garrobex.ema.service;

public class ServiceConnector {
}
