/*
 * Shows one stored VPN server, looked up by the row id passed in the ID extra, and lets the user
 * import its configuration into the external VPN app. onCreate loads the Server row, fills the
 * labelled text views and starts a PingRequestTask. The ping callbacks replace the spinner with
 * either the average ping or an error text. The import button writes the server's config text to a
 * hostName.ovpn file in app storage and opens it with an explicit intent aimed at the package and
 * class held in the constants. If that app is missing, an install dialog is shown instead.
 */
package com.bellerel.ovpnplugin.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bellerel.ovpnplugin.R;
import com.bellerel.ovpnplugin.dialog.InstallOpenVPNDialog;
import com.bellerel.ovpnplugin.helpers.db.SQLiteOvpnDBHelper;
import com.bellerel.ovpnplugin.helpers.logcat.Logcat;
import com.bellerel.ovpnplugin.helpers.parser.PingParser;
import com.bellerel.ovpnplugin.helpers.text.TextHelper;
import com.bellerel.ovpnplugin.model.PingParams;
import com.bellerel.ovpnplugin.model.Server;
import com.bellerel.ovpnplugin.ping.IPingResponseHandler;
import com.bellerel.ovpnplugin.ping.PingRequestTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ServerDetailsActivity extends BaseActivity implements View.OnClickListener, IPingResponseHandler, Toolbar.OnMenuItemClickListener {
    /**
     * This is the intent extra key for the database row id; when it is absent, -1 is passed to
     * getRow.
     */
    public static final String ID = "id";
    public static final String OPENVPN_CLASS_NAME = "net.openvpn.openvpn.OpenVPNAttachmentReceiver";
    public static final String OPENVPN_PKG_NAME = "net.openvpn.openvpn";
    public static final String OVPN_MARKET_URI = "market://details?id=net.openvpn.openvpn";
    public static final String OPENVPN_MIME_TYPE = "application/x-openvpn-profile";
    public static final String OPENVPN_PLAY_URI = "http://play.google.com/store/apps/details?id=net.openvpn.openvpn";
    /**
     * Request code passed to startActivityForResult when launching the external VPN app.
     */
    public static final int OPENVPN_REQUEST_CODE = 10002;
    private static final String TAG = ServerDetailsActivity.class.getName();

    /**
     * Set in onCreate before initializeLayout runs; the layout code reads its fields directly.
     */
    private Server mServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server_details);
        // get id
        long id = getIntent().getLongExtra(ID, -1);
        // get server model
        mServer = SQLiteOvpnDBHelper.Instance(this).getRow(id);

        initializeLayout();

        initializeToolbar();

        googleAnalyticsAppView(TAG);
    }

    private void initializeLayout() {
        Button importButton = (Button) findViewById(R.id.btnImportConfig);
        TextHelper.setButtonFont(this, importButton);
        importButton.setOnClickListener(this);

        // Maps each view id to its display text; the anonymous subclass's initializer fills it
        // when created, so mServer must already be loaded here.
        SparseArray<String> textViewsValues = new SparseArray<String>() {{
            put(R.id.tvCountry, mServer.countryLong);
            put(R.id.tvHostName, mServer.hostName);
            put(R.id.tvIp, mServer.ip);
            put(R.id.tvPort, String.valueOf(mServer.port));
            put(R.id.tvScore, String.valueOf(mServer.score));
            put(R.id.tvSpeedPing, FormatSize(mServer.speed));
            put(R.id.tvVpnSessions, String.valueOf(mServer.numVPNSessions));
            put(R.id.tvUpTime, String.valueOf(mServer.uptime));
            put(R.id.tvTotalUsers, String.valueOf(mServer.totalUsers));
            // totalTraffic is stored as text and parsed to a long before formatting, so a
            // non-numeric value throws NumberFormatException here.
            put(R.id.tvTotalTraffic, FormatSize(Long.parseLong(mServer.totalTraffic)));
            put(R.id.tvLogType, mServer.logType);
            put(R.id.tvOperator, mServer.operator);
        }};

        // Each mapped view gets the shared font and its text; looking views up by key means the
        // ids must exist in activity_server_details.
        for (int i = 0; i < textViewsValues.size(); i++) {
            int key = textViewsValues.keyAt(i);
            TextView textView = (TextView) findViewById(key);
            TextHelper.setTextViewFont(this, textView);
            textView.setText(textViewsValues.get(key));
        }

        // Runs asynchronously; its results come back through pingResponse or pingResponseException
        // below.
        new PingRequestTask(this).execute(new String[]{mServer.countryLong, mServer.ip});
    }

    private void initializeToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_server_details);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.inflateMenu(R.menu.base);
    }

    /**
     * Turns a byte count into a short readable size with units, following the device's formatting
     * rules.
     */
    private String FormatSize(long size) {

        return Formatter.formatFileSize(this, size);
    }

    /**
     * Import openvpn config. and open in OpenVPN
     */
    public void importToOpenVPNConnect() {
        if (mServer != null) {
            googleAnalyticsEvent("Import to OpenVPN Connect", "onClick", null);
            try {

                Logcat.i(TAG, "HostName: " + mServer.hostName + " Config: " + mServer.openvpnConfigData);

                // The file name is the host name plus .ovpn; createNewFile keeps an existing file,
                // and the FileOutputStream below truncates it, so importing again overwrites the
                // old profile.
                File file = getServerStorageDir(mServer.hostName);
                file.createNewFile();

                try {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    try {
                        // The config text is written as UTF-8 bytes.
                        outputStream.write(mServer.openvpnConfigData.getBytes("UTF-8"));
                    } finally {
                        // The file is written and closed before launch so OpenVPN reads the
                        // complete profile; a failed write closes it too.
                        outputStream.close();
                    }

                    startOvpnActivity(file.getPath());

                } catch (Exception e) {
                    Logcat.e(TAG, "Output stream exception", e.fillInStackTrace());
                    Toast.makeText(this, R.string.import_error, Toast.LENGTH_LONG).show();
                }

            } catch (IOException e) {
                Logcat.e(TAG, "Create file exception", e.fillInStackTrace());
                Toast.makeText(this, R.string.import_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startOvpnActivity(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The explicit component sends the profile straight to the named receiver class rather
        // than letting the system choose a handler for the MIME type.
        intent.setComponent(new ComponentName(OPENVPN_PKG_NAME, OPENVPN_CLASS_NAME));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uri.fromFile produces a file: URI that points at the profile just written.
        intent.setDataAndType(Uri.fromFile(new File(filePath)), OPENVPN_MIME_TYPE);

        try {
            startActivityForResult(intent, OPENVPN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            showAlertDialogInstallOpenVPN();
            Logcat.e(TAG, "Unable to start Activity", e.fillInStackTrace());
        }
    }

    private void showAlertDialogInstallOpenVPN() {
        InstallOpenVPNDialog.showDialog(this);
    }

    private File getServerStorageDir(String fileName) {
        File file = null;
        // The suffix is added before the name is wrapped in File.getName, which drops any
        // directory parts: a host name "a/b" yields "b.ovpn" inside the chosen directory.
        fileName += ".ovpn";

        File path;
        // The app-specific external directory is preferred when it is mounted, with internal files
        // storage as the fallback.
        if (isExternalStorageWritable()) {
            path = getExternalFilesDir(null);
        } else {
            path = getFilesDir();
        }

        // A null directory makes this method return null instead of a File.
        if (path == null) {
            Logcat.e("Storage", "Cannot write file to storage.");
        } else {
            file = new File(path, new File(fileName).getName());
        }

        return file;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; read-only or absent media make this false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onClick(View view) {

        // The import button is the only view that registers this activity as its click listener.
        importToOpenVPNConnect();

    }

    /**
     * Shared by the success and failure paths, so the spinner always ends hidden and the text
     * shown.
     */
    private void setPing(String pingMsg) {
        ((TextView) findViewById(R.id.pingDetailsTV)).setText(pingMsg);
        findViewById(R.id.pingDetailsPB).setVisibility(View.GONE);
        findViewById(R.id.pingDetailsTV).setVisibility(View.VISIBLE);
    }

    @Override
    public void pingResponse(String ping) {
        Logcat.i(TAG, "pingResponse: " + ping);
        PingParser pingParser = new PingParser(mServer.countryLong, mServer.ip);
        try {
            // Any parse failure, including output without usable timings, falls to the catch and
            // shows the ping_bug text.
            pingParser.Parse(ping);
            double avg = pingParser.getPing().avg;
            // The cast truncates the average: 23.8 ms shows as "23 ms".
            setPing(String.format("%d ms", (int) avg));
        } catch (Exception e) {
            setPing(getString(R.string.ping_bug));
        }
    }

    @Override
    public void pingProgressLineResponse(String line) {

    }

    @Override
    public void pingResponseException(PingParams pingParams, Exception e) {
        setPing(getString(R.string.ping_bug));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuRateNow: {
                googleAnalyticsEvent("Menu rate now dialog", "onClick", null);
                showRateNowDialog();
                break;
            }
            case R.id.menuAbout: {
                googleAnalyticsEvent("Menu show about dialog", "onClick", null);
                showAboutDialog();
                break;
            }
        }
        // Returns the base class's result for the same item once the rate or about dialog has been
        // shown.
        return super.onOptionsItemSelected(item);
    }
}
