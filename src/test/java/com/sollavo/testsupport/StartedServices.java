package com.sollavo.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

/** What the app asked of its services, as the system would have received it. */
public final class StartedServices {
    private StartedServices() {
    }

    /** The last service intent started with the action, or null. */
    public static Intent last(Application app, String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }
}
