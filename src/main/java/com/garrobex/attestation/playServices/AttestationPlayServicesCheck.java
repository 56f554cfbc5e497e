/*
 * Lazily creates one instance that loads an implementation class by name through reflection and
 * keeps the AttestationPlayServices its static factory method returns. isPlayServicesAvailable
 * delegates to that implementation. It answers false when loading failed, because every exception,
 * including the one thrown for a null result, is caught and only logged.
 */
package com.garrobex.attestation.playServices;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class AttestationPlayServicesCheck {

    private static AttestationPlayServicesCheck instance;
    private AttestationPlayServices implementation = null;

    private AttestationPlayServicesCheck() {
    }

    public static AttestationPlayServicesCheck getInstance() {
        // Not synchronized, so two first calls racing can each build and load an instance.
        if (instance == null) {
            instance = new AttestationPlayServicesCheck();
            instance.tryLoadImplementation();
        }
        return instance;
    }

    private void setCheckImplementation(final AttestationPlayServices implementation) {
        this.implementation = implementation;
    }

    private void tryLoadImplementation() {
        try {
            Class<?> factory = AttestationPlayServicesCheck.class.getClassLoader().loadClass("com.garrobex.attestation.impl.ImplementationProvider");
            Method implementationCheck = factory.getMethod("getAttestationPlayServicesCheck");
            // Passing null as the target works only because the looked-up method is static.
            AttestationPlayServices provider = (AttestationPlayServices) implementationCheck.invoke(null);
            if (provider != null) {
                setCheckImplementation(provider);
            } else {
                // Caught by the handler below, so a null provider ends in the same log line as a
                // missing class.
                throw new IllegalStateException("implementation for AttestationPlayServicesCheck not found");
            }
        } catch (Exception e) {
            Log.e("SNETAPI","no AttestationPlayServicesCheck impl found");
        }
    }

    public boolean isPlayServicesAvailable(final Context context) {
        if (implementation != null) {
            return implementation.isPlayServicesAvailable(context);
        }
        return false;
    }
}
