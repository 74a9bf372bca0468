/*
 * The base for profile data; the package-private abstract method means that concrete subclasses
 * must live in this package.
 */
package com.xiaomi.opensdk.pdc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile data that OpenProfileManager stores as the content of one record.
 */
public abstract class Profile {

    abstract JSONObject toJsonObject() throws JSONException;
}
