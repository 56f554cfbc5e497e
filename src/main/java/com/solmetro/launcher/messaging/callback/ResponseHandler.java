package com.solmetro.launcher.messaging.callback;

import apiclient.Request;
import apiclient.ApiResponse;

/**
 * Handles a response to a request.
 */
public interface ResponseHandler {
	// =========================================================================
	// Immutable fields
	// =========================================================================

	// Creates a no-op instance once when the interface is initialised.
	public static boolean begin$=begin$();

	/**
	 * Runs during interface initialisation because it supplies the value of begin$.
	 */
	static boolean begin$()
	{

		new ResponseHandler()
		{
			@Override
			public void onResponse(Request request, ApiResponse response) { }
		};

		// Always true; the field keeps only this flag, and the handler created above is not stored
		// anywhere.
		return true;

	}

	// =========================================================================
	// Methods
	// =========================================================================

	/**
	 * Handle a Response message.
	 *
	 * @param request     Original request
	 * @param response    Original response
	 */
	void onResponse(final Request request, final ApiResponse response);
}
