/*
 * Three list filters, each carrying a fixed integer from 0 to 2 that getValue returns.
 */
package com.garrobex.ema.ui.applications;

enum ApplicationFilter {
    ALL(0),
    REQUIRED(1),
    CHANGED(2);

    private final int value;

    ApplicationFilter(int i) {
        value = i;

    }


    int getValue() {
        return value;
    }
}
