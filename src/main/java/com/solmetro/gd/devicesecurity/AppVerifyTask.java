/*
 * Callable that runs an ApkVerifier's verify() and returns its result, letting
 * DeviceSecurity.verifyApps run verification on an executor thread.
 */
package com.solmetro.gd.devicesecurity;

import com.solmetro.gd.appverification.ApkVerifier;
import com.solmetro.gd.appverification.Verifier;

import java.util.concurrent.Callable;

final class AppVerifyTask implements Callable {
    final Verifier verifier;

    AppVerifyTask(ApkVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public final Object call() {
        return ((ApkVerifier) this.verifier).verify();
    }
}
