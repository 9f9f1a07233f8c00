/*
 * Holds the result of pinging one server and turns it into display text. Callers append each reply
 * line with addTimeResponse and set the public counts and round-trip figures. responseMsg then
 * prints the replies in order, a summary line, and a localized line with the country, address and
 * average time.
 */
package com.bellerel.ovpnplugin.model;

import android.annotation.SuppressLint;
import android.content.Context;

import com.bellerel.ovpnplugin.R;

import java.util.ArrayList;

public class Ping extends PingParams {

    private ArrayList<String> mSequenceTimeResponse = new ArrayList<>();

    public int packetsTransmitted;
    public int packetsReceived;
    public int packetsPercentLoss;
    public int time;
    public double min;
    public double avg;
    public double max;
    public double mdev;

    public Ping(String country, String ipAddress) {
        super(country, ipAddress);
    }

    public void addTimeResponse(String response) {
        mSequenceTimeResponse.add(response);
    }

    @SuppressLint("StringFormatMatches")
    public String responseMsg(Context c) {

        StringBuilder sb = new StringBuilder();
        for (String seq : mSequenceTimeResponse) {
            sb.append(seq);
            sb.append("\n");
        }

        // %s prints the ints as they are and %% gives a literal percent. For example, 4, 3, 25 and
        // 3003 give "4 packets transmitted, 3 received, 25% packet loss, time 3003 ms".
        sb.append(String.format("%s packets transmitted, %s received, %s%% packet loss, time %s ms\n", packetsTransmitted, packetsReceived, packetsPercentLoss, time));
        // The cast truncates, so an average of 23.8 shows as 23.
        sb.append(String.format(c.getString(R.string.ping_response_msg), country, ipAddress, (int)avg));
        return sb.toString();
    }

    @Override
    public String toString() {
        return "Ping{" +
                "country='" + country + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", min=" + min +
                ", avg=" + avg +
                ", max=" + max +
                ", mdev=" + mdev +
                '}';
    }
}
