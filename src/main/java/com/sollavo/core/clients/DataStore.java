/*
 * Keeps, for each notification name, an ordered list of listeners and delivers fetched models or
 * fetch failures to the listeners of that name. Subclasses call notifyModelFetched or
 * notifyModelFetchFailed from any thread. announce re-posts itself to the main looper when needed,
 * so listener callbacks run only on the main thread, in registration order.
 */
package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners per notification name. Models and failures are announced to the listeners of their
 * name, always on the main thread.
 */
public class DataStore {

    public interface ModelsListener {
        void onModelFetched(String notification, Object model);

        void onModelFetchFailed(String notification, Throwable error);
    }

    /**
     * A list is created on the first registration for a name and kept even after it empties; a
     * name with no list is skipped when announced.
     */
    private final Map<String, List<ModelsListener>> mListeners = new HashMap<>();

    public void registerListener(ModelsListener listener, String notification) {
        List<ModelsListener> listeners = mListeners.get(notification);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mListeners.put(notification, listeners);
        }
        // Registering the same listener twice for a name does nothing, checked with equals, so it
        // is told once per announcement.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void registerListeners(ModelsListener listener, String... notifications) {
        for (String notification : notifications) {
            registerListener(listener, notification);
        }
    }

    public void unregisterListener(ModelsListener listener, String notification) {
        List<ModelsListener> listeners = mListeners.get(notification);
        // Unregistering from a name never registered, or a listener not in the list, does nothing.
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void unregisterListeners(ModelsListener listener, String... notifications) {
        for (String notification : notifications) {
            unregisterListener(listener, notification);
        }
    }

    protected void notifyModelFetched(String notification, Object model) {
        announce(notification, model, null, false);
    }

    protected void notifyModelFetchFailed(String notification, Throwable error) {
        announce(notification, null, error, true);
    }

    private void announce(final String notification, final Object model, final Throwable error, final boolean failed) {
        // myLooper is null on threads without a looper, and those threads also take this branch.
        // The re-posted call runs the same check on the main thread, so that second pass reaches
        // the loop.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    announce(notification, model, error, failed);
                }
            });
            return;
        }
        List<ModelsListener> listeners = mListeners.get(notification);
        if (listeners == null) {
            return;
        }
        // A copy, since a listener may unregister while it is told.
        for (ModelsListener listener : new ArrayList<>(listeners)) {
            if (failed) {
                listener.onModelFetchFailed(notification, error);
            } else {
                listener.onModelFetched(notification, model);
            }
        }
    }
}
