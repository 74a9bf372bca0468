/*
 * An instrumented HttpURLConnection: callers use it as a normal connection while every call is
 * forwarded to the wrapped conn. Methods that can throw IOException mostly catch it, report it
 * through recordError and rethrow it, so callers see unchanged behaviour. getInputStream and
 * getOutputStream return MIInputStream and MIOutputStream wrappers, which call back into finishIO
 * and recordError. The eventRecord flag, shared by recordEvent and recordError, makes whichever of
 * success or failure comes first the only HttpEvent that reaches HttpEventController.
 */
package com.xiaomi.mistatistic.sdk.network;

import com.xiaomi.mistatistic.sdk.controller.HttpEventController;
import com.xiaomi.mistatistic.sdk.data.HttpEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * The plain-HTTP twin of MIHttpsConnection. Wraps an HttpURLConnection and passes every call
 * through to it. It sends exactly one HttpEvent per instance: a timing event on disconnect or when
 * the input stream closes, or an error event on the first recorded failure, whichever comes first.
 */
public class MIHttpConnection extends HttpURLConnection {

	/**
	 * The wrapped connection holds all real state: headers, timeouts and streams.
	 * The superclass fields are not used.
	 */
	private HttpURLConnection conn;
	/**
	 * Wall-clock start in milliseconds; recordEvent subtracts it from the current time to get the
	 * request duration.
	 */
	private long startTs;
	/**
	 * Stays -1 until getResponseCode succeeds. recordEvent uses this to choose which HttpEvent
	 * form to send.
	 */
	private int responseCode = -1;
	/**
	 * Set by the first recordEvent or recordError call. After that, neither method sends anything.
	 */
	private boolean eventRecord = false;

	@Override
	public InputStream getErrorStream() {
		// Passes through without recording, so reading an error body does not by itself send an
		// event.
		return conn.getErrorStream();
	}

	@Override
	public Permission getPermission() throws IOException {
		try {
			return conn.getPermission();
		}
		catch(IOException e) {
			// Each catch records first and then rethrows the same exception object, so callers see
			// the original type and stack.
			recordError(e);
			throw e;
		}
	}

	@Override
	public String getRequestMethod() {		
		return conn.getRequestMethod();
	}

