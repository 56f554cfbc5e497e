/*
 * Reads and writes one JSON entry on the enterprise service under /jsonstore/<name>, sending each
 * request through ServerRequestManager with a retry policy and reporting results to the
 * JsonStoreCallback. Delete, create and update set their own response filter on the shared
 * retryPolicy builder just before building it. update2 sends a PUT and, when the server answers
 * 404, falls back to a POST through internalCreate, whose callback then reports onSaved or
 * onCreateFailed. Except for a failed create, non-successful responses end without any callback.
 */
package app.jsonstore;

import launcherutil.GdLogger;

import java.net.HttpURLConnection;
import java.util.Locale;

import serverselection.ServerRequestManager;
import apiclient.ContentType;
import apiclient.MessageBody;
import apiclient.Request;
import apiclient.ApiResponse;
import apiclient.ResponseCallback;
import apiclient.Filter;
import apiclient.FilteredRetryDelays;
import apiclient.RetryDelaysBuilder;

public class JsonStore<T> {

    /**
     * Each method is called only from a response handler, after its request has completed.
     */
    public interface JsonStoreCallback<T> {

        /**
         * Called with the data sent, after a successful POST or PUT.
         */
        void onSaved(T json);

        /**
         * Called with the id given to remove, which may be null.
         */
        void onDeleted(String name);

        /**
         * Called with the response body parsed into the type passed to get.
         */
        void onLoaded(T json);

        /**
         * Called with the data when a POST gets a non-successful response, including a create
         * started by update2 after a 404.
         */
        void onCreateFailed(T json);
    }

    private final String path;
    private final JsonStoreCallback<T> callback;
    private final RetryDelaysBuilder<ApiResponse> retryPolicy;

    public JsonStore(String storeName, JsonStoreCallback<T> callback) {
        // Locale.US keeps the formatting independent of the default locale; storeName "prefs"
        // gives "/jsonstore/prefs".
        path = String.format(Locale.US, "/jsonstore/%s", storeName);
        this.callback = callback;
        // Up to 3 retries. Each call passes its own filter through setFilter, and get() builds its
        // own policy, where any non-null response passes.
        retryPolicy = FilteredRetryDelays.builder()
                .setRetryCount(3);
    }

    private void internalRemove(final String id) {
        // A null id targets the store path itself; for store "prefs", id "a1" gives
        // "/jsonstore/prefs/a1".
        final String nullsafePath = (id != null) ? path + "/" + id : path;
        GdLogger.logWarning(JsonStore.class, "API_TRACE Delete jsonstore entry for " + nullsafePath);
        Request request = Request.delete("com.solmetro.gdservice.enterprise.followme", nullsafePath, scopeHeaders());
        ServerRequestManager.getInstance().send(request,
                retryPolicy.setFilter(new Filter<ApiResponse>() {
                    @Override
                    public boolean accept(ApiResponse response) {
                        String tst = (null == response) ? "API_TRACE internalRemove()-->accept() ServerResponse: null" : "API_TRACE internalRemove()-->accept() ServerResponse: " + response.toString();
                        GdLogger.logWarning(JsonStore.class, tst);
                        // A 404 passes the filter as well as a success.
                        return response != null && (response.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND || response.isSuccessful());
                    }

                })
                        .build(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response, Request sentRequest) {
                        // Only a successful response calls onDeleted; a 404 passes the filter but
                        // reports nothing.
                        if (response.isSuccessful()) {
                            callback.onDeleted(id);
                        }
                    }

                });
    }

    private Request.HeaderBuilder scopeHeaders() {
        // Every request in this class carries this header with USER scope.
        return new Request.HeaderBuilder().add("X-Good-GEMS-Scope", "USER");
    }

    private void internalCreate(final T data) {
        GdLogger.logWarning(JsonStore.class, "API_TRACE Create jsonstore entry for " + path);
        Request request = Request.post("com.solmetro.gdservice.enterprise.followme", path,
                scopeHeaders(), new MessageBody(ContentType.JSON, data));
        ServerRequestManager.getInstance().send(request,
                retryPolicy.setFilter(new Filter<ApiResponse>() {
                    @Override
                    public boolean accept(ApiResponse response) {
                        String tst = (null == response) ? "API_TRACE Create()-->accept() ServerResponse: null" : "API_TRACE Create()-->accept() ServerResponse: " + response.toString();
                        GdLogger.logWarning(JsonStore.class, tst);
                        // Unlike delete and update, a 404 does not pass here; only a success does.
                        return response != null && response.isSuccessful();
                    }


                })
                        .build(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response, Request sentRequest) {
                        // Any response that is not successful reports onCreateFailed with the same
                        // data.
                        if (response.isSuccessful()) {
                            callback.onSaved(data);
                        }
                        else
                        {
                            callback.onCreateFailed(data);
                        }

                    }

                });
    }

    public void remove(String name) {
        internalRemove(name);
    }

    public void update2(final T data) {
        GdLogger.logWarning(JsonStore.class, "API_TRACE Update jsonstore entry for " + path);
        Request request = Request.put("com.solmetro.gdservice.enterprise.followme", path,
                scopeHeaders(), new MessageBody(ContentType.JSON, data));
        ServerRequestManager.getInstance().send(request,
                retryPolicy.setFilter(new Filter<ApiResponse>() {
                    @Override
                    public boolean accept(ApiResponse response) {
                        String tst = (null == response) ? "API_TRACE update()-->accept() ServerResponse: null" : "API_TRACE update()-->accept() ServerResponse: " + response.toString();
                        GdLogger.logWarning(JsonStore.class, tst);
                        return response != null && (response.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND || response.isSuccessful());
                    }

                })
                        .build(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response, Request sentRequest) {
                        String tst = response.toString();
                        GdLogger.logWarning(JsonStore.class, "API_TRACE update()-->onResponse() ServerResponse: " + tst);
                        // A 404 means there is no entry to replace, so the data is sent again as a
                        // POST and the create callback reports the outcome; other non-successful
                        // statuses report nothing.
                        if (response.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                            GdLogger.logWarning(JsonStore.class, "API_TRACE update()-->onResponse() its 404, go for POST");
                            internalCreate(data);
                        } else if (response.isSuccessful())
                            callback.onSaved(data);
                    }

                });
    }

    /**
     * Any non-null response passes the filter, and the body is parsed only when the status is
     * successful.
     */
    public void get(final Class<T> type) {
        GdLogger.logWarning(JsonStore.class, "API_TRACE Get jsonstore entry for " + path);
        Request request = Request.get("com.solmetro.gdservice.enterprise.followme", path, scopeHeaders());
        ServerRequestManager.getInstance().send(request,
                FilteredRetryDelays.builder()
                        .setFilter(new Filter<ApiResponse>() {
                            @Override
                            public boolean accept(ApiResponse response) {
                                return response != null;
                            }

                        })
                        .setRetryCount(3)
                        .build(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response, Request sentRequest) {
                        if (response.isSuccessful()) {
                            callback.onLoaded(response.parseBody(type));
                        }
                    }

                });
    }

}
