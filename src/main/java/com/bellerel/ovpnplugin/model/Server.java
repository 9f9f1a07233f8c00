/*
 * Holds one VPN server entry in public fields and maps it to and from a database row named by
 * ServerTable's columns. toContentValues writes every field, and fromCursor reads the same columns
 * from the cursor's current row, parsing the numeric ones from strings. A caller must therefore
 * move the cursor onto a row first. CsvServerParser fills the fields from a downloaded list and
 * takes the port and protocol from the decoded OpenVPN config.
 */
package com.bellerel.ovpnplugin.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.bellerel.ovpnplugin.helpers.db.ServerTable;

public class Server {

    /* data model */

    public int score;
    public String countryLong, countryShort;
    public String ip;
    public String openvpnConfigData;
    public String message;
    public String operator;
    public String logType;
    public String totalTraffic;
    public long totalUsers;
    public int uptime;
    public String hostName;
    public int ping;
    public long speed;
    public long numVPNSessions;
    /**
     * "unknown" when CsvServerParser found no proto line in the config; otherwise the word after
     * proto, for example udp.
     */
    public String protocol;
    /**
     * -1 when CsvServerParser found no remote line. From "remote host 1194" it takes the third
     * word, 1194.
     */
    public int port;

    public Server() {}

    /**
     * Each numeric field goes through getString and then parseInt. A NULL or non-numeric column
     * therefore makes the parse throw NumberFormatException. The id column is not read.
     */
    public static Server fromCursor(Cursor cursor) {
        Server result = new Server();
        result.hostName       = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_HOST_NAME));
        result.ip             = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_IP));
        result.score          = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_SCORE)));
        result.ping           = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_PING)));
        result.speed          = Long.parseLong(cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_SPEED)));
        result.countryLong    = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_COUNTRY_LONG));
        result.countryShort   = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_COUNTRY_SHORT));
        result.numVPNSessions = Long.parseLong(cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_NUM_VPN_SESSIONS)));
        result.uptime         = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_UPTIME)));
        result.totalUsers     = Long.parseLong(cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_TOTAL_USERS)));
        result.totalTraffic   = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_TOTAL_TRAFFIC));
        result.logType        = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_LOG_TYPE));
        result.operator       = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_OPERATOR));
        result.message        = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_MESSAGE));
        result.openvpnConfigData   = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_OPENVPN_CONFIG_DATA));
        // A port of -1 saved by toContentValues comes back as "-1" and parses to -1.
        result.port           = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_PORT)));
        result.protocol       = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_PROTOCOL));

        return result;
    }

    /**
     * The id column is left out. Ints and longs go in through the numeric put overloads, while
     * fromCursor reads them back as strings.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(ServerTable.COLUMN_HOST_NAME, hostName);
        values.put(ServerTable.COLUMN_IP, ip);
        values.put(ServerTable.COLUMN_SCORE, score);
        values.put(ServerTable.COLUMN_PING, ping);
        values.put(ServerTable.COLUMN_SPEED, speed);
        values.put(ServerTable.COLUMN_COUNTRY_LONG, countryLong);
        values.put(ServerTable.COLUMN_COUNTRY_SHORT, countryShort);
        values.put(ServerTable.COLUMN_NUM_VPN_SESSIONS, numVPNSessions);
        values.put(ServerTable.COLUMN_UPTIME, uptime);
        values.put(ServerTable.COLUMN_TOTAL_USERS, totalUsers);
        values.put(ServerTable.COLUMN_TOTAL_TRAFFIC, totalTraffic);
        values.put(ServerTable.COLUMN_LOG_TYPE, logType);
        values.put(ServerTable.COLUMN_OPERATOR, operator);
        values.put(ServerTable.COLUMN_MESSAGE, message);
        values.put(ServerTable.COLUMN_OPENVPN_CONFIG_DATA, openvpnConfigData);
        values.put(ServerTable.COLUMN_PORT, port);
        values.put(ServerTable.COLUMN_PROTOCOL, protocol);

        return values;
    }

    /**
     * The output includes the whole decoded config text, so it can run to many lines.
     */
    @Override
    public String toString() {
        return "Server{" +
                "score=" + score +
                ", countryLong='" + countryLong + '\'' +
                ", countryShort='" + countryShort + '\'' +
                ", ip='" + ip + '\'' +
                ", openvpnConfigData='" + openvpnConfigData + '\'' +
                ", message='" + message + '\'' +
                ", operator='" + operator + '\'' +
                ", logType='" + logType + '\'' +
                ", totalTraffic='" + totalTraffic + '\'' +
                ", totalUsers=" + totalUsers +
                ", uptime=" + uptime +
                ", hostName='" + hostName + '\'' +
                ", ping=" + ping +
                ", speed=" + speed +
                ", numVPNSessions=" + numVPNSessions +
                ", port=" + port +
                ", protocol='" + protocol + '\'' +
                '}';
    }
}
