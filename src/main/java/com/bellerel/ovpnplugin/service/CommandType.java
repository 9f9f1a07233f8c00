/*
 * Integer codes in download broadcasts: success, failure, progress update.
 */
package com.bellerel.ovpnplugin.service;

public class CommandType {
    public static final int DOWNLOADED = 1;
    public static final int ERROR = -1;
    public static final int UPDATE_PROGRESS = 2;
}
