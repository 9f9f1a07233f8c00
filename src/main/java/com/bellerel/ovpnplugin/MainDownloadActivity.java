/*
 * Shows a screen that downloads the VPN server list in a background service and then moves on to
 * the server list. The button starts VPNServersDownloadService with the GET_SERVERS extra. The
 * service broadcasts on its INTENT_FILTER action, and the receiver hands each message to
 * handleMessage on the main thread. handleMessage updates the progress wheel, shows an error, or
 * opens the server list once the database holds rows. The receiver is registered during onCreate
 * and unregistered in onDestroy, so those two calls must stay paired.
 */
package com.bellerel.ovpnplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bellerel.ovpnplugin.activity.BaseActivity;
import com.bellerel.ovpnplugin.activity.ServerListActivity;
import com.bellerel.ovpnplugin.helpers.db.SQLiteOvpnDBHelper;
import com.bellerel.ovpnplugin.helpers.logcat.Logcat;
import com.bellerel.ovpnplugin.helpers.text.TextHelper;
import com.bellerel.ovpnplugin.progress.ProgressWheel;
import com.bellerel.ovpnplugin.service.CommandType;
import com.bellerel.ovpnplugin.service.VPNServersDownloadService;

public class MainDownloadActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * Used both as the log tag and as the screen name passed to googleAnalyticsAppView.
     */
    private static String TAG = MainDownloadActivity.class.getName();
    private ProgressWheel mProgressWheel;
    private BroadcastReceiver mMessageReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_activity);

        // initializeLayout also registers the broadcast receiver, so it has to run during onCreate
        // for the unregister in onDestroy to be valid.
        initializeLayout();
        initializeToolbar();
        googleAnalyticsAppView(TAG);
    }

    /**
     * Initialize the toolbar, add listeners.
     */
    private void initializeToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.inflateMenu(R.menu.base);

    }

    /**
     * Init download and progress elements.
     */
    private void initializeLayout() {
        mProgressWheel = (ProgressWheel) findViewById(R.id.pw_spinner);

        Button b = (Button) findViewById(R.id.downloadServersDataBnt);
        TextHelper.setButtonFont(this, b);

        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                downloadServersData();
            }
        });

        // Created on the main thread during onCreate, so every Runnable posted to it runs on the
        // UI thread, where the progress wheel and toasts can be touched.
        final Handler handler = new Handler();
        /*
         * Receive and handle messages from the servers list download service.
         */
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                Logcat.d(TAG, "Got message");

                // Each broadcast is handled first, and the service is asked to stop only
                // afterwards.
                handler.post(new Runnable() {
                    public void run() {
                        handleMessage(intent);
                        // stop service
                        Intent i = new Intent(MainDownloadActivity.this, VPNServersDownloadService.class);
                        stopService(i);
                    }
                });

            }
        };

        // register receiver in activity
        registerReceiver(mMessageReceiver, new IntentFilter(VPNServersDownloadService.INTENT_FILTER));


    }

    @Override
    protected void onResume() {
        super.onResume();

        // This check runs on every resume, so once any server row is stored the download screen is
        // skipped straight to the list.
        if (SQLiteOvpnDBHelper.Instance(this).anyRowExists()) {
            startServerListActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mMessageReceiver);
    }

    /**
     * Download servers data.
     */
    public void downloadServersData() {
        Logcat.i(TAG, "onClick_DownloadServersData");
        googleAnalyticsEvent("Download servers data", "onClick", null);
        Toast.makeText(this, getString(R.string.start_downloading), Toast.LENGTH_SHORT).show();

        // service
        Intent i = new Intent(this, VPNServersDownloadService.class);
        // The true GET_SERVERS extra is what tells the service to fetch the servers.
        i.putExtra(VPNServersDownloadService.GET_SERVERS, true);
        startService(i);
    }

    /**
     * Start server list activity in a new, cleared task.
     */
    private void startServerListActivity() {
        Intent i = new Intent(MainDownloadActivity.this, ServerListActivity.class);
        // NEW_TASK together with CLEAR_TASK drops this activity from the stack, so pressing back
        // from the list does not return to the download screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }


    private void handleMessage(Intent msg) {
        Bundle resultData = msg.getExtras();
        // A message without COMMAND_TYPE reads as 0 and is handled only if a case below has that
        // value.
        switch (resultData.getInt(VPNServersDownloadService.COMMAND_TYPE, 0)) {
            case CommandType.ERROR: {
                Toast.makeText(this, R.string.download_error, Toast.LENGTH_LONG).show();

                // show error
                if (mProgressWheel != null) {
                    mProgressWheel.setDescriptionText(getText(R.string.error).toString());
                }
                break;
            }
            case CommandType.DOWNLOADED: {
                // show servers list
                if (SQLiteOvpnDBHelper.Instance(this).anyRowExists()) {

                    startServerListActivity();

                }
                break;
            }
            case CommandType.UPDATE_PROGRESS: {

                int progress = resultData.getInt(VPNServersDownloadService.PROGRESS);

                if (mProgressWheel != null) {
                    // Converts a percentage into wheel degrees, multiplying before dividing to
                    // keep integer precision: 50 becomes 50*360/100 = 180, and 33 becomes
                    // 11880/100 = 118.
                    mProgressWheel.setProgress(progress * 360 / 100);
                    mProgressWheel.setProgressText(progress + "%");
                    mProgressWheel.setDescriptionText(getText(R.string.downloading_dot).toString());
                }
                break;
            }
        }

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
