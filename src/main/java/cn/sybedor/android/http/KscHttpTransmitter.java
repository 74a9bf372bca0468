package cn.sybedor.android.http;

import android.content.Context;

import cn.sybedor.android.exception.ErrorCode;
import cn.sybedor.android.exception.KscException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends single HTTP(S) requests for the kss layer. A 200 gives the body; any other status and
 * every transport failure become a KscException in the server or network range.
 */
public class KscHttpTransmitter {
	private static final int TIMEOUT = 30 * 1000;

	private final Map<Integer, String> mUserAgents = new HashMap<Integer, String>();
	/** Sent by requests of a kind that has no agent of its own: the app's package name. */
	private final String mDefaultUserAgent;

	public KscHttpTransmitter(Context context) {
		mDefaultUserAgent = context.getPackageName();
	}

	/**
	 * Every later request of this kind carries the agent.
	 */
	public synchronized void setUserAgent(int kind, String agent) {
		mUserAgents.put(kind, agent);
	}

	private synchronized String getUserAgent(int kind) {
		String agent = mUserAgents.get(kind);
		return agent == null ? mDefaultUserAgent : agent;
	}

	/**
	 * @param body sent as the request body when not null
	 * @return the response body of a 200
	 */
	public byte[] execute(int kind, String method, String url, byte[] body) throws KscException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			conn.setRequestProperty("User-Agent", getUserAgent(kind));
			if (body != null) {
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new KscException(ErrorCode.ERR_MIN_SERVER + status, method + " " + url + " answered " + status);
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1)
					result.write(buffer, 0, len);
				return result.toByteArray();
			} finally {
				in.close();
			}
		} catch (SocketTimeoutException e) {
			throw new KscException(ErrorCode.NET_SOCKET_TIMEOUT, e.toString());
		} catch (ConnectException e) {
			throw new KscException(ErrorCode.NET_ECONNREFUSED, e.toString());
		} catch (UnknownHostException e) {
			throw new KscException(ErrorCode.NET_ERROR_UNKNOW_HOST, e.toString());
		} catch (IOException e) {
			throw new KscException(ErrorCode.UNKNOW_ERR_NETWORK, e.toString());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
