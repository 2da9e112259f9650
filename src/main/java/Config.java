/*
 * Holds the filter's settings as a plain mutable bean with no validation or defaults. The filter's
 * init sets every field from servlet init parameters, and doFilter and its helpers then only read
 * them. Numbers and lists arrive already parsed. The port stays a string because it is only
 * spliced into the controller URL.
 */
import java.util.List;

class Config {
    private String controllerHost;
    private String controllerPort;
    private String scheme;
    /**
     * Byte limit applied separately to request and response bodies. A body larger than this is
     * left out of the log record and flagged as truncated. A body of exactly this size is still
     * logged.
     */
    private int maxSupportedPayload;
    /**
     * Substrings searched for inside a content-type header value, so "application/json;
     * charset=UTF-8" passes with the entry "application/json". Entries keep any spaces from the
     * comma-separated parameter.
     */
    private List<String> supportedContentTypes;
    /**
     * Compared exactly and case-sensitively with the request method. A match suppresses logging,
     * but the request still reaches the chain.
     */
    private List<String> bypassMethods;
    private String pluginVersion;
    private String sensorHostname;
    private String sensorInstanceName;
    private int threadPoolSize;
    private String logLevel;
    /**
     * When false, a request with chunked Transfer-Encoding goes through without its body being
     * read or logged.
     */
    private boolean chunkedModeSupport;
    public String getControllerHost() {
        return controllerHost;
    }

    public void setControllerHost(String controllerHost) {
        this.controllerHost = controllerHost;
    }

    public String getControllerPort() {
        return controllerPort;
    }

    public void setControllerPort(String controllerPort) {
        this.controllerPort = controllerPort;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public int getMaxSupportedPayload() {
        return maxSupportedPayload;
    }

    public void setMaxSupportedPayload(int maxSupportedPayload) {
        this.maxSupportedPayload = maxSupportedPayload;
    }

    public List<String> getSupportedContentTypes() {
        return supportedContentTypes;
    }

    public void setSupportedContentTypes(List<String> supportedContentTypes) {
        this.supportedContentTypes = supportedContentTypes;
    }

    public List<String> getBypassMethods() {
        return bypassMethods;
    }

    public void setBypassMethods(List<String> bypassMethods) {
        this.bypassMethods = bypassMethods;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public String getSensorHostname() {
        return sensorHostname;
    }

    public void setSensorHostname(String sensorHostname) {
        this.sensorHostname = sensorHostname;
    }

    public String getSensorInstanceName() {
        return sensorInstanceName;
    }

    public void setSensorInstanceName(String sensorInstanceName) {
        this.sensorInstanceName = sensorInstanceName;
    }

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }
    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }
    public boolean isChunkedModeSupport() {
        return chunkedModeSupport;
    }

    public void setChunkedModeSupport(boolean chunkedModeSupport) {
        this.chunkedModeSupport = chunkedModeSupport;
    }

    /**
     * logLevel and chunkedModeSupport are not part of this string.
     */
    @Override
    public String toString() {
        return "Config{" +
                ", controllerHost='" + controllerHost + '\'' +
                ", controllerPort='" + controllerPort + '\'' +
                ", scheme='" + scheme + '\'' +
                ", maxSupportedPayload=" + maxSupportedPayload +
                ", supportedContentTypes=" + supportedContentTypes +
                ", bypassMethods=" + bypassMethods +
                ", pluginVersion='" + pluginVersion + '\'' +
                ", sensorHostname='" + sensorHostname + '\'' +
                ", sensorInstanceName='" + sensorInstanceName + '\'' +
                ", threadPoolSize='" + threadPoolSize + '\'' +
                '}';
    }
}
