/*
 * Drives MainDownloadActivity under Robolectric. The app's download request is run as the intent
 * service against a local HTTP stub or a raw socket. Each test then checks the toast, the wheel's
 * private fields, the next started activity and the database. waitFor bridges the background
 * download and the main looper. AppTestBase closes the database singleton after each test.
 */
package com.bellerel.ovpnplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Button;

import com.bellerel.ovpnplugin.activity.ServerListActivity;
import com.bellerel.ovpnplugin.helpers.db.SQLiteOvpnDBHelper;
import com.bellerel.ovpnplugin.progress.ProgressWheel;
import com.bellerel.ovpnplugin.service.VPNServersDownloadService;
import com.bellerel.ovpnplugin.stub.ServerListApiStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainDownloadActivityTest extends AppTestBase {
    private ServerListApiStub mApi;

    /**
     * Stops the stub and clears the property, so a later test does not point at a stopped server.
     */
    @After
    public void stopApi() {
        if (mApi != null) mApi.stop();
        System.clearProperty("vpn.servers.api");
    }

    /**
     * Starts the stub serving the given file and sets the property before the activity is created.
     */
    private MainDownloadActivity startWithApi(File csv) throws Exception {
        mApi = new ServerListApiStub(csv);
        System.setProperty("vpn.servers.api", mApi.url());
        return Robolectric.setupActivity(MainDownloadActivity.class);
    }

    @Test
    public void launcherShowsToolbarMenuWheelAndDownloadButton() {
        MainDownloadActivity activity = Robolectric.setupActivity(MainDownloadActivity.class);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        assertEquals("Rate now", menu.findItem(R.id.menuRateNow).getTitle());
        assertEquals("About", menu.findItem(R.id.menuAbout).getTitle());
        assertNotNull(activity.findViewById(R.id.pw_spinner));
        assertEquals("Download", ((Button) activity.findViewById(R.id.downloadServersDataBnt)).getText().toString());
        // No activity is started because nothing is stored yet in this test.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadStoresEveryWellFormedServerAndOpensTheList() throws Exception {
        MainDownloadActivity activity = startWithApi(SAMPLE);

        activity.findViewById(R.id.downloadServersDataBnt).performClick();
        assertEquals(activity.getString(R.string.start_downloading), ShadowToast.getTextOfLatestToast());
        // Robolectric only records the service start, so runStartedService runs it here.
        runStartedService();
        // peek leaves the intent in place for getNextStartedActivity below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(ServerListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The empty filter matches all 5 stored servers.
        assertEquals(5, db().getAllRows("score", SQLiteOvpnDBHelper.EOrder.DESC, "").getCount());
    }

    @Test
    public void downloadOfAMegabyteShowsFullProgressOnTheWheel() throws Exception {
        // Builds a list of over a megabyte: the two header lines, then 900 copies of the first
        // server line, each with its own host name and a 1200-character message, then the "*"
        // footer.
        List<String> lines = Files.readAllLines(SAMPLE.toPath());
        File big = File.createTempFile("big", ".csv");
        big.deleteOnExit();
        try (PrintWriter out = new PrintWriter(big)) {
            out.println(lines.get(0) + "\n" + lines.get(1));
            String longMessage = ",Tanaka," + new String(new char[1200]).replace('\0', 'm') + ",";
            // Each copy needs its own host name, or insertOrUpdate would collapse all 900 into one
            // row.
            for (int i = 0; i < 900; i++) out.println(lines.get(2).replace("vpn101,", "host" + i + ",").replace(",Tanaka,,", longMessage));
            out.println("*");
        }
        MainDownloadActivity activity = startWithApi(big);
        activity.downloadServersData();
        runStartedService();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        ProgressWheel wheel = activity.findViewById(R.id.pw_spinner);
        // After the download, the wheel shows "100%" and a 360-degree sweep, a full circle.
        assertEquals("100%", field(wheel, "mProgressText"));
        assertEquals(360, field(wheel, "mProgress"));
        assertEquals(900, db().getAllRows("score", SQLiteOvpnDBHelper.EOrder.DESC, "").getCount());
    }

    @Test
    public void failedOrEmptyDownloadShowsTheErrorAndStays() throws Exception {
        // Two failures are tried in turn: a file that does not exist and an empty file.
        File empty = File.createTempFile("empty", ".csv");
        empty.deleteOnExit();
        for (File csv : new File[]{new File("missing.csv"), empty}) {
            MainDownloadActivity activity = startWithApi(csv);
            activity.downloadServersData();
            runStartedService();
            String error = activity.getString(R.string.error);
            ProgressWheel wheel = activity.findViewById(R.id.pw_spinner);
            // Waits until the wheel's description turns to the error text.
            waitFor(() -> error.equals(field(wheel, "mDescriptionText")));
            assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(db().anyRowExists());
            // Each pass makes a new stub, and @After stops only the last one, so this stops the
            // current stub before the next pass.
            mApi.stop();
        }
    }

    @Test
    public void downloadCutOffPartWayStoresNothingAndShowsTheError() throws Exception {
        // A raw loopback socket with a backlog of 1 reads the request up to its blank line. It
        // then announces twice the sample's length but sends only one copy and closes, so the
        // client meets the end of the stream early. Its exceptions are ignored because the test
        // only checks the app side.
        byte[] part = Files.readAllBytes(SAMPLE.toPath());
        try (ServerSocket api = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = api.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!request.readLine().isEmpty()) ;
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + 2 * part.length + "\r\n\r\n").getBytes());
                    s.getOutputStream().write(part);
                } catch (Exception e) {
                }
            }).start();
            System.setProperty("vpn.servers.api", "http://127.0.0.1:" + api.getLocalPort() + "/api/iphone/");
            MainDownloadActivity activity = Robolectric.setupActivity(MainDownloadActivity.class);
            // Calls getServersList directly on a created service, with no intent.
            Robolectric.buildIntentService(VPNServersDownloadService.class).create().get().getServersList();
            // Runs the UI updates posted to the main looper before the checks.
            shadowOf(activity.getMainLooper()).idle();

            assertEquals(activity.getString(R.string.error), field(activity.findViewById(R.id.pw_spinner), "mDescriptionText"));
            assertNull(shadowOf(activity).getNextStartedActivity());
            // A cut-off body must store no rows, not a partial list.
            assertFalse(db().anyRowExists());
        }
    }

    @Test
    public void laterStartWithStoredRowsGoesStraightToTheList() throws Exception {
        // With rows already stored, setup alone starts the server list.
        storeSample();
        ActivityController<MainDownloadActivity> controller = Robolectric.buildActivity(MainDownloadActivity.class).setup();
        assertEquals(ServerListActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(db().anyRowExists());
    }
}
