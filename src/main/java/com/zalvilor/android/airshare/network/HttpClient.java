/*
 * Sends a GET or POST to a backend URL and returns the whole response body as UTF-8 text. request
 * appends the encoded parameters to the URL and post sends them as the body. Both end in execute,
 * which opens the connection, writes any body, checks the status and reads the stream to the end.
 * Each call opens and closes its own connection.
 */
package com.zalvilor.android.airshare.network;

import android.content.Context;

import com.zalvilor.android.airshare.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Requests to the app's backend. The parameters travel form-encoded (QueryCodec); the response
 * body comes back as a string. Any failure, an HTTP error status included, is an IOException.
 */
public class HttpClient {

    private static final String CHARSET = "UTF-8";
    /**
     * Applies separately to connecting and to each read wait, so a slow transfer can take longer
     * than 15 seconds in total.
     */
    private static final int TIMEOUT_MS = 15 * 1000;

    /**
     * GET with the parameters in the query string.
     */
    public static String request(Context context, String url, List<NameValuePair> params) throws IOException {
        String query = QueryCodec.format(params, CHARSET);
        // Joins with & when the URL already has a query and with ? otherwise, e.g. "a?x=1" with
        // "y=2" becomes "a?x=1&y=2"; an empty query leaves the URL unchanged.
        return execute(new URL(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query), null);
    }

    /**
     * POST with the parameters as a form body.
     */
    public static String post(Context context, String url, List<NameValuePair> params) throws IOException {
        return execute(new URL(url), QueryCodec.format(params, CHARSET).getBytes(CHARSET));
    }

    private static String execute(URL url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        InputStream in = null;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other status, 204 included, throws before the body
            // is read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString(CHARSET);
        } finally {
            IoUtils.closeQuietly(in);
            connection.disconnect();
        }
    }
}
