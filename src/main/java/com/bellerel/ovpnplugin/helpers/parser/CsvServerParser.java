package com.bellerel.ovpnplugin.helpers.parser;

import android.util.Base64;

import com.bellerel.ovpnplugin.helpers.logcat.Logcat;
import com.bellerel.ovpnplugin.model.Server;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class CsvServerParser {

    /**
     * Parsing starts at this index, so the lines before it are never read as servers.
     */
    private static final int DEFAULT_SKIP_LINES = 2;
    private static final String DEFAULT_SEPARATOR = ",";
    private static final String TAG = CsvServerParser.class.getName();

    /**
     * Parses a server list whose configurations are base 64 encoded and transforms it into a List of Server
     *
     * @param response the server response text containing the configurations of the servers encoded in base 64
     * @return the list of Server
     */
    public static List<Server> Parse(String response) {

        List<Server> serverList = new ArrayList<>();
        // This splits on runs of CR and LF, so blank lines vanish and count toward neither the
        // skipped nor the parsed lines.
        String[] lines = response.split("[\\r\\n]+");

        if (lines.length>DEFAULT_SKIP_LINES) {

            // The last line is skipped too. With 5 lines only indexes 2 and 3 are parsed, and with
            // exactly 3 lines none are.
            for (int idx = DEFAULT_SKIP_LINES; idx < lines.length - 1; idx++) {

                // A comma inside a field shifts every later column. split also drops trailing
                // empty fields, which shortens the array.
                String[] singleLineServer = lines[idx].split(DEFAULT_SEPARATOR);

                try {

                    // Any failure here drops only this line, whether it is too few fields, a
                    // non-numeric number or bad base64.
                    Server server = ParseLine(singleLineServer);
                    serverList.add(server);

                } catch (Exception e) {

                    Logcat.e(TAG, "Server config line parse exception: " + lines[idx], e.fillInStackTrace());

                }
            }
        }
        else Logcat.e(TAG, "To few lines of text downloaded from server");

        return serverList;
    }

    /**
     * Parses a single line of a base 64 coded configuration
     *
     * @param line the line in the format HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,
     *             Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64
     * @return A Server filled with line data
     */
    private static Server ParseLine(String[] line) throws ParseException, NumberFormatException {

        Server server = new Server();

        server.hostName = line[0];
        server.ip = line[1];
        server.score = Integer.parseInt(line[2]);
        server.ping = Integer.parseInt(line[3]);
        server.speed =  Long.parseLong(line[4]);
        server.countryLong = line[5];
        server.countryShort = line[6];
        server.numVPNSessions =  Long.parseLong(line[7]);
        server.uptime =Integer.parseInt(line[8]);
        server.totalUsers =  Long.parseLong(line[9]);
        server.totalTraffic = line[10];
        server.logType = line[11];
        server.operator = line[12];
        server.message = line[13];

        // decoding the OpenVPN configuration file from base64
        String encodedConfig = line[14];
        server.openvpnConfigData = new String(Base64.decode(encodedConfig, Base64.DEFAULT));
        // These defaults stay when the config has no proto or remote line, or when the scan below
        // fails.
        server.port = -1;
        server.protocol = "unknown";

        //parse additional data
        try {

            String[] openvpnConfiglines = server.openvpnConfigData.split("[\\r\\n]+");

            for (int i=0; i<openvpnConfiglines.length;i++) {

                String item = openvpnConfiglines[i];
                if (item.startsWith("#"))
                    continue;

                // Later matching lines overwrite earlier ones, so "remote host 1194" gives port
                // 1194. A remote line with fewer than three tokens ends the scan early and keeps
                // what was already set.
                if (item.startsWith("proto"))
                    server.protocol = item.split(" ")[1];
                else if (item.startsWith("remote"))
                    server.port = Integer.parseInt(item.split(" ")[2]);

            }

        } catch (Exception e) {
            Logcat.e(TAG, "ParseAppend Error", e.fillInStackTrace());
        }

        return server;
    }
}
