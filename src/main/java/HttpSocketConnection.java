import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import net.rim.device.api.system.CoverageInfo;

/** plain-socket http connection. */
public final class HttpSocketConnection
implements HttpConnection
{
	/** connection states. */
	static final int STATE_INITIALIZED = 0, STATE_OPEN = 1, STATE_CLOSED = 2;

	/** current connection state. */
	private int state = -1;

	/** status-code of the response. */
	private int responseCode;

	/** status-message of the response. */
	private String responseMessage;

	/** request method (defaults to GET). */
	private String requestMethod;

	/** outgoing request headers. */
	private Hashtable requestHeaders;

	/** incoming headers. */
	private Hashtable responseHeaders;

	/** flag that is set after issuing request. */
	private boolean requestSent;

	/** chunked-encoding. */
	private boolean chunked;

	/** parsed url. */
	private String url;

	/** host from parsed url. */
	private String host;

	/** path from parsed url. */
	private String path;

	/** port from parsed url (defaults to 80). */
	private int port;

	/** incoming stream. */
	private InputStream inputStream;

	/** outgoing stream for posting. */
	private OutputStream outputStream;

	/** socket-handle. */
	private SocketConnection socket;

	/** ctor. */
	public HttpSocketConnection(String url)
	throws IOException
	{
		requestMethod = GET;
		port = 80;
		this.url = url;
		state = STATE_INITIALIZED;
		requestHeaders = new Hashtable();
		responseHeaders = new Hashtable();
		parseUrl(url);
	}

	// @ helper
	/** parse the url for protocol, host and path. */
	private void parseUrl(String url)
	throws IOException
	{
		if (url == null || !url.startsWith("http://"))
			throw new IOException("invalid URL "+url);

		url = url.substring(7);
		int pos = url.indexOf("/");
		if (pos == -1)
		{
			host = url;
			path = "/";
		}
		else
		{
			host = url.substring(0, pos);
			if (pos >= url.length()) 
				path = "/";
			else
				path = url.substring(pos);
		}
		parsePort();
	}

	// @ helper
	/** parse the url-host for port # and truncate it. */
	private void parsePort()
	{
		if (host == null) 
			return;

		int portPos = host.indexOf(':');
		if (portPos == -1) 
			return;

		String portStr = host.substring(portPos+1);
		host = host.substring(0, portPos);
		try
		{
			port = Integer.parseInt(portStr);
		}
		catch (Exception ex)
		{
			// ignore
		}
	}

	// @ HttpConnection
	/** set a request-property. */
	public final void setRequestProperty(String name, String value)
	throws IOException
	{
		if (state != STATE_INITIALIZED || requestSent)
			throw new IOException("21112");

		requestHeaders.put(name, value);
	}

	// @ HttpConnection
	/** return response-code. */
	public final int getResponseCode()
	throws IOException
	{
		ensureRequestSent(true);
		return responseCode;
	}

	// @ HttpConnection
	/** return response-message. */
	public final String getResponseMessage()
	throws IOException
	{
		ensureRequestSent(true);
		return responseMessage;
	}

	// @ HttpConnection
	/** return encoding header. */
	public final String getEncoding()
	{
		// Interpret the content encoding of the request, or return null if that 
		// field is missing or if no encoding was used. 

		try
		{
			ensureRequestSent(true);
		}
		catch (Exception ex)
		{
			AppBase.logError(24930, ex);
			return null;
		}
		return (String) responseHeaders.get("content-encoding");
	}

	// @ HttpConnection
	/** return length of response. */
	public final long getLength()
	{
		// Return the length (in bytes) of the content being passed in the 
		// connection, or -1 if the length is not known. 

		try
		{
			ensureRequestSent(true);
		}
		catch (Exception ex)
		{
			AppBase.logError(24931, ex);
			return -1L;
		}
		String value = (String) responseHeaders.get("content-length");
		return value != null ? Integer.parseInt(value) : -1L;
	}

	// **************************
	// * streams
	// **************************

	// @ HttpConnection
	/** openInputStream. */
	public final InputStream openInputStream()
	throws IOException
	{
		ensureRequestSent(true);
		return chunked ? new ChunkedInputStream(this, inputStream) : inputStream;
	}

	// @ HttpConnection
	/** openDataInputStream. */
	public final DataInputStream openDataInputStream()
	throws IOException
	{
		return new DataInputStream(openInputStream());
	}

	// @ HttpConnection
	/** openOutputStream. */
	public final OutputStream openOutputStream()
	throws IOException
	{
		// Ensure that openOutputStream can only be called once.
		if (state != STATE_INITIALIZED)
			throw new IOException("already connected");

		ensureRequestSent(false);
		return outputStream != null ? new ConnectionOutputStream(this, outputStream) : null;
	}

	// @ HttpConnection
	/** openDataOutputStream. */
	public final DataOutputStream openDataOutputStream()
	throws IOException
	{
		return new DataOutputStream(openOutputStream());
	}

	// **************************
	// * i/o housekeeping
	// **************************

	// @ Connection
	/** close all (i/o) streams and socket. */
	public final void close()
	throws IOException
	{
		IOException throwable = null;
		try
		{
			if (outputStream != null) 
				outputStream.close();
		}
		catch (IOException ex)
		{
			throwable = ex;
		}
		try
		{
			if (inputStream != null) 
				inputStream.close();
		}
		catch (IOException ex)
		{
			if (throwable == null)
				throwable = ex;
		}
		try
		{
			if (socket != null) 
				socket.close();
		}
		catch (IOException ex)
		{
			if (throwable == null)
				throwable = ex;
		}

		state = STATE_CLOSED;
		if (throwable != null) 
			throw throwable;
	}

	// **************************
	// * i/o implementation
	// **************************

	/** send the request, if not yet done.
	 * @param readResponse true=also read the response-headers.
	 *                     false=only send the request-headers.
	 */
	private void ensureRequestSent(boolean readResponse)
	throws IOException
	{
		if (state != STATE_INITIALIZED)
			return;
		if (requestSent)
		{
			if (readResponse)
				readResponseHeaders();
			return;
		}

		// build outgoing stream by iterating the request-headers
		Object socketUrl = null;
		StringBuffer buffer = new StringBuffer();
		buffer.append(requestMethod+" "+path+" HTTP/1.1\r\n");
		buffer.append("Host: "+host+"\r\n");

		// default Content-Length to 0
		if (requestHeaders.get("Content-Length") == null)
			requestHeaders.put("Content-Length", "0");

		// iterate & finish
		for (Enumeration e = requestHeaders.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			String value = (String) requestHeaders.get(key);
			buffer.append(key+": "+value+"\r\n");
		}
		buffer.append("\r\n");

		try
		{
			socketUrl = "socket://"+host+":"+port;
			if (PlatformFlags.isRim)
			{
				if (!CoverageInfo.isCoverageSufficient(4))
					throw new IOException("BIS-B is not available!");
				
				// connect via BIS-B
				socketUrl = socketUrl+";deviceside=false;ConnectionType=mds-public";
			}

			// open 
			Connection c = Connector.open((String) socketUrl);
			if (c != null)
			{
				// connect
				socket = (SocketConnection) c;
				socket.setSocketOption((byte) 1, 5);
				inputStream = ((InputConnection) socket).openInputStream();
				outputStream = ((OutputConnection) socket).openOutputStream();

				// send request
				outputStream.write(buffer.toString().getBytes());

				// ok
				requestSent = true;
				if (readResponse)
					readResponseHeaders();
			}
			else
				throw new IOException("no connection");
		}
		catch (IOException ex)
		{
			AppBase.logError(21116, "IOException in HttpSocketConnection");
			try
			{
				close();
			}
			catch (Exception x)
			{
				// ignored
			}
			throw ex;
		}
	}

	/** read and parse the response status-line and headers. */
	private void readResponseHeaders()
	throws IOException
	{
		if (state == STATE_OPEN)
			return;

		char CR = '\r';
		char LF = '\n';
		StringBuffer buffer = new StringBuffer();

		// read headers
		int content = 0, i = 0;
		while (true)
		{
			if ((i = inputStream.read()) == -1) 
				throw new IOException("no response header");
			char c = (char) i;

			// The end of headers marked by the sequence bytes 13 10 13 10.
			if (content == 0 && c == CR)
				content = 1;
			else if (content == 1 && c == LF)
				content = 2;
			else if (content == 2 && c == CR)
				content = 3;
			else if (content == 3 && c == LF)
			{
				buffer.append(c);
				break;
			}
			else
				content = 0;
			buffer.append(c);
		} 

		// parse status-line
		String data = buffer.toString();
		int start = data.indexOf(" ");
		if (start == -1 || start + 4 > data.length()) 
			throw new IOException("response code missing");

		// get status-code
		String valueString = data.substring(start + 1, start + 4);
		responseCode = Integer.parseInt(valueString);

		// get status-line
		int end = data.indexOf(CR+"" + LF+"");
		if (end == -1) 
			throw new IOException("response message missing");
		responseMessage = data.substring(Math.min(start + 5, end), end);

		// get rest of headers
		data = data.substring(data.indexOf(CR+"" + LF+"") + 2);

		while (data.indexOf(":") != -1)
		{
			String key = data.substring(0, data.indexOf(":"));
			String value = data.substring(data.indexOf(":") + 1, data.indexOf(CR+"" + LF+"")).trim();
			responseHeaders.put(key.toLowerCase(), value);
			data = data.substring(data.indexOf(CR+"" + LF+"") + 2);
		}

		// check for chunked-encoding
		String encoding = (String) responseHeaders.get("transfer-encoding");
		if (encoding != null && encoding.equals("chunked")) 
			this.chunked = true;

		// return
		state = STATE_OPEN;
	}

	// @ HttpConnection
	/** return a response header. */
	public final String getHeaderField(String name)
	throws IOException
	{
		ensureRequestSent(true);
		return (String) responseHeaders.get(name.toLowerCase());
	}

	private static void unsupported()
	{
		throw new IllegalArgumentException("21111");
	}

	// **************************
	// * response headers and url parts
	// **************************

	// @ HttpConnection
	/** return a response header. */
	public final long getExpiration()
	throws IOException
	{
		return getHeaderFieldDate("Expires", 0L);
	}

	// @ HttpConnection
	/** return a response header. */
	public final long getDate()
	throws IOException
	{
		return getHeaderFieldDate("Date", 0L);
	}

	// @ HttpConnection
	/** return a response header. */
	public final long getLastModified()
	throws IOException
	{
		return getHeaderFieldDate("Last-Modified", 0L);
	}

	// @ HttpConnection
	/** return a response header. */
	public final int getHeaderFieldInt(String name, int defaultValue)
	throws IOException
	{
		// For the field name String, return the value of the field as an integer. 
		String value = getHeaderField(name);
		if (value == null) 
			return defaultValue;
		try
		{
			return Integer.parseInt(value);
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}

	// @ HttpConnection
	/** return a response header. */
	public final long getHeaderFieldDate(String name, long defaultValue)
	throws IOException
	{
		// For the field name String, return the value of the field as a date.
		String value = getHeaderField(name);
		if (value == null) 
			return defaultValue;
		long date = DateParser.parseDate(value);
		return date > 0 ? date : defaultValue;
	}

	// @ HttpConnection
	/** unsupported. */
	public final String getHeaderField(int n)
	throws IOException
	{
		unsupported();
		return null;
	}

	// @ HttpConnection
	/** unsupported. */
	public final String getHeaderFieldKey(int n)
	throws IOException
	{
		unsupported();
		return null;
	}

	// @ HttpConnection
	/** content-type. */
	public final String getType()
	{
		try
		{
			return getHeaderField("Content-Type");
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	// @ HttpConnection
	/** return url. */
	public final String getURL()
	{
		return url;
	}

	// @ HttpConnection
	/** return protocol. */
	public final String getProtocol()
	{
		return "http";
	}

	// @ HttpConnection
	/** return host. */
	public final String getHost()
	{
		return host;
	}

	// @ HttpConnection
	/** unsupported. */
	public final String getFile()
	{
		unsupported();
		return null;
	}

	// @ HttpConnection
	/** unsupported. */
	public final String getRef()
	{
		unsupported();
		return null;
	}

	// @ HttpConnection
	/** unsupported. */
	public final String getQuery()
	{
		unsupported();
		return null;
	}

	// @ HttpConnection
	/** return port-number of connection. */
	public final int getPort()
	{
		return port;
	}

	// @ HttpConnection
	/** return request-method. */
	public final String getRequestMethod()
	{
		return requestMethod;
	}

	// @ HttpConnection
	/** set request-method. */
	public final void setRequestMethod(String s)
	throws IOException
	{
		if (state != STATE_INITIALIZED || requestSent)
			throw new IOException("6365");
		this.requestMethod = s;
	}

	// @ HttpConnection
	/** get a request-property. */
	public final String getRequestProperty(String name)
	{
		return (String) requestHeaders.get(name);
	}

	/** stream helper. */
	public static int getState(HttpSocketConnection c)
	{
		return c.state;
	}

	/** stream helper. */
	public static void fetchResponseHeaders(HttpSocketConnection c)
	throws IOException
	{
		c.readResponseHeaders();
	}
}
