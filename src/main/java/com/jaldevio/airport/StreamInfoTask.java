/*
 * Fetches a stream's status page as an InfoTask. doInBackground builds the page URL from the
 * stream uri, reads the page and parses it, recording a failure code in a field. onPostExecute
 * then reports the outcome to the listener. The uri and code fields carry state from the
 * background step to the post step.
 */
package com.jaldevio.airport;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page (http://host:port/7.html). A server that cannot be
 * reached (code -1) or that answers with something else (code -3) is reported with the stream's
 * uri through {@link Listener#onStatus}, followed by {@link StreamInfo#empty()}.
 */
class StreamInfoTask extends InfoTask<String, StreamInfo> {
    interface Listener {
        void onStreamInfo(StreamInfo streamInfo);

        void onStatus(String message, int code);
    }

    /**
     * These are the only codes ever passed to onStatus.
     */
    static final int CODE_UNREACHABLE = -1;
    static final int CODE_NOT_STATUS_PAGE = -3;

    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Reading stops once this many bytes are collected; the last buffer can go past it by less
     * than one 4096-byte read.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final Listener listener;
    /**
     * Kept from doInBackground so that onPostExecute can report the uri on failure.
     */
    private String uri;
    private int code;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        uri = params[0];
        try {
            Uri stream = Uri.parse(uri);
            // getPort gives -1 when the uri names no port, so that case uses port 80; the stream's
            // own scheme and path are dropped, and the page is always requested over http at
            // /7.html.
            int port = stream.getPort();
            URL url = new URL("http", stream.getHost(), port == -1 ? 80 : port, "/7.html");
            String page = read(url);
            // A non-200 answer and a page that fails to parse both end as CODE_NOT_STATUS_PAGE.
            StreamInfo info = page == null ? null : StreamInfo.fromStatusPage(page);
            if (info == null) {
                code = CODE_NOT_STATUS_PAGE;
            }
            return info;
        } catch (IOException | RuntimeException e) {
            code = CODE_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // On failure the listener first gets the uri and code, then the empty info, so
        // onStreamInfo is called on every run.
        if (info == null) {
            listener.onStatus(uri, code);
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }

    /** Returns the page's text, or null when the server answers other than 200 OK. */
    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; any answer other than 200 returns null without
            // reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1 && out.size() < MAX_PAGE_BYTES) {
                    out.write(buffer, 0, n);
                }
            }
            // Decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including the early null return and exceptions.
            connection.disconnect();
        }
    }
}
