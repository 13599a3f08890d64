/*
 * Fetches one URL over HTTP for the stream loader. run resets redirect tracking and calls execute,
 * which opens a connection, sets headers, sends an optional POST body, follows redirects and hands
 * the response stream to setStream. execute reports failures through the inherited statusCode and
 * message fields and a false result, and throws nothing. The inherited finished flag is checked
 * between steps so a cancel stops the request early; once finished, run closes the stream and the
 * connection.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpFetcher extends StreamLoader
{
    /**
     * Open connection for the current request, kept so onFinished can close it and isReadable can
     * report it.
     */
    public HttpConnection connection;
    /**
     * Extra request headers from the caller; may be null.
     */
    private Hashtable headers;
    /**
     * URLs already requested during this run, used to stop redirect loops; cleared at the start of
     * each run.
     */
    private Hashtable visited;
    /**
     * POST body; null means the request is sent without a body.
     */
    public byte[] body;
    
    public HttpFetcher(final String name, final String postData, final Hashtable headers, final boolean flag) {
        super(name, flag);
        this.body = null;
        this.headers = headers;
        if (postData == null) {
            return;
        }
        // Characters are encoded as ISO8859_1; if encoding fails the error is logged and the body
        // stays null, so no body is sent.
        try {
            this.body = postData.getBytes("ISO8859_1");
        }
        catch (Exception ex) {
            AppBase.logError(505, ex);
        }
    }
    
    public final int getPendingStatus() {
        return 200;
    }
    
    /**
     * Closes and drops the connection; if close throws, the error is swallowed and the field keeps
     * its value.
     */
    public final void onFinished() {
        if (this.connection != null) {
            try {
                this.connection.close();
                this.connection = null;
            }
            catch (Throwable t) {}
        }
    }
    
    public final void run() {
        this.visited = null;
        this.execute();
        // Only a finished loader releases its stream and connection here; otherwise both stay with
        // the reader.
        if (super.finished) {
            closeQuietly(super.stream);
            this.onFinished();
        }
    }
    
    private Connection openConnection() throws Exception {
        // Mode 3 is Connector.READ_WRITE, needed to write a POST body; 1 is READ.
        final int mode = (this.body != null) ? 3 : 1;
        Connection connection;
        // Platform flags pick the transport: a socket-based connection for isNokia, the configured
        // access point appended to the URL for isRim, plain Connector.open otherwise; the final
        // true asks for timeout exceptions.
        if (PlatformFlags.isNokia) {
            connection = new HttpSocketConnection(super.name);
        }
        else if (PlatformFlags.isRim) {
            final String option = Navigator.getInstance().getOption("rim.accesspoint");
            String url = super.name;
            if (option != null) {
                url = String.valueOf(url) + option;
            }
            connection = Connector.open(url, mode, true);
        }
        else {
            connection = Connector.open(super.name, mode, true);
        }
        return connection;
    }
    
    /**
     * Registration headers are wanted when the config marks the URL as registered, when it is the
     * base path, or when it carries registrationNeeded=1.
     */
    private boolean needsRegistration() {
        return ConfigSection.isRegistered(super.name) || (StreamLoader.basePath != null && super.name.equals(StreamLoader.basePath)) || super.name.indexOf("registrationNeeded=1") != -1;
    }
    
    private void setPostHeaders(final HttpConnection httpConnection) throws Exception {
        if (this.body == null) {
            return;
        }
        httpConnection.setRequestMethod("POST");
        // Both length headers carry the byte count, e.g. a 12-byte body sends "12" in each.
        httpConnection.setRequestProperty("Content-Length", new StringBuffer().append(this.body.length).toString());
        httpConnection.setRequestProperty("X-Content-Length", new StringBuffer().append(this.body.length).toString());
    }
    
    private void writeBody(final HttpConnection httpConnection) throws Exception {
        if (this.body == null) {
            return;
        }
        // The stream is closed in finally so a failed write does not leave it open.
        final OutputStream openOutputStream = ((OutputConnection)httpConnection).openOutputStream();
        try {
            openOutputStream.write(this.body, 0, this.body.length);
            openOutputStream.flush();
        }
        finally {
            openOutputStream.close();
        }
    }
    
    private boolean execute() {
        if (super.finished) {
            return false;
        }
        try {
            // Stays -1 unless a suffix range is requested; it then holds the byte count expected
            // back.
            int requestedBytes = -1;
            final boolean needsRegistration = this.needsRegistration();
            final Connection connection = this.openConnection();
            if (connection == null) {
                // The " a" and " b" suffixes tell a null connection apart from one that is not
                // HTTP.
                throw new IOException(String.valueOf(AppBase.getString("con.err.couldNotCon")) + " a");
            }
            if (!(connection instanceof HttpConnection)) {
                throw new IOException(String.valueOf(AppBase.getString("con.err.couldNotCon")) + " b");
            }
            this.connection = (HttpConnection)connection;
            // finished is rechecked between steps so a cancel set while the request runs stops it
            // at the next step.
            if (super.finished) {
                return false;
            }
            if (super.ready) {
                final LicenseClock current = LicenseClock.getInstance();
                // Device identity headers go out only for registration URLs while the license
                // clock is not enabled.
                if (needsRegistration && !current.isEnabled()) {
                    this.setHeader("X-PUBLIC-KEY", current.getPublicKey());
                    this.setHeader("X-IMEI", current.getDeviceId());
                    this.setHeader("X-deviceType", StreamLoader.defaultLocale);
                }
                if (needsRegistration && AppBase.getInstance().config.getBoolean("subscription", false)) {
                    this.setHeader("X-DATETIME", new StringBuffer().append(System.currentTimeMillis()).toString());
                    this.setHeader("X-SUBSCRSTATUS", new StringBuffer().append(LicenseClock.getLastStatus()).toString());
                    if (super.detail != null) {
                        this.setHeader("X-SUBSCRINFO", super.detail);
                    }
                }
                this.setHeader("X-DMP-MD5", current.getDmpMd5());
                final String userAgent = userAgent();
                this.setHeader("User-Agent", userAgent);
                this.setHeader("X-SDC-User-Agent", "Java-Browser/" + userAgent);
                this.setHeader("X-ACCEPT-CONTENT", CodecRegistry.getInstance().getDefault());
                this.setHeader("X-LANG", AppBase.getInstance().getLanguage());
                // A non -1 errorCode is used as a byte count here: 500 sends "Range: bytes=-500",
                // asking for the last 500 bytes, and is reset to -1 so only this request uses it.
                if (super.errorCode != -1) {
                    requestedBytes = super.errorCode;
                    this.setHeader("Range", "bytes=-" + super.errorCode);
                    super.errorCode = -1;
                }
                // Caller headers are set after the standard ones.
                if (this.headers != null) {
                    final Enumeration<String> keys = this.headers.keys();
                    while (keys.hasMoreElements()) {
                        final String nextElement = keys.nextElement();
                        this.setHeader(nextElement, (String)this.headers.get(nextElement));
                    }
                }
                this.setPostHeaders(this.connection);
            }
            if (super.finished) {
                return false;
            }
            // Cache-suppressing headers are sent unless the closed flag is set, even when ready is
            // false.
            if (!super.closed) {
                this.setHeader("Pragma", "no-cache");
                this.setHeader("Cache-Control", "no-cache");
            }
            if (super.finished) {
                return false;
            }
            this.writeBody(this.connection);
            if (super.finished) {
                return false;
            }
            int responseCode = this.connection.getResponseCode();
            // For a redirect, the current URL is recorded as visited. A Location that is present,
            // differs from the current URL and has not been visited is followed by recursing with
            // it as the new name, and the base path moves along if it pointed at the old URL.
            if (responseCode == 301 || responseCode == 302) {
                final String headerField = this.connection.getHeaderField("Location");
                if (this.visited == null) {
                    this.visited = new Hashtable();
                }
                this.visited.put(super.name, super.name);
                if (headerField != null && !headerField.equals(super.name) && !this.visited.containsKey(headerField)) {
                    this.connection.close();
                    if (StreamLoader.basePath != null && super.name.equals(StreamLoader.basePath)) {
                        StreamLoader.basePath = headerField;
                    }
                    super.name = headerField;
                    return this.execute();
                }
                // A redirect that cannot be followed is treated as success, and the redirect
                // response's own body is read.
                responseCode = 200;
            }
            if (responseCode != 200 && responseCode != 206) {
                AppBase.logError(500, new StringBuffer().append(this.connection.getResponseMessage()).append(" ").append(responseCode).toString());
                super.statusCode = responseCode;
                super.message = this.connection.getResponseMessage();
                return false;
            }
            if (super.finished) {
                return false;
            }
            super.contentLength = ((ContentConnection)this.connection).getLength();
            // With a range request the reported length must equal the requested count; e.g. asking
            // for 500 and getting 800 fails with status 416, and both numbers go into the message.
            if (requestedBytes != -1 && requestedBytes != super.contentLength) {
                super.statusCode = 416;
                super.message = new StringBuffer().append("Content range error:\nexpected: ").append(requestedBytes).append('\n').append("received: ").append(super.contentLength).toString();
                AppBase.logError(503, super.message);
                return false;
            }
            // Content-Encoding takes precedence; without it the charset comes from Content-Type,
            // read up to the next space or the end, so "text/html; charset=utf-8" gives "utf-8".
            super.source = this.connection.getHeaderField("Content-Encoding");
            if (super.source == null) {
                final String contentType = this.connection.getHeaderField("Content-Type");
                if (contentType != null) {
                    final int index = contentType.indexOf("charset=");
                    if (index != -1) {
                        int endIndex = index + "charset=".length();
                        final int length = contentType.length();
                        int i = endIndex;
                        while (i < length && contentType.charAt(i) != ' ') {
                            ++i;
                        }
                        if (i > endIndex) {
                            super.source = contentType.substring(endIndex, i);
                        }
                    }
                }
            }
            if (super.finished) {
                return false;
            }
            final InputStream openInputStream = ((InputConnection)this.connection).openInputStream();
            if (openInputStream != null) {
                this.setStream(openInputStream);
                return true;
            }
            super.message = AppBase.getString("con.err.noIO");
            super.statusCode = -3;
            return false;
        }
        catch (DrmException ex) {
            if (ex.detail != null) {
                super.message = ex.detail;
            }
            else {
                super.message = AppBase.getString("con.err.noOpen");
            }
            super.statusCode = ex.errorCode;
            return false;
        }
        catch (IOException ioException) {
            AppBase.logError(501, ioException, new StringBuffer().append("").append(super.name).toString());
            super.message = StreamUtil.describeError((Exception)ioException, 501);
            super.statusCode = -3;
            return false;
        }
        catch (Exception exception) {
            AppBase.logError(502, exception, new StringBuffer().append("").append(super.name).toString());
            super.message = AppBase.getString("con.err.unknown");
            if (exception.getMessage() != null && exception.getMessage().length() > 0) {
                super.message = String.valueOf(super.message) + "# #" + exception.getMessage();
            }
            else {
                super.message = String.valueOf(super.message) + "# #" + exception.getClass().getName();
            }
            super.statusCode = -2;
            return false;
        }
    }
    
    /**
     * The platform property is used when micro.platform.as.useragent is true, then the
     * con.user.agent setting, then a runtime-version string under isIntentJte; otherwise null, so
     * setHeader leaves out User-Agent.
     */
    private static String userAgent() {
        final AppConfig config;
        if ((config = AppBase.getInstance().config).getBoolean("micro.platform.as.useragent", false)) {
            return System.getProperty("microedition.platform");
        }
        final String configured;
        if ((configured = config.getString("con.user.agent")) != null) {
            return configured;
        }
        if (PlatformFlags.isIntentJte) {
            return "TAO_intent_JTE_" + System.getProperty("intent.runtime.version");
        }
        return null;
    }
    
    /**
     * Also counts as readable while a connection is still held.
     */
    public final boolean isReadable() {
        return super.isReadable() || this.connection != null;
    }
    
    /**
     * Null values are skipped, so optional headers can be passed without checks.
     */
    private void setHeader(final String key, final String value) throws IOException {
        if (value != null) {
            this.connection.setRequestProperty(key, value);
        }
    }
}
