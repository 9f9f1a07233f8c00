package com.bellerel.ovpnplugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bellerel.ovpnplugin.helpers.db.SQLiteOvpnDBHelper;
import com.bellerel.ovpnplugin.helpers.parser.CsvServerParser;
import com.bellerel.ovpnplugin.model.Server;
import com.bellerel.ovpnplugin.service.VPNServersDownloadService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared set-up: the sample server list, the database singleton, and waiting on background work. */
public abstract class AppTestBase {
    protected static final File SAMPLE = new File("stubs/server/vpn_servers.csv");

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected SQLiteOvpnDBHelper db() {
        return SQLiteOvpnDBHelper.Instance(app());
    }

    /** The sample list, parsed the way the download service parses a download. */
    protected static List<Server> sampleServers() throws Exception {
        return CsvServerParser.Parse(new String(Files.readAllBytes(SAMPLE.toPath()), StandardCharsets.UTF_8));
    }

    /** Stores the sample list the way the download service does. */
    protected void storeSample() throws Exception {
        db().insertOrUpdate(sampleServers());
    }

    /** Runs the service that the app last started, as the OS would, on the intent it was given. */
    protected void runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertTrue(intent.getBooleanExtra(VPNServersDownloadService.GET_SERVERS, false));
        Robolectric.buildIntentService(VPNServersDownloadService.class, intent).create().startCommand(0, 1);
    }

    /** Idles the main looper until the condition holds, for work that runs on other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Reads a private field, for view state that the app sets but never reads back. */
    protected static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @After
    public void closeDatabase() throws Exception {
        Field instance = SQLiteOvpnDBHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((SQLiteOvpnDBHelper) instance.get(null)).close();
        instance.set(null, null);
    }
}
