/*
 * Reads an Apache HttpClient response into plain values: the status code, the headers grouped by
 * lowercased name, and the whole body as bytes. Each getter reads the underlying response on its
 * own. Headers pass through the private HeaderMap, which merges repeated names.
 */
package apiclient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResponseWrapper {
    private final HttpResponse response;

    public ResponseWrapper(HttpResponse response) {
        this.response = response;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1.
     */
    private byte[] readFully(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int read;
        while ((read = input.read(buf)) != -1) {
            output.write(buf, 0, read);
        }
        return output.toByteArray();
    }

    private Map<String, List<String>> parseHeaders(Header[] headers) {
        HeaderMap map = new HeaderMap();
        for (Header h : headers) {
            map.add(h);
        }
        return map.toMap();
    }

    /**
     * Getters
     */
    public int getStatusCode() {
        return response.getStatusLine().getStatusCode();
    }

    public Map<String, List<String>> getHeaders() {
        Header[] headers = response.getAllHeaders();
        // A null header array yields an empty immutable map, and nothing is parsed.
        return headers == null ? Collections.<String, List<String>>emptyMap() : parseHeaders(headers);
    }

    public byte[] getBody() {
        HttpEntity entity = response.getEntity();
        try {
            // A missing entity and a failed read both give an empty array, so callers cannot tell
            // an empty body from an I/O error.
            return entity == null ? new byte[0] : readFully(entity.getContent());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static class HeaderMap {
        private final Map<String, List<String>> values = new HashMap<>();

        private List<String> getOrCreateValues(String name) {
            return values.containsKey(name) ? values.get(name) : createValues(name);
        }

        private List<String> createValues(String name) {
            List<String> valueList = new ArrayList<>();
            values.put(name, valueList);
            return valueList;
        }

        public void add(Header header) {
            // Lowercasing with Locale.ROOT merges case variants. For example, Set-Cookie: a then
            // set-cookie: b gives set-cookie -> [a, b], in arrival order.
            String key = header.getName().toLowerCase(Locale.ROOT);
            List<String> valueList = getOrCreateValues(key);
            valueList.add(header.getValue());
        }

        public Map<String, List<String>> toMap() {
            // Copies the outer map only; the value lists are the same objects this HeaderMap
            // holds.
            return new HashMap<>(values);
        }
    }
}
