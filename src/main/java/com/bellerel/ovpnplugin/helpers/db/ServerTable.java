/*
 * Defines the database table name and column keys for stored VPN servers. Server.fromCursor and
 * Server.toContentValues both use these keys, so a row is written and read under the same strings.
 * ALL_COLUMNS gathers every key into one array, in declared order.
 */
package com.bellerel.ovpnplugin.helpers.db;

public class ServerTable {

    public static final String TABLE_NAME = "server";
    /**
     * Apart from COLUMN_ID, each key pairs with one Server field. Server reads and writes all of
     * them except COLUMN_ID, so changing a value here renames the stored column on both paths.
     */
    public static final String  COLUMN_ID = "_id",
                                COLUMN_HOST_NAME = "host_name",
                                COLUMN_IP = "ip",
                                COLUMN_SCORE = "score",
                                COLUMN_PING = "ping",
                                COLUMN_SPEED = "speed",
                                COLUMN_COUNTRY_LONG = "country_long",
                                COLUMN_COUNTRY_SHORT = "country_short",
                                COLUMN_NUM_VPN_SESSIONS = "num_vpn_sessions",
                                COLUMN_UPTIME = "uptime",
                                COLUMN_TOTAL_USERS = "total_users",
                                COLUMN_TOTAL_TRAFFIC = "total_traffic",
                                COLUMN_LOG_TYPE = "log_type",
                                COLUMN_OPERATOR = "operator",
                                COLUMN_MESSAGE = "message",
                                COLUMN_OPENVPN_CONFIG_DATA = "openvpn_config_data",
                                COLUMN_PORT = "port",
                                COLUMN_PROTOCOL = "protocol";


    /**
     * All keys.
     */
    public static String[] ALL_COLUMNS = new String[] {
            COLUMN_ID,
            COLUMN_HOST_NAME,
            COLUMN_IP,
            COLUMN_SCORE,
            COLUMN_PING,
            COLUMN_SPEED,
            COLUMN_COUNTRY_LONG,
            COLUMN_COUNTRY_SHORT,
            COLUMN_NUM_VPN_SESSIONS,
            COLUMN_UPTIME,
            COLUMN_TOTAL_USERS,
            COLUMN_TOTAL_TRAFFIC,
            COLUMN_LOG_TYPE,
            COLUMN_OPERATOR,
            COLUMN_MESSAGE,
            COLUMN_OPENVPN_CONFIG_DATA,
            COLUMN_PORT,
            COLUMN_PROTOCOL
    };
}
