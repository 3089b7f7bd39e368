package com.sollavo.core.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows the HTTP redirects of a URI on its own thread, where shouldFollow is asked. The handler
 * hears each hop and then the final URI (null when the URI could not be reached) on the main
 * thread, and nothing after cancel().
 */
public class RedirectResolver {

    public interface OnRedirectHandler {
        void OnRedirect(Uri fromURI, Uri toURI, int count);

        void OnFinished(Uri finalURI);

        /**
         * Whether to follow a redirect to targetURI; when not, the URI before it is the final one.
         */
        boolean shouldFollow(Uri targetURI);
    }

    private static final int MAX_REDIRECTS = 10;

    private final Uri mUri;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnRedirectHandler mHandler;
    private volatile boolean mCancelled;
    private volatile HttpURLConnection mConnection;

    public RedirectResolver(Uri uri) {
        mUri = uri;
    }

    public void setOnRedirectHandler(OnRedirectHandler handler) {
        mHandler = handler;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                resolve();
            }
        }, "RedirectResolver").start();
    }

    public void cancel() {
        mCancelled = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void resolve() {
        Uri current = mUri;
        try {
            for (int count = 1; count <= MAX_REDIRECTS && !mCancelled; count++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(current.toString()).openConnection();
                mConnection = connection;
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (code < 300 || code >= 400 || location == null) {
                    break;
                }
                // A relative Location is read against the URI it came from.
                final Uri target = Uri.parse(new URL(new URL(current.toString()), location).toString());
                if (!mHandler.shouldFollow(target)) {
                    break;
                }
                final Uri from = current;
                final int hop = count;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.OnRedirect(from, target, hop);
                    }
                });
                current = target;
            }
        } catch (IOException e) {
            Logger.logW("RedirectResolver: failed resolving " + current, e);
            current = null;
        }
        final Uri finalUri = current;
        post(new Runnable() {
            @Override
            public void run() {
                mHandler.OnFinished(finalUri);
            }
        });
    }

    private void post(final Runnable runnable) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCancelled) {
                    runnable.run();
                }
            }
        });
    }
}
