/*
 * Mutable holder for one captured response: an int status, a header map and body64 text; status
 * starts at 0 and the others stay null until set.
 */
import java.util.Map;

class LoggingResponse {
    private int status;
    private Map<String, String> headers;
    private String body64;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getBody64() {
        return body64;
    }

    public void setBody64(String body64) {
        this.body64 = body64;
    }
}
