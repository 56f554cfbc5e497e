package com.solmetro.gd;

import com.solmetro.gd.containerstate.ContainerState;

/**
 * Holds a reference to the single {@link ContainerState}
 * of the currently active GD session.
 *
 * @hide
 */
public class GDApacheHttpContainerState {

	/**
	 * Static, so there is one value per class loader; it is null until setContainerState is first
	 * called.
	 */
	private static ContainerState containerState;

	public static ContainerState getContainerState() {
		return containerState;
	}

	public static void setContainerState(ContainerState containerState) {
		GDApacheHttpContainerState.containerState = containerState;
	}

}
