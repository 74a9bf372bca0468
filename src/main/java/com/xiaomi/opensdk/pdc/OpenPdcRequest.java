/*
 * Sends one HTTPS request to a sync server and turns the reply into a SyncOperationResult. request
 * builds the URL once with appendUrl, gets a configured connection from makeConn (with a Cookie
 * header from makeCookie), adds headers, writes an optional UTF-8 body and reads the status.
 * Replies of 301, 302 or 307 send the loop round again with the Location URL, while 503 returns at
 * once with a retriable result. Any other reply is parsed as JSON and classified by
 * convertErrorCode. When env is given, it supplies the country and agent headers and receives the
 * host of each redirect.
 */
package com.xiaomi.opensdk.pdc;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PDC request over HTTPS
 */
public class OpenPdcRequest {
    private static final String TAG = "OpenPdcRequest";

    private static final String UTF8 = "UTF-8";

    /**
     * Used by makeConn for both the connect and the read timeout, so a stalled server is given up
     * on after 30 seconds in each phase.
     */
    private static final int TIMEOUT = 30 * 1000;
    /**
     * Ten seconds in milliseconds, used when the body sets retriable and on timeout or SSL
     * failures; a 503 has its own seconds-based default.
     */
    private static final int DEFAULT_RETRY_TIME = 10 * 1000;

    private static final String LOCATION = "Location";
    private static final String RETRY_AFTER = "Retry-After";

    private static final String SUPPORT_REDIRECT = "X-XIAOMI-SUPPORT-REDIRECT";
    /**
     * Sent on every pass; carries how many redirects request has already followed, starting at 0.
     */
    private static final String REDIRECT_COUNT = "X-XIAOMI-REDIRECT-COUNT";

    private static final String USER_COUNTRY = "X-XIAOMI-USER-COUNTRY";
    private static final String USER_AGENT = "User-Agent";

    private static final String CONTENT_TYPE = "Content-Type";

    private static final String ORIGIN = "Origin";

    /**
     * Holds the outcome. It is either built from a parsed body or filled in by request for a 503
     * or a network failure, in which case responseCode stays 0 and data stays null.
     */
    public static class SyncOperationResult {
        public int responseCode;
        public boolean isSuccess;

        public String result;
        public String description;
        public JSONObject data;

        public Constants.ErrorType errorType;

        /**
         * retry delay in milliseconds, used with RETRIABLE_ERROR
         */
        public long retryTime;

        public SyncOperationResult() {
        }

        /**
         * With a null jsonData only responseCode is set, so errorType stays null and isSuccess
         * false. Missing "result" or "description" keys read as empty strings.
         */
        public SyncOperationResult(int responseCode, JSONObject jsonData)
                throws JSONException {
            this.responseCode = responseCode;
            if (jsonData != null) {
                result = jsonData.optString("result");
                description = jsonData.optString("description");

                // 先根据HTTP返回码判断一次错误
                errorType = convertErrorCode(responseCode, jsonData.optInt("code", -1));

                // isSuccess is fixed before the retriable override, so a 200 body with retriable
                // true ends with isSuccess true but errorType RETRIABLE_ERROR.
                isSuccess = (errorType == Constants.ErrorType.OK);

                // 再根据retriable字段, 判断是否可以重试, 并更改errorcode
                boolean isRetriable = jsonData.optBoolean("retriable");
                if (isRetriable) {
                    errorType = Constants.ErrorType.RETRIABLE_ERROR;
                    retryTime = DEFAULT_RETRY_TIME;
                }
                data = jsonData.optJSONObject("data");
            }
        }
    }

    /**
     * @param responseCode http responseCode
     * @param errorCode    jsonResponse errorCode
     * @return ErrorType
     */
    private static Constants.ErrorType convertErrorCode(int responseCode, int errorCode) {
        // Only status 200 yields OK. For example, 400 with code 11003 gives NEED_RESYNC, 403 with
        // 96008 gives AUTH_FAILED, and 500 or 501 give RETRIABLE_ERROR whatever the code. A body
        // without a code arrives as -1, and any other status, such as 404 or 201, falls through to
        // UNRETRIABLE_ERROR.
        switch (responseCode) {
            case HttpsURLConnection.HTTP_OK:
                return Constants.ErrorType.OK;
            case HttpsURLConnection.HTTP_BAD_REQUEST:
                switch (errorCode) {
                    case 11000:
                    case 11001:
                    case 11002:
                    case 11004:
                    case 14001:
                    case 14002:
                    case 14003:
                    case 14004:
                    case 14005:
                        return Constants.ErrorType.UNRETRIABLE_ERROR;
                    case 11003:
                        return Constants.ErrorType.NEED_RESYNC;
                }
                // Listed and unlisted codes end the same way here, so within 400 only 11003
                // changes the result.
                return Constants.ErrorType.UNRETRIABLE_ERROR;
            case HttpsURLConnection.HTTP_INTERNAL_ERROR:
            case HttpsURLConnection.HTTP_NOT_IMPLEMENTED:
                return Constants.ErrorType.RETRIABLE_ERROR;
            case HttpsURLConnection.HTTP_UNAUTHORIZED:
            case HttpsURLConnection.HTTP_FORBIDDEN:
                switch (errorCode) {
                    case 96001:
                    case 96002:
                    case 96003:
                    case 96004:
                    case 96005:
                    case 96007:
                    case 96010:
                    case 96011:
                    case 96012:
                    case 96013:
                        return Constants.ErrorType.UNRETRIABLE_ERROR;
                    case 96008:
                        return Constants.ErrorType.AUTH_FAILED;
                }
                return Constants.ErrorType.UNRETRIABLE_ERROR;
        }
        return Constants.ErrorType.UNRETRIABLE_ERROR;
    }

