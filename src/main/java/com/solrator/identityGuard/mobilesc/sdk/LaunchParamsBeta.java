package com.solrator.identityGuard.mobilesc.sdk;

/**
 * This class represents the encrypted launch url payload.
 * It is an extension of the {@link EncryptedLaunchUrlParams}.
 */
public class LaunchParamsBeta extends EncryptedLaunchUrlParams {

}
