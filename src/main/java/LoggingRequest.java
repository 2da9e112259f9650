/*
 * Mutable holder for one captured request: its method, URI, header map and body64 text, each set
 * and read through plain accessors with no checks, so any field stays null until its setter runs.
 */
import java.util.Map;

class LoggingRequest {
    private String method;
    private Map<String, String> headers;
    private String uri;
    private String body64;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getBody64() {
        return body64;
    }

    public void setBody64(String body64) {
        this.body64 = body64;
    }
}
