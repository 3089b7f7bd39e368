package com.sollavo.core.clients;

/**
 * Holds the listener told when the schedule behind the show reminders is ready.
 */
public class RemindersManager {

    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    private static RemindersManager sInstance;

    private Listener mListener;

    public static synchronized RemindersManager getInstance() {
        if (sInstance == null) {
            sInstance = new RemindersManager();
        }
        return sInstance;
    }

    public void setOnScheduleReadyListener(Listener listener) {
        mListener = listener;
    }
}
