package com.solmetro.gd.enrollment;

/**
 * The provision manager used during enrollment.
 */
public interface EnrollmentProvisioner extends com.solmetro.gd.provision.ProvisionManager {
}
