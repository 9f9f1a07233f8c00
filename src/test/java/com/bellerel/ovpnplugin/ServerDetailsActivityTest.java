/*
 * Checks the server details screen: the fields it shows for one stored row, and the two paths its
 * import button takes. When an activity is registered for the OpenVPN profile MIME type and
 * external storage is mounted, import writes the row's config to "<host>.ovpn" in the external
 * files directory. It then starts that activity for a result, passing the file URI and the MIME
 * type. When that activity is missing, import shows an install dialog, and the dialog's positive
 * button starts the store. checkActivities(true) makes Robolectric throw when a started intent
 * resolves to no activity, so the activity must be registered before the click.
 */
package com.bellerel.ovpnplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bellerel.ovpnplugin.activity.ServerDetailsActivity;
import com.bellerel.ovpnplugin.model.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServerDetailsActivityTest extends AppTestBase {

    /**
     * Builds the screen through its full lifecycle and passes the row id in the ID extra.
     */
    private ServerDetailsActivity open(long id) {
        return Robolectric.buildActivity(ServerDetailsActivity.class,
                new Intent().putExtra(ServerDetailsActivity.ID, id)).setup().get();
    }

    private static String text(ServerDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheServerAndImportHandsItsProfileToOpenVPN() throws Exception {
        storeSample();
        ComponentName openVpn = new ComponentName(ServerDetailsActivity.OPENVPN_PKG_NAME, ServerDetailsActivity.OPENVPN_CLASS_NAME);
        IntentFilter profiles = new IntentFilter(Intent.ACTION_VIEW, ServerDetailsActivity.OPENVPN_MIME_TYPE);
        profiles.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(openVpn);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(openVpn, profiles);
        shadowOf(app()).checkActivities(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stored row is read before the screen opens, so its config text can be compared with
        // the written file.
        Server server = db().getRow(2);
        ServerDetailsActivity activity = open(2);

        assertEquals("Korea Republic of", text(activity, R.id.tvCountry));
        assertEquals("vpn102", text(activity, R.id.tvHostName));
        assertEquals("127.0.0.12", text(activity, R.id.tvIp));
        assertEquals("443", text(activity, R.id.tvPort));
        assertEquals("845120", text(activity, R.id.tvScore));
        // Speed and total traffic are shown with units, while uptime is shown as a bare number.
        assertEquals("42.01 MB", text(activity, R.id.tvSpeedPing));
        assertEquals("12", text(activity, R.id.tvVpnSessions));
        assertEquals("86400000", text(activity, R.id.tvUpTime));
        assertEquals("54012", text(activity, R.id.tvTotalUsers));
        assertEquals("123 GB", text(activity, R.id.tvTotalTraffic));
        assertEquals("2weeks", text(activity, R.id.tvLogType));
        assertEquals("Kim", text(activity, R.id.tvOperator));

        activity.findViewById(R.id.btnImportConfig).performClick();

        File profile = new File(activity.getExternalFilesDir(null), "vpn102.ovpn");
        // The file's bytes, decoded as UTF-8, must equal the stored config exactly.
        assertEquals(server.openvpnConfigData, new String(Files.readAllBytes(profile.toPath()), "UTF-8"));
        // Import starts OpenVPN for a result, so the intent sits in the for-result queue, not the
        // plain started queue.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ServerDetailsActivity.OPENVPN_CLASS_NAME, started.getComponent().getClassName());
        assertEquals(Uri.fromFile(profile), started.getData());
        assertEquals(ServerDetailsActivity.OPENVPN_MIME_TYPE, started.getType());
    }

    @Test
    public void withoutOpenVPNOrStorageTheInstallDialogOpensTheStore() throws Exception {
        storeSample();
        shadowOf(app()).checkActivities(true);
        ServerDetailsActivity activity = open(1);

        activity.findViewById(R.id.btnImportConfig).performClick();
        MaterialDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.install_openvpn), dialog.getTitleView().getText().toString());

        // Checking is turned off before the store button is clicked. No activity is registered for
        // the market intent, so it is recorded instead of throwing.
        shadowOf(app()).checkActivities(false);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.parse(ServerDetailsActivity.OVPN_MARKET_URI), store.getData());
        // This test never marks external storage as mounted, yet the profile is still written,
        // into the internal files directory.
        assertTrue(new File(activity.getFilesDir(), "vpn101.ovpn").exists());
    }
}
