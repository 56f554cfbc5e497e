/*
 * Downloads one icon descriptor from the customization service for a given path and reports it to
 * a callback. The server request manager retries up to three times and then calls onResponse. That
 * method delivers null when the response failed or parsed as an error object, and otherwise the
 * body parsed as an AppInfo2.
 */
package icons;

import appinfo.AppInfo2;
import appinfo.NumberedName;
import apiclient.Request;
import apiclient.ApiResponse;
import apiclient.ResponseCallback;
import apiclient.RetryDelays;
import apiclient.FilteredRetryDelays;
import serverselection.ServerRequestManager;
import launcherutil.GdLogger;
import launcherutil.UrlUtils;

public class IconFetcher implements ResponseCallback {
	public interface Callback {
		void onIcon(final AppInfo2 info);
	}

	private RetryDelays<ApiResponse> retryDelays;
	private Callback callback;

	public IconFetcher(final Callback callback) {
		this.callback = callback;
		retryDelays = FilteredRetryDelays.builder().setRetryCount(3).build();
	}

	public void fetch(final String path) {
		// The path is the descriptor's URI as supplied by the caller, and no header builder is
		// passed.
		final Request request = Request.get("com.garrobex.gdservice.launcher-customization", path, null);
		ServerRequestManager.getInstance().send(request, retryDelays, this);
	}

	@Override
	public void onResponse(final ApiResponse response, final Request request) {
		if (!response.isSuccessful()) {
			// Only the last path segment is logged to name the icon.
			GdLogger.logDebugTagged(this, "Customization Service", "Icon fetch request failed for " + UrlUtils.lastPathSegment(request.getPath()));
			callback.onIcon(null);
			return;
		}

		final NumberedName errorResponse = response.parseBody(NumberedName.class);

		if (errorResponse != null) {
			GdLogger.logDebugTagged(this, "Customization Service", "Icon fetch response contains error for " + UrlUtils.lastPathSegment(request.getPath()) + " : " + errorResponse);
			callback.onIcon(null);
		} else {
			final AppInfo2 info = response.parseBody(AppInfo2.class);
			callback.onIcon(info);
		}
	}
}
