package com.garrobex.enrollment;

public final class R {
    private R() {
    }
}
