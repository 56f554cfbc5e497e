package com.garrobex.ema.service.core.enrollment;

public class Enrollment {
}
