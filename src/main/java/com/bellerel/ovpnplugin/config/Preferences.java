/*
 * Reads and writes two values in the shared preferences file PREFS_NAME. One is the time of the
 * last server list update in milliseconds since the epoch, and the other is the server list sort
 * order, stored by enum name.
 */
package com.bellerel.ovpnplugin.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellerel.ovpnplugin.model.ServerSort;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Preferences {
    public static final String PREFS_NAME = "OpenVPNPluginPrefs";
    private static final String PREFS_LastServerUpdate = "LastServerListUpdate";
    private static final String PREFS_ServerListSorting = "ServerListSorting";

    public static void setLastServerUpdate(Context context, long lastUpdate) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

        SharedPreferences.Editor editor = settings.edit();

        editor.putLong(PREFS_LastServerUpdate, lastUpdate);

        // commit() writes the change before returning.
        editor.commit();
    }

    public static long getLastServerUpdate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // If no update has been saved yet, the current time is returned instead, so the formatted
        // value shows the present moment.
        return settings.getLong(PREFS_LastServerUpdate, (new Date()).getTime());
    }

    public static String getLastServerUpdateFormated(Context context) {
        Date d = new Date(getLastServerUpdate(context));
        // The pattern is applied in the device's default locale and time zone.
        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        return formatter.format(d);
    }

    public static void setServerListSorting(Context context, ServerSort sort) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(PREFS_ServerListSorting, sort.name());

        editor.commit();
    }

    public static ServerSort getServerListSorting(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        String defState = ServerSort.SCORE_DSC.name();
        String sSort = settings.getString(PREFS_ServerListSorting, defState);

        // If no sorting is stored, SCORE_DSC is used. valueOf throws IllegalArgumentException if
        // the stored name matches no ServerSort constant.
        return ServerSort.valueOf(sSort);
    }
}
