/*
 * A servlet filter that records each HTTP exchange and sends it as JSON to a remote controller.
 * init reads the settings into Config and builds the controller URL, a pooled HTTP client and a
 * fixed worker pool. For each request, doFilter decides whether to log it by extension, method,
 * content type and chunking. It copies the request body through CustomHttpServletRequestWrapper
 * and buffers the response through CustomHttpServletResponseWrapper. After the chain runs, it
 * gathers request, response, timing and port data into a map, serializes it and hands it to the
 * worker pool, which posts it via sendHttpPost. At the end, the buffered body is copied to the
 * real response.
 */
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class appsentinelsLoggingFilter implements Filter {

    private Config config = new Config();
    private ExecutorService executorService;
    private String controllerUrl ="";
    /**
     * Matched case-sensitively with endsWith against the request URL, which excludes the query
     * string. "/img/logo.png" and "/img/LOGO.PNG" are skipped, but "/img/logo.JPG" is not. A
     * skipped request is still passed through and buffered, but nothing about it is sent.
     */
    private static final List<String> skippedExtensions = Arrays.asList(
            ".svg", ".txt", ".png", ".PNG", ".jpg", ".jpeg", ".io", ".tff", ".woff", ".woff2", ".ico",
            ".css", ".pdf", ".html", ".mp4", ".php", ".ajax", ".js", ".gif", ".tiff", ".ttf", ".docx",
            ".svg", ".json", ".wasm", ".aspx"
    );
    private static final Logger logger = Logger.getLogger(appsentinelsLoggingFilter.class.getName());
    private int MAX_TOTAL_CONNECTIONS = 100;
    private int MAX_CONNECTIONS_PER_ROUTE = 20;
    /**
     * Static, so the pool and httpClient are shared by every instance of this filter class. Each
     * init call reconfigures the pool and replaces the client.
     */
    private static final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();

    private static CloseableHttpClient httpClient;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            // The level is applied first so that the FINEST messages later in init are filtered by
            // it. A missing logLevel parameter throws in toUpperCase and aborts init.
            config.setLogLevel(filterConfig.getInitParameter("logLevel"));
            setLogLevelInit(config.getLogLevel());
            config.setControllerHost(filterConfig.getInitParameter("controllerHost"));
            config.setControllerPort(filterConfig.getInitParameter("controllerPort"));
            config.setScheme(filterConfig.getInitParameter("scheme"));
            config.setPluginVersion(filterConfig.getInitParameter("pluginVersion"));
            config.setSensorHostname(filterConfig.getInitParameter("sensorHostname"));
            config.setSensorInstanceName(filterConfig.getInitParameter("sensorInstanceName"));
            // A missing numeric parameter makes parseInt throw NumberFormatException, and a
            // missing list parameter makes split throw NullPointerException. Both are wrapped in
            // the ServletException below.
            config.setThreadPoolSize(Integer.parseInt(filterConfig.getInitParameter("threadPoolSize")));
            config.setMaxSupportedPayload(Integer.parseInt(filterConfig.getInitParameter("maxSupportedPayloadSize")));
            String contentTypes = filterConfig.getInitParameter("supportedContentTypes");
            // Split on bare commas without trimming, so "application/json, text/xml" yields
            // "application/json" and " text/xml". An empty parameter yields one empty string,
            // which every content type contains.
            config.setSupportedContentTypes(Arrays.asList(contentTypes.split(",")));
            String bypassMethods = filterConfig.getInitParameter("bypassMethods");
            config.setBypassMethods(Arrays.asList(bypassMethods.split(",")));
            // Must come after the scheme, host and port setters, because GetControllerUrl reads
            // those values from config.
            controllerUrl = GetControllerUrl(filterConfig.getInitParameter("controllerUri"));
            config.setChunkedModeSupport(Boolean.parseBoolean(filterConfig.getInitParameter("chunkedModeSupport")));
            MAX_TOTAL_CONNECTIONS = Integer.parseInt(filterConfig.getInitParameter("maxTotalConnectionsInConnectionPool"));  // Maximum total connections in the pool
            MAX_CONNECTIONS_PER_ROUTE = Integer.parseInt(filterConfig.getInitParameter("maxConnectionsPerRouteInConnectionPool"));   // Maximum concurrent connections per route

            logger.log(Level.FINEST, "MAX_TOTAL_CONNECTIONS:" + MAX_TOTAL_CONNECTIONS);
            logger.log(Level.FINEST, "MAX_CONNECTIONS_PER_ROUTE:" + MAX_CONNECTIONS_PER_ROUTE);

            connectionManager.setMaxTotal(MAX_TOTAL_CONNECTIONS);
            connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);

            // Build the HttpClient with connection pooling
            httpClient = HttpClients.custom()
                    .setConnectionManager(connectionManager)
                    .build();
            executorService = Executors.newFixedThreadPool(config.getThreadPoolSize());
            logger.log(Level.FINEST, "Remote Url:" + controllerUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "ERROR: There is an exception during fetching the config file");
            throw new ServletException(ex);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        CustomHttpServletRequestWrapper updatedRequestObj=null;
        // The response is wrapped even for skipped or bypassed requests, so all downstream output
        // stays in memory until the finally block copies it out.
        CustomHttpServletResponseWrapper updatedResponse = new CustomHttpServletResponseWrapper(httpResponse);
        boolean skip_extension = false;
        long epochTime = 0;
        int remote_port=0;
        int server_port=0;
        long request_latency_time = 0;
        String remoteAddr ="";
        LoggingRequest loggingRequest = new LoggingRequest();
        LoggingResponse loggingResponse = new LoggingResponse();
        Enumeration<String> headerNames = httpRequest.getHeaderNames();
        String requestURI="";
        long request_size =0;
        long response_size =0;
        String request_body ="";
        int status_code = 0;
        byte[] response_body=new byte[0];
        Map<String, Long> latency_map=new HashMap<>();
        boolean bypass = false;
        boolean in_chain = false;
        // Case-insensitive keys let "content-type" and "Transfer-Encoding" lookups find headers
        // however the client cased them. getHeader keeps only the first value of a repeated
        // header.
        Map<String, String> req_headers=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> resp_headers=new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> combinedJson = new HashMap<>();
        try{
            //update current time
            epochTime=LocalDateTime.now(ZoneOffset.UTC).toInstant(ZoneOffset.UTC).toEpochMilli();
            //Get remote port
            remote_port=httpRequest.getRemotePort();
            //Get server port
            server_port = httpRequest.getServerPort();
            //Get url
            requestURI = httpRequest.getRequestURL().toString();
            logger.log(Level.FINEST, "URL: " + requestURI);

            //Get img and skip extensions
            for (String extension:skippedExtensions){
                if (requestURI.endsWith(extension)){
                    skip_extension=true;
                    break;
                }
            }

            if (!skip_extension) {
                //update method
                String method_ext = httpRequest.getMethod(); // Get the HTTP method (GET, POST, etc.)
                logger.log(Level.FINEST, "Method: " + method_ext);
                //Check whether method is to bypass or not
                bypass = should_bypass_method(method_ext);

                //update headers to loggingRequest
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    String headerValue = httpRequest.getHeader(headerName);
                    logger.finest(headerName + ": " + headerValue);
                    req_headers.put(headerName, headerValue);
                }
                //validate content
                if (!bypass && ValidateContentTypeToLog(req_headers)) {
                    //IfTx Case
                    if(!config.isChunkedModeSupport() && IsTransferEncodingTypeIsChunked(req_headers)){
                        logger.log(Level.FINEST, "Not reading the body as chunked encoding is not supported");
                    }
                    else{
                        // Reading the body here consumes the container's stream, which is why the
                        // wrapper, not the original request, must go down the chain.
                        updatedRequestObj = new CustomHttpServletRequestWrapper(httpRequest);
                        request_body=updatedRequestObj.getBody();
                    }

                    remoteAddr = httpRequest.getRemoteAddr();
                    req_headers.put("X-Client-IP", remoteAddr);
                    loggingRequest.setMethod(method_ext);
                    loggingRequest.setHeaders(req_headers);
                    String queryString = httpRequest.getQueryString();
                    // Rebuilt as path plus query: "/api/items" with query "id=5" becomes
                    // "/api/items?id=5", with no scheme, host or port.
                    requestURI = httpRequest.getRequestURI();
                    if (queryString != null) {
                        requestURI += "?" + queryString;
                    }
                    loggingRequest.setUri(requestURI);
                    logger.log(Level.FINEST, "getRemoteUser: " + remoteAddr);
                    logger.log(Level.FINEST, "getQuerystring: " + queryString);
                    logger.log(Level.FINEST, "URI: " + requestURI);

                    if(updatedRequestObj!=null){
                        // The size is taken by re-encoding the decoded body string with the
                        // platform default charset, not by counting the raw bytes.
                        request_size=request_body.getBytes().length;
                    }

                    // With a limit of 1024, a 1024-byte body is base64-encoded into the record. A
                    // 1025-byte body is left out and X-As-Req-Truncated-Body is set to true. An
                    // unread chunked body is flagged the same way.
                    if (updatedRequestObj == null || request_size > config.getMaxSupportedPayload()) {
                        req_headers.put("X-As-Req-Truncated-Body", "true");

                    } else {
                        loggingRequest.setBody64(updatedRequestObj.encodeBodyToBase64());
                    }


                    combinedJson.put("request",loggingRequest);
                }
            } //skip_extension


            // Pass the modified request to the next filter/servlet
            // If the body was not read into the modified request then fall back to the original one
            in_chain = true;
            if (updatedRequestObj != null && (config.isChunkedModeSupport() || !IsTransferEncodingTypeIsChunked(req_headers))){
                chain.doFilter(updatedRequestObj, updatedResponse);
            }
            else {
                logger.log(Level.FINEST,"passing original request object");
                chain.doFilter(request, updatedResponse);
            }
            in_chain = false;
            //Calculate response time
            request_latency_time = LocalDateTime.now(ZoneOffset.UTC).toInstant(ZoneOffset.UTC).toEpochMilli() - epochTime;
            // Capture the response
            response_body = updatedResponse.getBody();
            if(!skip_extension) {
                for(String header:updatedResponse.getHeaderNames()){
                    resp_headers.put(header,updatedResponse.getHeader(header));
                }
                //validate content
                if(!bypass && ValidateContentTypeToLog(resp_headers)) {
                    loggingResponse.setStatus(updatedResponse.getStatus());
                    response_size =response_body.length;
                    // The raw byte length is compared here. Over the limit, only the
                    // X-As-Resp-Truncated-Body flag is recorded.
                    if (response_size > config.getMaxSupportedPayload()) {
                        resp_headers.put("X-As-Resp-Truncated-Body", "true");
                    } else {
                        loggingResponse.setBody64(Base64.getEncoder().encodeToString(response_body));
                    }
                    String contentType=updatedResponse.getContentType();
                    int content_length=response_body.length;

                    // These X-As entries go only into the logged header map and never onto the
                    // real response.
                    resp_headers.put("X-As-Sensor-Instance",config.getSensorInstanceName());
                    resp_headers.put("X-As-Sensor-Hostname",config.getSensorHostname());
                    resp_headers.put("X-As-Plugin-Version",config.getPluginVersion());
                    resp_headers.put("X-As-Content-Type",contentType);
                    resp_headers.put("X-As-Content-Length",String.valueOf(content_length));
                    loggingResponse.setHeaders(resp_headers);
                    //update response in json
                    combinedJson.put("response",loggingResponse);
                    //update time
                    combinedJson.put("started_at",epochTime);
                    //Update request latency time
                    latency_map.put("request",request_latency_time);
                    combinedJson.put("latencies",latency_map);
                    //Update remote and server port
                    combinedJson.put("client_port",remote_port);
                    combinedJson.put("server_port",server_port);
                }
                try {
                    // Runs for every non-skipped request, bypassed or not. The replace removes
                    // each backslash-quote pair from the JSON text, so a header value a"b,
                    // serialized as a\"b, is sent as ab.
                    String combinedJsonStr = objectMapper.writeValueAsString(combinedJson).replace("\\\"", "");
                    logger.log(Level.FINEST, "Final Req + Response Json: " + combinedJsonStr);
                    // An empty map still serializes to "{}", which is non-empty. So a non-bypassed
                    // exchange whose content types both failed is still submitted.
                    if( !bypass && !skip_extension && ( combinedJsonStr != null && combinedJsonStr.length() > 0 )) {
                        // The POST runs on the worker pool so the client's response does not wait
                        // on the controller. A task rejected after destroy raises an exception
                        // that the catch below logs.
                        executorService.submit(() -> sendToRemoteEndpoint(combinedJsonStr));
                    }
                } catch (JsonProcessingException e) {
                    logger.log(Level.SEVERE, "Cannot serialize Response to JSON:" + e.getMessage());
                }
            }


        }
        catch (Exception ex){
            // Failures from the chain reach the container unchanged. Any other failure is only
            // logged, so the buffered response is still written.
            if (in_chain) {
                throw ex;
            }
            logger.log(Level.SEVERE, "Exception while processing:" + ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            // Writes the buffered body to the real response's stream rather than through the
            // wrapper.
            if (!in_chain) {
                // An empty capture is re-read from the wrapper. This covers a failure after the
                // chain returned but before the body was captured.
                if(response_body==null||response_body.length==0) {
                    response_body = updatedResponse.getBody();
                }
                ServletOutputStream out = response.getOutputStream();
                out.write(response_body);
                out.flush();
            }
        }

    }

    @Override
    public void destroy() {
        // init() may have failed before the pool was made
        if (executorService != null) {
            executorService.shutdown();
        }
    }
    //Check transfer encoding type is chunked
    public boolean IsTransferEncodingTypeIsChunked(Map<String,String> headers){
        String transferEncoding="";
        if (headers.containsKey("Transfer-Encoding")) {
            transferEncoding = headers.get("Transfer-Encoding");
            if(transferEncoding.contains("chunked")){
                return true;
            }
        }
        return false;
    }


    /**
     * Exact, case-sensitive match: with "OPTIONS,HEAD" configured, "HEAD" is bypassed but "head"
     * is not.
     */
    private boolean should_bypass_method(String method) {
        return config.getBypassMethods().contains(method);
    }

    private void sendToRemoteEndpoint(String message) {
        try {
            sendHttpPost(controllerUrl, message);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed in sendToRemoteEndpoint "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Each post gets 5-second connect and read timeouts and a UTF-8 JSON body. Any status other
     * than 200 is logged as a failure, and every exception is logged rather than thrown.
     */
    private void sendHttpPost(String controllerUrl, String jsonPayload) throws IOException {
        // Create RequestConfig with a 5-second timeout
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(5000)   // 5 seconds to establish connection
                .setSocketTimeout(5000)    // 5 seconds for waiting on data
                .build();

        try{
            HttpPost post = new HttpPost(controllerUrl);
            post.setHeader("Content-Type", "application/json");

            // Set the JSON payload
            StringEntity entity = new StringEntity(jsonPayload, "UTF-8");
            post.setEntity(entity);

            // Set the custom timeout configuration for the POST request
            post.setConfig(requestConfig);

            // Send the POST request and capture the response

            try (CloseableHttpResponse response = httpClient.execute(post)) {
                // Get the status code from the response
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200) {
                    logger.log(Level.SEVERE, "Failed to send logs with response code:" + statusCode);
                }
            } catch (Exception e) {
                // Handle the timeout exception
                logger.log(Level.SEVERE, "Connection timed out: " + e.getMessage());
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to send logs to remote endpoint: " + e.getMessage());
        }
    }

    /**
     * Returns true when the map has no content-type key. Otherwise it returns true only if some
     * configured entry occurs in the value, so "text/html; charset=UTF-8" passes with "text/html".
     * An empty supported list rejects every declared type.
     */
    private boolean ValidateContentTypeToLog(Map<String,String> headers){
        String contentType="";
        if (headers.containsKey("content-type")) {
            contentType = headers.get("content-type");
            logger.log(Level.FINEST, "Content Type:" + contentType);
            for (String supportedContentType : config.getSupportedContentTypes()) {
                if (contentType.contains(supportedContentType)) {
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    private String GetControllerUrl(String urlPath) {
        String scheme = config.getScheme();
        String host = config.getControllerHost();
        String port = config.getControllerPort();
        return String.format("%s://%s:%s/%s", scheme, host, port, urlPath);
    }

    /**
     * A null name throws in toUpperCase and fails init.
     */
    private void setLogLevelInit(String logLevel) {
        Level level;

        // Map the logLevel string to a Level
        switch (logLevel.toUpperCase()) {
            case "SEVERE":
                level = Level.SEVERE;
                break;
            case "WARNING":
                level = Level.WARNING;
                break;
            case "INFO":
                level = Level.INFO;
                break;
            case "FINE":
                level = Level.FINE;
                break;
            case "FINER":
                level = Level.FINER;
                break;
            case "FINEST":
                level = Level.FINEST;
                break;
            case "OFF":
                level = Level.OFF;
                break;
            default:
                level = Level.OFF;  // Default to OFF if unrecognized
        }

        // Set the log level for the logger
        logger.setLevel(level);

        // Apply log level to all handlers
        for (Handler handler : logger.getHandlers()) {
            handler.setLevel(level);
        }

        logger.log(level, "Log level set to: " + level);
    }

}
