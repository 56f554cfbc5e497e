package com.garrobex.ema.ui;

public class ObsoleteUpgradeActivity {
}
