package com.garrobex.intunedeviceinfolib;

import static org.junit.Assert.assertEquals;

import com.garrobex.intunedeviceinfolib.configuration.ConfigDataParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import auth.AuthInitStatus;
import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoManagerTest {

    @Test
    public void helpScreenIsRefusedUntilTheConfigurationIsFetched() {
        List<AuthInitStatus> results = new ArrayList<>();
        DeviceInfoManager.Companion.getInstance().showHelpScreen(result -> {
            results.add(result);
            return Unit.INSTANCE;
        });
        assertEquals(List.of(AuthInitStatus.INTUNE_CONDITIONAL_ACCESS_FEATURE_DISABLED), results);
    }

    @Test
    public void registrationNeedsAnActivityAndCanStartAgainAfterItFails() {
        List<AuthInitStatus> results = new ArrayList<>();
        ConfigDataParser parser = ConfigDataParser.Companion.getInstance();
        parser.setOnCompleted(result -> {
            results.add(result);
            return Unit.INSTANCE;
        });
        parser.register(false, "eas-1", "client-1", RuntimeEnvironment.getApplication());
        parser.register(false, "eas-1", "client-1", null);
        assertEquals(List.of(AuthInitStatus.MSAL_FAILED, AuthInitStatus.MSAL_FAILED), results);
    }
}
