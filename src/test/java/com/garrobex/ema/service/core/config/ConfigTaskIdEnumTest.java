package com.garrobex.ema.service.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The server names each configuration task by number; the client maps it back or refuses it. */
public class ConfigTaskIdEnumTest {

    @Test
    public void serverTaskIdsMapToTheirTasks() {
        assertEquals(ConfigTaskIdEnum.CONFIG_MA_PROFILES_TASK_ID, ConfigTaskIdEnum.valueOfInt(44));
        assertEquals(ConfigTaskIdEnum.CONFIG_COMMUNICATION_WIFI_PROFILES_TASK_ID, ConfigTaskIdEnum.valueOfInt(7));
        assertEquals(207, ConfigTaskIdEnum.CONFIG_ORGANIZATION_INFO_TASK_ID.getValue());
    }

    @Test
    public void unknownTaskIdIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> ConfigTaskIdEnum.valueOfInt(-1));
    }
}
