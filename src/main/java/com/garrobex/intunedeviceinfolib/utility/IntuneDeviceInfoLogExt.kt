package com.garrobex.intunedeviceinfolib.utility

/** Logs from the calling object, as IntuneDeviceInfoLog.info/warn(this, message). */
fun Any.info(message: String) = IntuneDeviceInfoLog.info(this, message)

fun Any.warn(message: String) = IntuneDeviceInfoLog.warn(this, message)
