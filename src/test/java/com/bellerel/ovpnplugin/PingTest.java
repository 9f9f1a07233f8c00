/*
 * Tests the ping path at three levels. PingParser is checked on captured output. The list dialog
 * and the details screen are checked showing the result of a real ping to a loopback address.
 * PingRequestTask is checked delivering lines to its handler. Screen tests store the sample list
 * first and wait with waitFor, since the ping result arrives from off the main thread.
 */
package com.bellerel.ovpnplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bellerel.ovpnplugin.activity.ServerDetailsActivity;
import com.bellerel.ovpnplugin.activity.ServerListActivity;
import com.bellerel.ovpnplugin.dialog.PingDialog;
import com.bellerel.ovpnplugin.helpers.parser.PingParser;
import com.bellerel.ovpnplugin.model.Ping;
import com.bellerel.ovpnplugin.model.PingParams;
import com.bellerel.ovpnplugin.model.Server;
import com.bellerel.ovpnplugin.ping.IPingResponseHandler;
import com.bellerel.ovpnplugin.ping.PingRequestTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PingTest extends AppTestBase {
    // Output of this machine's ping (iputils): one loopback server answering, then the same with
    // echo replies switched off.
    private static final String REPLIES = "PING 127.0.0.11 (127.0.0.11) 56(84) bytes of data.\n"
            + "64 bytes from 127.0.0.11: icmp_seq=1 ttl=64 time=0.420 ms\n"
            + "64 bytes from 127.0.0.11: icmp_seq=2 ttl=64 time=0.033 ms\n"
            + "64 bytes from 127.0.0.11: icmp_seq=3 ttl=64 time=0.037 ms\n"
            + "64 bytes from 127.0.0.11: icmp_seq=4 ttl=64 time=0.045 ms\n"
            + "64 bytes from 127.0.0.11: icmp_seq=5 ttl=64 time=0.044 ms\n"
            + "\n"
            + "--- 127.0.0.11 ping statistics ---\n"
            + "5 packets transmitted, 5 received, 0% packet loss, time 4078ms\n"
            + "rtt min/avg/max/mdev = 0.033/0.115/0.420/0.152 ms\n";
    /**
     * Every packet is lost and no rtt line is printed, so Parse must throw.
     */
    private static final String ALL_LOST = "PING 127.0.0.11 (127.0.0.11) 56(84) bytes of data.\n"
            + "\n"
            + "--- 127.0.0.11 ping statistics ---\n"
            + "2 packets transmitted, 0 received, 100% packet loss, time 1009ms\n"
            + "\n";

    @Test
    public void parserReadsRepliesCountsAndRoundTripTimes() throws Exception {
        PingParser parser = new PingParser("Japan", "127.0.0.11");
        parser.Parse(REPLIES);
        Ping ping = parser.getPing();

        // Traced from REPLIES: "5 packets transmitted, 5 received, 0% packet loss, time 4078ms"
        // gives these four values. The rtt line gives the four round-trip times below.
        assertEquals(5, ping.packetsTransmitted);
        assertEquals(5, ping.packetsReceived);
        assertEquals(0, ping.packetsPercentLoss);
        assertEquals(4078, ping.time);
        assertEquals(0.033, ping.min, 1e-9);
        assertEquals(0.115, ping.avg, 1e-9);
        assertEquals(0.420, ping.max, 1e-9);
        assertEquals(0.152, ping.mdev, 1e-9);
        // The five reply lines, indices 1 to 5 of the split output, are kept word for word and in
        // order. The private list is read by reflection.
        assertEquals(List.of(REPLIES.split("\n")).subList(1, 6), field(ping, "mSequenceTimeResponse"));
    }

    @Test
    public void parserRejectsOutputWithoutRoundTripSummary() {
        // None of the three outputs has an rtt summary: all packets lost, empty output, and an
        // error message.
        for (String output : new String[]{ALL_LOST, "", "ping: unknown host\n"}) {
            try {
                new PingParser("Japan", "127.0.0.11").Parse(output);
                fail("parsed: " + output);
            } catch (ParseException expected) {
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void pingFromTheListContextMenuShowsTheAverage() throws Exception {
        storeSample();
        ServerListActivity activity = Robolectric.setupActivity(ServerListActivity.class);
        ListView list = activity.findViewById(R.id.serversLV);

        // A long click on the second row opens its context menu, whose first item is Ping.
        list.getChildAt(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ping", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);

        Dialog ping = latestDialog();
        // The title is built from the row's country and IP address.
        assertEquals("Ping Japan (127.0.0.11)", text(ping, R.id.pingTitleTV));
        waitFor(() -> !text(ping, R.id.ping11TV).isEmpty());
        // The average is shown in whole milliseconds, and the waiting dots are hidden once it is
        // shown.
        assertTrue(text(ping, R.id.ping11TV), text(ping, R.id.ping11TV).matches("Average time: \\d+ ms"));
        assertEquals(View.GONE, ping.findViewById(R.id.pingDotsTV).getVisibility());
    }

    @Test
    public void detailsScreenShowsThePingInPlaceOfItsSpinner() throws Exception {
        storeSample();
        // ID 1 is the first stored row, because AUTOINCREMENT starts at 1 in a fresh table.
        ServerDetailsActivity activity = Robolectric.buildActivity(ServerDetailsActivity.class,
                new Intent().putExtra(ServerDetailsActivity.ID, 1L)).setup().get();
        TextView result = activity.findViewById(R.id.pingDetailsTV);

        waitFor(() -> result.getVisibility() == View.VISIBLE);
        assertTrue(result.getText().toString(), result.getText().toString().matches("\\d+ ms"));
        // The result view becomes visible, and the progress spinner is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.pingDetailsPB).getVisibility());
    }

    @Test
    public void addressThatCannotBePingedShowsTheFailureText() throws Exception {
        ServerListActivity activity = Robolectric.setupActivity(ServerListActivity.class);
        PingDialog dialog = new PingDialog(activity);
        dialog.show();
        // "-1" cannot be pinged, so the result reads "<country> (<ip>) could not be pinged".
        dialog.ping("Nowhere", "-1");
        Dialog shown = latestDialog();

        waitFor(() -> !text(shown, R.id.ping11TV).isEmpty());
        assertEquals("Nowhere (-1) could not be pinged", text(shown, R.id.ping11TV));

        Server server = new Server();
        server.hostName = "nowhere";
        server.ip = "-1";
        server.totalTraffic = "0";
        // No other rows are stored in this test, so this server gets id 1 and the details screen
        // below loads it.
        db().insertOrUpdate(List.of(server));
        ServerDetailsActivity details = Robolectric.buildActivity(ServerDetailsActivity.class,
                new Intent().putExtra(ServerDetailsActivity.ID, 1L)).setup().get();
        TextView result = details.findViewById(R.id.pingDetailsTV);
        waitFor(() -> result.getVisibility() == View.VISIBLE);
        assertEquals(details.getString(R.string.ping_bug), result.getText().toString());
    }

    @Test
    public void dotsStopOnceTheResultArrivesOrTheDialogIsDismissed() throws Exception {
        ServerListActivity activity = Robolectric.setupActivity(ServerListActivity.class);
        // The first dialog is dismissed before any ping. The second pings the loopback address and
        // gets a result.
        new PingDialog(activity).show();
        Dialog dismissed = latestDialog();
        dismissed.dismiss();
        PingDialog answered = new PingDialog(activity);
        answered.show();
        answered.ping("Japan", "127.0.0.11");
        Dialog shown = latestDialog();

        waitFor(() -> !text(shown, R.id.ping11TV).isEmpty());
        // The dots text of both dialogs is captured, then 1.5 s pass and the looper is idled.
        // Unchanged text shows the animation has stopped in both.
        String[] dots = {text(dismissed, R.id.pingDotsTV), text(shown, R.id.pingDotsTV)};
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(dots, new String[]{text(dismissed, R.id.pingDotsTV), text(shown, R.id.pingDotsTV)});
    }

    @Test
    public void everyOutputLineReachesTheHandlerOnTheMainThread() throws Exception {
        List<Boolean> onMainThread = new ArrayList<>();
        String[] output = new String[1];
        // The handler records, for each progress line, whether it ran on the main looper.
        new PingRequestTask(new IPingResponseHandler() {
            public void pingProgressLineResponse(String line) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
            public void pingResponse(String response) {
                output[0] = response;
            }
            public void pingResponseException(PingParams params, Exception exception) {
            }
        }).execute("Japan", "127.0.0.11");

        waitFor(() -> output[0] != null);
        // There is one progress callback for each line of the final output.
        assertEquals(output[0].split("\n").length, onMainThread.size());
        assertTrue(onMainThread.toString(), !onMainThread.contains(false));
    }
}
