package com.garrobex.ema.service.platform.common.certificate;

public class CertificateValidator {
}
