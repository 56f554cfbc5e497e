package com.brarovia.mobilefusion.client.actions.utils.device_administration;

public class ClientDeviceAdminReceiver {
}
