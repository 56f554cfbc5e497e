package apiclient;

import app.jsonstore.ErrorBody;

import app.jsonstore.AuthTokenProvider;

import java.util.List;

/**
 * Retry delays for API responses whose filter is always wrapped in AcceptFilter.
 */
public class FilteredRetryDelays extends RetryDelays<ApiResponse> {
    
    FilteredRetryDelays(List<Long> delays, Filter<ApiResponse> filter) {
        super(delays, new AcceptFilter(filter));
    }

    /**
     * Returns a builder whose build() produces a FilteredRetryDelays, not a plain RetryDelays.
     */
    public static RetryDelaysBuilder<ApiResponse> builder() {
        return new ApiBuilder();
    }

    private static class AcceptFilter implements Filter<ApiResponse> {
        private Filter<ApiResponse> filter;
        
        AcceptFilter(Filter<ApiResponse> filter) {
            this.filter = filter;
        }

        // Error code 3001 in the response body stops further retries.
        private boolean isRejected(ApiResponse response) {
            ErrorBody body = response.parseBody(ErrorBody.class);
            // A body that parses to null counts as not rejected.
            if(body != null && body.getCode() == 3001) {
                return true;
            }
            return false;
        }

        @Override
        public boolean accept(ApiResponse data) {
            // On code 3001, the cached auth token is cleared and the wrapped filter is skipped. Such a
            // response is always accepted, so the sequence ends without further retries.
            if(this.isRejected(data)) {
                AuthTokenProvider.clear();
                return true;
            }
            return this.filter.accept(data);
        }
    }

    private static class ApiBuilder extends RetryDelaysBuilder<ApiResponse> {
        @Override
        public RetryDelays<ApiResponse> createRetry(int retryCount, Filter<ApiResponse> filter) {
            return new FilteredRetryDelays(this.delaysFor(retryCount), filter);
        }
    }

}
