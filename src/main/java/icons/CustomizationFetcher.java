/*
 * Requests launcher customization data from the customization service and hands the result to a
 * single callback. fetch() sends a GET through the shared server request manager with up to three
 * retries, and the manager later calls onResponse on this object. A failed response, or a body
 * that parses as an error object, ends in onCustomization(null); otherwise the body parsed as an
 * AppInfoList is passed on.
 */
package icons;

import appinfo.AppInfoList;
import appinfo.NumberedName;
import apiclient.Request;
import apiclient.ApiResponse;
import apiclient.ResponseCallback;
import apiclient.RetryDelays;
import apiclient.FilteredRetryDelays;
import serverselection.ServerRequestManager;
import launcherutil.GdLogger;

public class CustomizationFetcher implements ResponseCallback {
	public interface Callback {
		/**
		 * Receives null when the request failed or the service returned an error, otherwise the
		 * parsed list.
		 */
		void onCustomization(AppInfoList customizationData);
	}

	private final Callback callback;
	private final RetryDelays<ApiResponse> retryDelays;

	public CustomizationFetcher(final Callback callback) {
		this.callback = callback;
		retryDelays = FilteredRetryDelays.builder()
				.setRetryCount(3)
				.build();
	}

	public void fetch() {
		GdLogger.logWarningTagged(this, "Customization Service", "Send Customization service request");
		final Request request = Request.get("com.garrobex.gdservice.launcher-customization",
				"/api/getlauncherdata?deviceType=Android", new Request.HeaderBuilder());
		ServerRequestManager.getInstance().send(request, retryDelays, this);
	}

	@Override
	public void onResponse(final ApiResponse response, final Request request) {
		GdLogger.logWarningTagged(this, "Customization Service", "Customization service response received : " + response.isSuccessful());
		if (!response.isSuccessful()) {
			callback.onCustomization(null);
			return;
		}

		final NumberedName errorResponse = response.parseBody(NumberedName.class);

		if (errorResponse != null) {
			GdLogger.logDebugTagged(this, "Customization Service", "Customization response contains error : " + errorResponse);

			callback.onCustomization(null);
		} else {
			final AppInfoList customizationData = response.parseBody(AppInfoList.class);

			callback.onCustomization(customizationData);
		}
	}
}
