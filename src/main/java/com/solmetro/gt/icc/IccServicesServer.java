package com.solmetro.gt.icc;

/**
 * Provider end of inter-container communication services.
 */
public interface IccServicesServer {
}
