package com.sollavo.core.push;

import android.app.Activity;

import com.sollavo.core.utils.Logger;

/**
 * Stand-in for the push registration helper: there is no push service here, so the check only
 * logs the ids it was given.
 */
public class GcmRegisterUtils {
    private final Activity mActivity;

    public GcmRegisterUtils(Activity activity) {
        mActivity = activity;
    }

    public void checkGcm(String regId, String senderId) {
        Logger.logD("Push: no push service, skipping registration of " + mActivity.getClass().getSimpleName()
                + " (regId " + regId + ", sender " + senderId + ")");
    }
}
