/*
 * Exposes the inherited NotifHandler init under the name agentInit, adding no state of its own.
 */
package com.garrobex.security.mtd.ndkproxy;

import com.solmetro.gd.ndkproxy.util.NotifHandler;

public class MTDAgentProxyImpl extends NotifHandler {
    public MTDAgentProxyImpl() {
        super();
    }

    public void agentInit() {
        this.init();
    }
}
