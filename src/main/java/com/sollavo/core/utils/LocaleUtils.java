package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Texts for the current locale. The app's strings are already localized by the resources, so
 * getString(String) hands its text back as it is.
 */
public class LocaleUtils {

    private static LocaleUtils sInstance;

    private final Context mContext;

    private LocaleUtils(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        sInstance = new LocaleUtils(context.getApplicationContext());
    }

    public static LocaleUtils getInstance() {
        return sInstance;
    }

    public String getString(String text) {
        return text;
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }

    public String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public boolean isRtlLocale() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
