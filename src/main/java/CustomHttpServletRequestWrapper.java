/*
 * Captures a request body once so that it can be logged and still be read by the servlet chain.
 * The constructor drains the original input stream into a byte array and closes it. After that,
 * getInputStream and getReader build new streams over those bytes, while getBody and
 * encodeBodyToBase64 expose the same bytes for logging. Because the original stream has been
 * consumed, this wrapper, not the wrapped request, is what must be passed downstream.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class CustomHttpServletRequestWrapper extends HttpServletRequestWrapper {
    private byte[] rawBodyBytes;
    private String body;  // Body read eagerly in the constructor

    public CustomHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);

        // Try-with-resources closes the container's stream after reading, and the whole body is
        // held in memory whatever its size.
        try (InputStream inputStream = request.getInputStream()) {
            // Read raw body bytes
            rawBodyBytes = inputStream.readAllBytes();  // Java 9+ version of reading all bytes
            // Optionally, convert to string for string inspection
            body = new String(rawBodyBytes, StandardCharsets.UTF_8);  // Adjust encoding if necessary
        }
    }

    /**
     * Always decoded as UTF-8, even when the request declares another charset.
     */
    public String getBody() {
        return body;
    }

    public String encodeBodyToBase64() {
        return Base64.getEncoder().encodeToString(rawBodyBytes);
    }

    private String hexDump(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte byteValue : bytes) {
            hexString.append(String.format("%02X ", byteValue));
        }
        return hexString.toString().trim();
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call constructs a new CachedBodyServletInputStream from the same cached array.
        return new CachedBodyServletInputStream(rawBodyBytes);
    }

    @Override
    public BufferedReader getReader() throws UnsupportedEncodingException {
        // Falls back to UTF-8 when the request declares no charset. An unknown charset name makes
        // InputStreamReader throw UnsupportedEncodingException.
        String encoding = getCharacterEncoding() == null ? StandardCharsets.UTF_8.name() : getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(this.getInputStream(), encoding));
    }
}
