package com.solmetro.gt.icc;

/**
 * Consumer end of inter-container communication services.
 */
public interface IccServicesClient {
}
