/*
 * Runs each request on a shared pool of daemon threads. Parameters collect in a Uri.Builder.
 * perform builds the query, puts it in the URL for a GET or in a form-encoded body for a POST,
 * reads the reply and fails on any status but 200. Success and every exception, including those
 * from parseModel, go to deliver. If a handler is set, deliver posts the result to the main
 * thread.
 */
package com.sollavo.core.requests;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sollavo.core.SollavoApplication;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.bralevio.v2.rc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A GET or POST of a path under the server URL setting. send() runs it in the background; the
 * JSON answer goes through parseModel, and the handler hears the outcome on the main thread. A
 * request may be sent again.
 */
public class ModelRequest {

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable error, String content);
    }

    private static final int TIMEOUT_MS = 15000;

    /**
     * A cached pool makes threads as needed and reuses idle ones. Daemon threads do not keep the
     * process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ModelRequest");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String mUrl;
    private final boolean mIsPost;
    private final Uri.Builder mParams = new Uri.Builder();
    private ResponseHandler mHandler;

    public ModelRequest(String path, boolean isPost) {
        // The path is appended as is, so any slash between it and the server URL must come from
        // one of them.
        mUrl = SollavoApplication.getInstance().getString(R.string.server_url) + path;
        mIsPost = isPost;
    }

    /**
     * Null values are left out.
     */
    public ModelRequest addParam(String key, Object value) {
        if (value != null) {
            // appendQueryParameter encodes the text. A repeated key is appended again, not
            // replaced.
            mParams.appendQueryParameter(key, String.valueOf(value));
        }
        return this;
    }

    public void setHandler(ResponseHandler handler) {
        mHandler = handler;
    }

    /**
     * Returns at once. Each run rebuilds the URL from the parameters as they are at that time, so
     * a request can be sent more than once.
     */
    public void send() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                perform();
            }
        });
    }

    /**
     * Turns the server's answer into the model the handler gets; null by default.
     */
    protected Model parseModel(JSONObject jsonObject) throws JSONException {
        return null;
    }

    private void perform() {
        // With no parameters the encoded query is null, so a GET uses the bare URL and a POST
        // sends an empty body.
        String query = mParams.build().getEncodedQuery();
        // Example: a=1 and b="x y" give the GET URL mUrl?a=1&b=x%20y. A POST keeps mUrl.
        String url = mIsPost || query == null ? mUrl : mUrl + "?" + query;
        String content = null;
        try {
            Logger.logD((mIsPost ? "POST " : "GET ") + url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (mIsPost) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write((query != null ? query : "").getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Statuses from 400 up keep their body on the error stream. That stream can be null,
            // which read turns into null content.
            content = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            // Codes such as 201 or 204 also fail here, after the body has been read so onFailure
            // still gets it as content.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // A body that is not a JSON object throws, and the catch below passes the raw text on
            // as content.
            deliver(parseModel(new JSONObject(content)), null, null);
        } catch (Exception e) {
            Logger.logE("Request failed: " + url, e);
            // content is still null when the failure came before the body was read.
            deliver(null, e, content);
        }
    }

    private static String read(InputStream in) throws IOException {
        // A null stream means there is no body to read.
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }

    private void deliver(final Model model, final Throwable error, final String content) {
        // The handler is read at delivery time. With none set, the outcome is dropped; a failure
        // has still been logged in perform.
        final ResponseHandler handler = mHandler;
        if (handler == null) return;
        // perform runs on a pool thread, so the callback is posted to the main looper instead of
        // being called directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    handler.onSuccess(ModelRequest.this, model);
                } else {
                    handler.onFailure(ModelRequest.this, error, content);
                }
            }
        });
    }
}
