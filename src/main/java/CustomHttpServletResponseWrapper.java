/*
 * Buffers everything the downstream code writes so the filter can log the body before sending it.
 * getOutputStream and getWriter both feed the one in-memory buffer, and nothing reaches the client
 * until the filter copies getBody() to the real response. Call getBody after the chain returns,
 * because it flushes the writer first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

class CustomHttpServletResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream responseOutputStream = new ByteArrayOutputStream();
    private PrintWriter writer;

    public CustomHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        // Each call returns a new stream object, but all of them write into the same buffer.
        // isReady always reports true, and listener-based non-blocking writes are rejected.
        return new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void write(int b) throws IOException {
                responseOutputStream.write(b);
            }
        };
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Created once and then reused, with the response's character encoding at that moment,
            // so a charset set later does not change it.
            writer = new PrintWriter(new OutputStreamWriter(responseOutputStream, getCharacterEncoding()));
        }
        return writer;
    }

    public byte[] getBody() {
        if (writer != null) {
            writer.flush(); // Ensure all buffered data is written
        }
        return responseOutputStream.toByteArray();
    }

    @Override
    public void setContentType(String type) {
        super.setContentType(type);
    }
}
