/*
 * Checks CsvServerParser against the sample file and against hand-built lists: how fields map, how
 * protocol and port come from the decoded config, and which lines count as servers. Runs under
 * Robolectric so android.util.Base64 works.
 */
package com.bellerel.ovpnplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.bellerel.ovpnplugin.helpers.parser.CsvServerParser;
import com.bellerel.ovpnplugin.model.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CsvServerParserTest {
    /**
     * The two lines a list starts with, a star line and the column names, with CRLF endings as the
     * tests build them.
     */
    private static final String HEADER = "*vpn_servers\r\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,"
            + "NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\r\n";

    private static String line(String host, String config) {
        // Builds one server line with fixed fields and an empty message. The config is Base64 with
        // NO_WRAP, so the whole record stays on one CSV line.
        return host + ",127.0.0.5,100,10,2000,Japan,JP,1,60,5,700,2weeks,Op,," + Base64.encodeToString(config.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void sampleGivesEveryWellFormedLineBetweenHeaderAndFooter() throws Exception {
        List<Server> servers = AppTestBase.sampleServers();

        assertEquals(5, servers.size());
        Server first = servers.get(0);
        assertEquals("vpn101", first.hostName);
        assertEquals("127.0.0.11", first.ip);
        assertEquals(1203411, first.score);
        assertEquals("Japan", first.countryLong);
        assertEquals("987654321098", first.totalTraffic);
        // An empty message field comes back as an empty string, not null.
        assertEquals("", first.message);
        assertEquals("udp", first.protocol);
        assertEquals(1194, first.port);
        assertTrue(first.openvpnConfigData.contains("remote 127.0.0.11 1194"));
        assertEquals("vpn105", servers.get(4).hostName);
    }

    @Test
    public void configLinesSetProtocolAndPortSkippingComments() {
        // In "a" the commented "# proto tcp" is skipped and "proto udp" is used. Of its two remote
        // lines the later one wins, giving 443. "b" has no proto line, which gives "unknown", and
        // only a commented remote, which gives port -1. "c" has a remote with no port, which also
        // gives -1. The blank line before the "*" footer adds no server.
        List<Server> servers = CsvServerParser.Parse(HEADER
                + line("a", "# proto tcp\nclient\nproto udp\nremote 127.0.0.5 1194\nremote 127.0.0.5 443\n") + "\r\n"
                + line("b", "client\n# remote 127.0.0.5 80\n") + "\r\n"
                + line("c", "proto tcp\nremote 127.0.0.5\n") + "\r\n\r\n"
                + "*\r\n");

        assertEquals(3, servers.size());
        assertEquals("udp", servers.get(0).protocol);
        assertEquals(443, servers.get(0).port);
        assertEquals("unknown", servers.get(1).protocol);
        assertEquals(-1, servers.get(1).port);
        assertEquals("tcp", servers.get(2).protocol);
        assertEquals(-1, servers.get(2).port);
    }

    @Test
    public void listWithoutServerLinesGivesNoServer() {
        // Each case yields no server: empty text, a header alone, a well-formed line with no
        // footer after it, and malformed lines (too few fields, or "high" as the score) even when
        // a footer follows.
        assertEquals(0, CsvServerParser.Parse("").size());
        assertEquals(0, CsvServerParser.Parse(HEADER).size());
        assertEquals(0, CsvServerParser.Parse(HEADER + line("last", "proto udp\n")).size());
        assertEquals(0, CsvServerParser.Parse(HEADER + "a,b,c\r\n" + line("x", "").replace(",100,", ",high,") + "\r\n*").size());
    }
}
