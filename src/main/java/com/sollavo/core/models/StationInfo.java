/*
 * An immutable pair of a station's display name and the int id of its logo resource, both set in
 * the constructor.
 */
package com.sollavo.core.models;

public class StationInfo {

    private final String mName;
    private final int mLogoResourceId;

    public StationInfo(String name, int logoResourceId) {
        mName = name;
        mLogoResourceId = logoResourceId;
    }

    public String getName() {
        return mName;
    }

    public int getLogoResourceId() {
        return mLogoResourceId;
    }
}
