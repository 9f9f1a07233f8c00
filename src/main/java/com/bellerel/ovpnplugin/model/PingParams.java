/*
 * Holds the country and address being pinged, kept final for Ping, and formats both into the
 * ping_exception_msg string from the given context.
 */
package com.bellerel.ovpnplugin.model;

import android.content.Context;

import com.bellerel.ovpnplugin.R;

public class PingParams {

    protected final String country, ipAddress;

    public PingParams(String country, String ipAddress) {

        this.country = country;
        this.ipAddress = ipAddress;

    }

    public String exceptionMsg(Context c) {
        return String.format(c.getString(R.string.ping_exception_msg), country, ipAddress);
    }
}
