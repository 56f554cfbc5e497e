package com.solmetro.gd.containerstate;

/**
 * State of the active GD container session, shared with the HTTP layer through
 * GDApacheHttpContainerState.
 */
public interface ContainerState {
    Boolean isAuthorized();
}
