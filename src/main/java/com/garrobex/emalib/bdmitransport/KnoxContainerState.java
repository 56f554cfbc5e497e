package com.garrobex.emalib.bdmitransport;

/**
 * State of the Knox container reported in a Knox status.
 */
public enum KnoxContainerState {
}
