/*
 * Turns the text output of ping into a Ping for one country and address. Parse sorts each line by
 * three patterns. Reply lines are kept whole, the statistics line fills the packet counts, and the
 * rtt line fills min, avg, max and mdev. getPing returns the Ping from the latest Parse call and
 * is null before the first one.
 */
package com.bellerel.ovpnplugin.helpers.parser;

import com.bellerel.ovpnplugin.model.Ping;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the output of "ping -c N host" into a Ping: the reply lines, the packet counts and the
 * round-trip times.
 */
public class PingParser {

    /**
     * The "PING ... bytes of data." header has no "bytes from", so it is not counted as a reply.
     */
    private static final Pattern REPLY = Pattern.compile("bytes from .*time=");
    /**
     * Groups are packets sent, packets received, whole-number loss percent (any fraction is
     * dropped) and an optional total time. "5 packets transmitted, 5 received, 0% packet loss,
     * time 4078ms" gives 5, 5, 0 and 4078.
     */
    private static final Pattern PACKETS = Pattern.compile(
            "(\\d+) packets transmitted, (\\d+) received,.* (\\d+)(?:\\.\\d+)?% packet loss(?:, time (\\d+)ms)?");
    /**
     * Reads the four slash-separated values, e.g. "= 0.033/0.115/0.420/0.152 ms" gives min 0.033,
     * avg 0.115, max 0.420 and mdev 0.152.
     */
    private static final Pattern RTT = Pattern.compile(
            "= ([\\d.]+)/([\\d.]+)/([\\d.]+)/([\\d.]+) ms");

    private final String mCountry;
    private final String mIpAddress;
    private Ping mPing;

    public PingParser(String country, String ipAddress) {
        mCountry = country;
        mIpAddress = ipAddress;
    }

    /**
     * @throws ParseException when the output has no round-trip summary, as with 100% loss
     */
    public void Parse(String output) throws ParseException {
        // A fresh Ping for each call keeps a second Parse from mixing with the first.
        mPing = new Ping(mCountry, mIpAddress);
        boolean summary = false;

        // Splitting on runs of CR and LF drops blank lines and handles CRLF endings.
        for (String line : output.split("[\\r\\n]+")) {
            Matcher m;
            if (REPLY.matcher(line).find()) {
                mPing.addTimeResponse(line);
            } else if ((m = PACKETS.matcher(line)).find()) {
                mPing.packetsTransmitted = Integer.parseInt(m.group(1));
                mPing.packetsReceived = Integer.parseInt(m.group(2));
                mPing.packetsPercentLoss = Integer.parseInt(m.group(3));
                // When ping prints no total time, the field keeps the value Ping gave it.
                if (m.group(4) != null) mPing.time = Integer.parseInt(m.group(4));
            } else if ((m = RTT.matcher(line)).find()) {
                mPing.min = Double.parseDouble(m.group(1));
                mPing.avg = Double.parseDouble(m.group(2));
                mPing.max = Double.parseDouble(m.group(3));
                mPing.mdev = Double.parseDouble(m.group(4));
                summary = true;
            }
        }

        // mPing has already been replaced, so after this throws, getPing returns the partly filled
        // result.
        if (!summary) throw new ParseException("No round-trip summary in ping output", 0);
    }

    public Ping getPing() {
        return mPing;
    }
}