    /**
     * urlParams must be non-null, because appendUrl calls isEmpty on it. A null cookieCrate sends
     * no Cookie header, and a null data sends no body. The method either returns a result or
     * throws SyncException.
     */
    public static SyncOperationResult request(OpenPdcSyncServerAdapter.Environment env,
                                                   String origin,
                                                   String method, Map<String, String> urlParams,
                                                   Map<String, String> cookieCrate,
                                                   String data) throws SyncException {
        Log.v(TAG, "request started at " + origin + " as " + method);

        // Built only once; a redirect replaces the whole URL with the Location target, so the
        // parameters are not appended again.
        String url = appendUrl(origin, urlParams);
        // A new connection is made on each pass, and the finally block disconnects it after every
        // pass, redirect passes included.
        HttpsURLConnection conn = null;
        int redirectCount = 0;
        while (true) {
            try {
                // 1. 创建连接
                conn = makeConn(url, cookieCrate);
                // 2. 设置请求的HTTP方法和以及各种参数
                conn.setRequestMethod(method);
                // Redirects are handled by hand so the count header can rise and env can learn the
                // new host.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty(SUPPORT_REDIRECT, "true");
                conn.setRequestProperty(ORIGIN, "Default");
                // Replaces the form-urlencoded Content-Type that makeConn set.
                conn.setRequestProperty(CONTENT_TYPE, "application/json");
                conn.setRequestProperty(REDIRECT_COUNT, String.valueOf(redirectCount));
                if (env != null) {
                    conn.setRequestProperty(USER_COUNTRY, env.getUserCountry());
                    if (env.getUserAgent() != null) {
                        conn.setRequestProperty(USER_AGENT, env.getUserAgent());
                    }
                }
                // A request body must be announced before connecting, or getOutputStream refuses.
                conn.setDoOutput(data != null);
                // 3. 连接该远程链接, 等同于connect()
                conn.connect();

                // 4. 如果有post请求的数据，写进流里去
                if (data != null) {
                    OutputStream outStream = conn.getOutputStream();
                    BufferedOutputStream out = new BufferedOutputStream(outStream);
                    try {
                        // The body is sent as UTF-8 bytes; closing the buffered stream also closes
                        // the connection's stream, and a failure while closing is ignored.
                        out.write(data.getBytes(UTF8));
                    } finally {
                        try {
                            out.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                // 5. 获取返回值
                int responseCode = conn.getResponseCode();
                switch (responseCode) {
                    case HttpsURLConnection.HTTP_MOVED_PERM:
                    case HttpsURLConnection.HTTP_MOVED_TEMP:
                    case 307:
                        // The Location value, resolved against the current URL, becomes the URL for
                        // the next loop pass. Its host, with its port if it has one, is stored in env;
                        // an unparsable URI leaves the env host unchanged.
                        url = new URL(new URL(url), conn.getHeaderField(LOCATION)).toString();
                        Log.w(TAG, "Got " + responseCode + " redirection to " + url);
                        if (env != null) {
                            try {
                                URI uri = new URI(url);
                                String host = uri.getHost();
                                // getPort returns -1 when the URL names no port; otherwise host
                                // "h" with port 8443 is stored as "h:8443".
                                if (uri.getPort() != -1) {
                                    host += ":" + uri.getPort();
                                }
                                env.setHost(host);
                            } catch (URISyntaxException ignore) {
                            }
                        }
                        // Leaves the switch only, reaching the redirectCount increment and the
                        // next loop pass.
                        break;
                    case HttpsURLConnection.HTTP_UNAVAILABLE:
                        // Counted in seconds. A header of "120" gives a retryTime of 120000 ms,
                        // while a missing or non-numeric header keeps 10, giving 10000 ms.
                        int retryAfter = 10;
                        String retryAfterSeconds = conn.getHeaderField(RETRY_AFTER);
                        if (!TextUtils.isEmpty(retryAfterSeconds)) {
                            try {
                                retryAfter = Integer.valueOf(retryAfterSeconds);
                            } catch (NumberFormatException ignore) {
                            }
                        }
                        Log.w(TAG, "Got retry after " + retryAfter + " seconds");
                        SyncOperationResult result = new SyncOperationResult();
                        result.errorType = Constants.ErrorType.RETRIABLE_ERROR;
                        result.retryTime = retryAfter * 1000;
                        return result;
                    default:
                        InputStream inStream;
                        // Non-200 bodies come from the error stream, which is null when there is no
                        // body; that reads as empty. Every body must parse as a JSON object,
                        // otherwise a JSONException becomes a SyncException.
                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            inStream = conn.getInputStream();
                        } else {
                            inStream = conn.getErrorStream();
                        }

                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        byte[] buff = new byte[1024];
                        int len = 0;
                        // Copies the body in chunks of up to 1024 bytes until read reports end of
                        // stream.
                        while (inStream != null && (len = inStream.read(buff)) != -1) {
                            outStream.write(buff, 0, len);
                        }
                        byte[] contentByte = outStream.toByteArray();
                        String content = new String(contentByte, UTF8);
                        JSONObject jsonResponse = new JSONObject(content);
                        SyncOperationResult returnValue = new SyncOperationResult(responseCode, jsonResponse);

                        if (!returnValue.isSuccess) {
                            // The new Throwable makes the log carry a stack trace of this call.
                            Log.w(TAG, "Got error: status " + responseCode + " with body " + content, new Throwable());
                        }

                        return returnValue;
                }
                // Reached only from the redirect cases, since every other case returns.
                redirectCount++;
            } catch (ProtocolException e) {
                Log.e(TAG, "request error", e);
                throw new SyncException(e);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "request error", e);
                throw new SyncException(e);
            } catch (IOException e) {
                Log.e(TAG, "request error", e);
                // Only a socket timeout or an SSL protocol or handshake failure becomes a
                // retriable result, with result "error" and a 10000 ms delay. Other I/O failures,
                // such as a refused connection, throw.
                if (e instanceof SocketTimeoutException
                        || (e instanceof SSLProtocolException)
                        || (e instanceof SSLHandshakeException)) {
                    SyncOperationResult result = new SyncOperationResult();
                    result.isSuccess = false;
                    result.errorType = Constants.ErrorType.RETRIABLE_ERROR;
                    result.result = "error";
                    result.retryTime = DEFAULT_RETRY_TIME;
                    return result;
                } else {
                    throw new SyncException(e);
                }
            } catch (JSONException e) {
                Log.e(TAG, "request error", e);
                throw new SyncException(e);
            } finally {
                // Runs on returns and throws as well, so the connection is released on every exit
                // from a pass.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * origin must be an https URL, because the opened connection is cast to HttpsURLConnection.
     */
    protected static HttpsURLConnection makeConn(String origin,
                                                 Map<String, String> cookieCrate)
            throws IOException {
        URL url = null;
        try {
            url = new URL(origin);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // A malformed origin is rethrown as MalformedURLException, which request catches as an
        // IOException and wraps in a SyncException.
        if (url == null) {
            Log.e(TAG, "failed to init url");
            throw new MalformedURLException("failed to init url " + origin);
        }

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        if (cookieCrate != null) {
            conn.setRequestProperty("Cookie", makeCookie(cookieCrate));
        }

        return conn;
    }

    /**
     * Appends key=value pairs in the map's iteration order, with sp before every pair except the
     * first. i counts only the pairs actually written, and an entry that fails to encode is
     * skipped. With "&" and encoding, {a:"x y", b:"1"} gives "a=x+y&b=1"; with "; " and no
     * encoding it gives "a=x y; b=1".
     */
    private static void joinMap(Map<String, String> datas, String sp,
                                boolean shouldEncode, StringBuilder result) {
        if (datas == null)
            return;

        Set<Map.Entry<String, String>> items = datas.entrySet();

        int i = 0;
        for (Map.Entry<String, String> item : items) {
            if (i > 0) result.append(sp);
            try {
                String key = shouldEncode ? URLEncoder.encode(item.getKey(), UTF8) : item.getKey();
                String value = shouldEncode ? URLEncoder.encode(item.getValue(), UTF8) : item.getValue();

                result.append(key);
                result.append("=");
                result.append(value);
                i++;
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Cannot encode map values!");
            }
        }
    }

    private static String appendUrl(String origin, Map<String, String> data) {
        if (origin == null) {
            throw new NullPointerException("origin is not allowed null");
        }

        // An empty map returns origin untouched, with no "?" added.
        if (data.isEmpty()) {
            return origin;
        }

        StringBuilder url = new StringBuilder(origin);
        // Picks the joiner from what origin already holds: "p" becomes "p?k=v", while "p?x=1"
        // becomes "p?x=1&k=v".
        if (!origin.contains("?")) {
            url.append("?");
        } else {
            url.append("&");
        }
        joinMap(data, "&", true, url);

        return url.toString();
    }

    private static String makeCookie(Map<String, String> cookieCrate) {
        StringBuilder sb = new StringBuilder();
        // Cookie values are joined unencoded, with "; " between the pairs as a Cookie header lists
        // them.
        joinMap(cookieCrate, "; ", false, sb);
        return sb.toString();
    }

}