	@Override
	public int getResponseCode() throws IOException {		
		try {
			// Only this method updates responseCode. A response read only through getInputStream
			// or the header getters leaves it at -1.
			responseCode = conn.getResponseCode();
			return responseCode;
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public String getResponseMessage() throws IOException {
		try {		
			return conn.getResponseMessage();
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		try {		
			conn.setRequestMethod(method);
		}
		catch(ProtocolException e) {
			// ProtocolException is an IOException subtype, so a rejected method name is recorded
			// as this instance's single event even though no network I/O happened.
			recordError(e);
			throw e;
		}
	}

	@Override
	public String getContentEncoding() {
		return conn.getContentEncoding();
	}

	@Override
	public boolean getInstanceFollowRedirects() {
		return conn.getInstanceFollowRedirects();
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		conn.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public long getHeaderFieldDate(String field, long defaultValue) {
		return conn.getHeaderFieldDate(field, defaultValue);
	}

	@Override
	public void setFixedLengthStreamingMode(long contentLength) {
		try {
	        // Looked up by reflection on the wrapped object's runtime class. Any failure reaches
	        // the caller as UnsupportedOperationException instead of the original exception, and
	        // no error event is recorded. This includes a missing method or an exception thrown
	        // inside it.
	        Method method = conn.getClass().getMethod("setFixedLengthStreamingMode", long.class);
            method.invoke(conn, contentLength);
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		// Unlike the long overload above, this int overload is called directly on conn.
		conn.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setChunkedStreamingMode(int chunkLength) {
		conn.setChunkedStreamingMode(chunkLength);
	}

	@Override
    public boolean getAllowUserInteraction() {
		return conn.getAllowUserInteraction();
	}

	@Override
    public Object getContent() throws IOException {
		return conn.getContent();
	}

	@Override
    public Object getContent(Class[] types) throws IOException {
		try {
			return conn.getContent(types);
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
    public int getContentLength() {
		return conn.getContentLength();
	}

	@Override
    public String getContentType() {
		return conn.getContentType();
	}

	@Override
    public long getDate() {
		return conn.getDate();
	}

	@Override
    public boolean getDefaultUseCaches() {
		return conn.getDefaultUseCaches();
	}

	@Override
    public boolean getDoInput() {
		return conn.getDoInput();

	}

	@Override
    public boolean getDoOutput() {
		return conn.getDoOutput();
	}

	@Override
    public long getExpiration() {
		return conn.getExpiration();
	}

	@Override
    public String getHeaderField(int pos) {
		return conn.getHeaderField(pos);
	}

	@Override
    public Map<String, List<String>> getHeaderFields() {
		return conn.getHeaderFields();
	}

	@Override
    public Map<String, List<String>> getRequestProperties() {
		return conn.getRequestProperties();
	}

	@Override
    public void addRequestProperty(String field, String newValue) {
		conn.addRequestProperty(field, newValue);
	}

	@Override
    public String getHeaderField(String key) {
		return conn.getHeaderField(key);
	}

	@Override
    public int getHeaderFieldInt(String field, int defaultValue) {
		return conn.getHeaderFieldInt(field, defaultValue);
	}

	@Override
    public String getHeaderFieldKey(int posn) {
		return conn.getHeaderFieldKey(posn);
	}

	@Override
    public long getIfModifiedSince() {
		return conn.getIfModifiedSince();
	}

	@Override
    public InputStream getInputStream() throws IOException {
		try { 
		// The wrapper is given this object rather than conn, which is how its callbacks reach the
		// event flag kept here.
		return new MIInputStream(this, conn.getInputStream());
		} 
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
    public long getLastModified() {
		return conn.getLastModified();
	}

	@Override
    public OutputStream getOutputStream() throws IOException {
		try {
		// Failures on the returned stream go through recordError, but closing it sends no event.
		return new MIOutputStream(this, conn.getOutputStream());
		}
		catch(IOException e) {
			recordError(e);
			throw e;
		}
	}

	@Override
    public String getRequestProperty(String field) {
		return conn.getRequestProperty(field);
	}

	@Override
	public URL getURL() {
		return conn.getURL();
	}

	@Override
    public boolean getUseCaches() {
		return conn.getUseCaches();
	}

	@Override
	public void setAllowUserInteraction(boolean newValue) {
		conn.setAllowUserInteraction(newValue);
	}

	@Override
	public void setDefaultUseCaches(boolean newValue) {
		conn.setDefaultUseCaches(newValue);
	}

	@Override
	public void setDoInput(boolean newValue) {
		conn.setDoInput(newValue);
	}

	@Override
	public void setDoOutput(boolean newValue) {
		conn.setDoOutput(newValue);
	}

	@Override
	public void setIfModifiedSince(long newValue) {
		conn.setIfModifiedSince(newValue);
	}

	@Override
	public void setRequestProperty(String field, String newValue) {
		conn.setRequestProperty(field, newValue);
	}

	@Override
	public void setUseCaches(boolean newValue) {
		conn.setUseCaches(newValue);
	}

	@Override
	public void setConnectTimeout(int timeoutMillis) {
		conn.setConnectTimeout(timeoutMillis);
	}

	@Override
	public int getConnectTimeout() {
		return conn.getConnectTimeout();
	}

	@Override
	public void setReadTimeout(int timeoutMillis) {
		conn.setReadTimeout(timeoutMillis);
	}

	@Override
	public int getReadTimeout() {
		return conn.getReadTimeout();
	}

	public String toString() {
		// Delegates so that logs show the wrapped connection's description.
		return conn.toString();
	}	

	public MIHttpConnection(HttpURLConnection conn) {
		// The superclass gets the same URL, so conn must not be null.
		super(conn.getURL());
		// conn supplies both the forwarded state and the URL given to the superclass.
		this.conn = conn;
		// Timing starts at construction. setStart replaces this start point.
		this.startTs = System.currentTimeMillis();
	}

	public void setStart(long start) {
		// Takes effect only if called before the event is sent, since the duration is computed
		// once in recordEvent.
		this.startTs = start;
	}
	
	public void disconnect() {
		// The wrapped connection is closed before the event is sent, so the measured time includes
		// the disconnect.
		conn.disconnect();
		recordEvent();
	}

	public boolean usingProxy() {
		return conn.usingProxy();
	}

	public void connect() throws IOException {
		try {
			conn.connect();
		}
		catch(IOException e) {
			// A connect failure is usually the first one, so its exception class is what gets
			// recorded.
			recordError(e);
			throw e;
		}
	}

	/**
	 * Called by the wrapping input stream when it is closed.
	 */
	public void finishIO() {
		recordEvent();
	}
	
	/**
	 * Sends at most one event. Duration is wall-clock milliseconds since startTs: starting at 1000
	 * and ending at 1350 gives 350. If responseCode is still -1, the event carries no status code.
	 */
	public void recordEvent() {
		if (!this.eventRecord) {
			this.eventRecord = true;
			HttpEvent event;
			if (this.responseCode == -1) {
				// The duration-only form leaves flow at 0 and the status code out.
				event = new HttpEvent(getURL().toString(), System.currentTimeMillis() - startTs);
			} else {
				// flow is always 0 here, so transferred bytes are never counted.
				event = new HttpEvent(getURL().toString(), System.currentTimeMillis() - startTs, 0L, this.responseCode);
			}
			// The event is handed over on whichever thread called disconnect or closed the input
			// stream.
			HttpEventController.getHttpEventController().addHttpEvent(event);			
		}
	}
	
	/**
	 * Records only the exception's simple class name, such as "SocketTimeoutException". Does
	 * nothing once any event has been sent, so only the first failure is kept.
	 */
	void recordError(Exception e) {
		// Package-private so that the stream wrappers in this package can report their failures
		// through the same flag.
		if (!this.eventRecord) {
			this.eventRecord = true;
			// This form carries a cost time of -1, so error events are told apart from timed ones
			// by their exception field.
			HttpEventController.getHttpEventController().addHttpEvent(new HttpEvent(getURL().toString(), e.getClass().getSimpleName()));
		}		
	}
}
