package com.garrobex.emalib.util;

public class CryptoUtils {
}
