/*
 * Downloads the server list over HTTP on the IntentService worker thread and shows progress in a
 * notification, also relaying it as broadcasts. It then parses the body as CSV into Server objects
 * and stores them in the database. onHandleIntent starts a run only when the GET_SERVERS extra is
 * true and the static mDownloading flag is clear. Progress goes through progressUpdate, which
 * updates the notification and broadcasts UPDATE_PROGRESS. Outcomes go through downloadEnd
 * (DOWNLOADED) or downloadException (ERROR), which share the notification ID and the INTENT_FILTER
 * action.
 */
package com.bellerel.ovpnplugin.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.bellerel.ovpnplugin.R;
import com.bellerel.ovpnplugin.config.Preferences;
import com.bellerel.ovpnplugin.helpers.db.SQLiteOvpnDBHelper;
import com.bellerel.ovpnplugin.helpers.logcat.Logcat;
import com.bellerel.ovpnplugin.helpers.parser.CsvServerParser;
import com.bellerel.ovpnplugin.model.Server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class for updating VpnGate servers by http
 */
public class VPNServersDownloadService extends IntentService {
    private static final String TAG = VPNServersDownloadService.class.getName();

    // Command for servers update
    public static final String GET_SERVERS = "getServersList";

    // vpngate api file
    public static final String VPN_SERVERS_DATA_API = "http://www.vpngate.net/api/iphone/";

    // Download command type name
    public static final String COMMAND_TYPE = "command_type";
    // Progress state name in intent
    public static final String PROGRESS = "progress";

    /**
     * Action of every broadcast this service sends; receivers must register for this exact string.
     */
    public static final String INTENT_FILTER = "trololololo";

    // Notification id
    private static final int ID = 123456;
    /**
     * Assumed body size, used as the percent denominator because the response length is never
     * read; for example, 524288 bytes gives 50%.
     */
    private static final double ContentLength = 1024D * 1024D; // 1mb
    // download percent offset for notification update
    private static final int PERCENT_OFFSET = 5;

    /**
     * Static, so it is shared by every instance of this service; getServersList sets it at the
     * start and clears it before reporting a result.
     */
    private static boolean mDownloading = false;

    public VPNServersDownloadService() {
        super("VPNServersDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request that arrives while the flag is set is dropped, not deferred.
        if (intent.getBooleanExtra(GET_SERVERS, false) && !mDownloading) getServersList();
    }

    /**
     * http request to vpngate api
     */
    public void getServersList() {
        Logcat.i(TAG, "getServersList");
        mDownloading = true;

        DefaultHttpClient http = new DefaultHttpClient();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Last percent that was reported, used to throttle notification updates.
        int tempPercent = 0;

        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.ovpn_servers_list))
                .setContentText(getString(R.string.download_in_progress))
                .setSmallIcon(R.drawable.ic_action_download);

        Toast.makeText(this, R.string.downloading_servers_started, Toast.LENGTH_LONG).show();

        try {
            HttpGet httpMethod = new HttpGet();
            // The system property "vpn.servers.api", when set, replaces the default endpoint.
            httpMethod.setURI(new URI(System.getProperty("vpn.servers.api", VPN_SERVERS_DATA_API)));

            HttpResponse response = http.execute(httpMethod);
            int responseCode = response.getStatusLine().getStatusCode();
            // Thrown so that a non-200 status takes the same error path as network failures.
            if (responseCode != HttpStatus.SC_OK)
                throw new HttpException("Http response error: " + responseCode);
            HttpEntity entity = response.getEntity();
            // With no entity the buffer stays empty; it is still parsed below, and an empty server
            // list is reported as an error.
            if (entity != null) {
                InputStream is = entity.getContent();
                byte[] data = new byte[16384];
                int nRead;
                int percent;

                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                    // Example: after the first 16384-byte chunk, 16384 / 1048576 * 100 = 1.5625,
                    // which truncates to 1.
                    percent = (int)(buffer.size() / ContentLength * 100.0);
                    if (percent > 100) percent = 100;
                    // Skips the update unless the percent is more than 5 above the last reported
                    // one. For example, after 0 the value 5 is skipped and 6 is reported. Once the
                    // cap is reached, 100 is reported for every further chunk.
                    if (tempPercent + PERCENT_OFFSET >= percent && percent != 100) continue;

                    // The assignment records the reported value as the new throttle base.
                    progressUpdate(mNotifyManager, mBuilder, ID, (tempPercent = percent));
                }
            }
            buffer.flush();
            buffer.close();
        } catch (Exception e) {
            downloadException("Error", e, mNotifyManager, mBuilder);
            // A failed download is not parsed: a partial list would be stored and reported too.
            mDownloading = false;
            return;
        } finally {
            // Runs on success and also after the return in the catch, so connections are released
            // either way.
            http.getConnectionManager().shutdown();
        }

        // Starts as an empty list, so an encoding failure also falls into the empty-list branch
        // below and sends a second ERROR broadcast.
        List<Server> servers = new ArrayList<>();
        try {
            // Decoded as UTF-8 whatever charset the response declares.
            servers = CsvServerParser.Parse(buffer.toString("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            downloadException("ParseAppend exception", e, mNotifyManager, mBuilder);
        }
        mDownloading = false;

        // Only a non-empty list is written to the database; an empty one is reported as an error
        // whose exception carries the message.
        if (servers.size() > 0) {
            SQLiteOvpnDBHelper.Instance(this).insertOrUpdate(servers);
            downloadEnd(mNotifyManager, mBuilder);
        }
        else {
            downloadException("ParseAppend exception", new NegativeArraySizeException("Servers array size < 1"), mNotifyManager, mBuilder);
        }
    }

    /**
     * Download completed: updates notification, stores update time and broadcasts result
     * @param notifyManager notification manager
     * @param builder notification builder
     */
    private void downloadEnd(NotificationManager notifyManager, NotificationCompat.Builder builder) {
        // A zero maximum removes the progress bar from the notification.
        builder.setContentText(getString(R.string.download_complete)).setProgress(0, 0, false);
        notifyManager.notify(ID, builder.build());
        // The last-update time, in epoch milliseconds, is stored only after a successful download.
        Preferences.setLastServerUpdate(this, new Date().getTime());
        sendResultMessage(CommandType.DOWNLOADED);
    }

    /**
     * Exception on downloading servers
     * @param message message
     * @param e exception
     * @param notifyManager notification manager
     * @param builder notification builder
     */
    private void downloadException(String message, Exception e, NotificationManager notifyManager, NotificationCompat.Builder builder) {
        Logcat.e(TAG, message, e);
        builder.setContentText(getString(R.string.download_error)).setProgress(0, 0, false);
        notifyManager.notify(ID, builder.build());
        sendResultMessage(CommandType.ERROR);
    }

    /**
     * Update download progress in notification manager
     * @param percent current percent download
     * @param id notification id
     */
    private void progressUpdate(NotificationManager mNotifyManager, NotificationCompat.Builder mBuilder, int id, int percent) {
        Logcat.i(TAG, "Update percent: " + percent + "%");
        // A maximum of 100 lets the percent be used directly as the bar value.
        mBuilder.setProgress(100, percent, false);
        mNotifyManager.notify(id, mBuilder.build());

        sendUpdateMessage(percent);
    }

    /**
     * Send broadcast update message with progress bar value
     * @param progress progress
     */
    private void sendUpdateMessage(int progress) {
        Logcat.d(TAG, "Broadcasting update message: " + progress);
        Intent intent = new Intent(INTENT_FILTER);
        // Progress broadcasts also carry the PROGRESS extra; result broadcasts carry only
        // COMMAND_TYPE.
        intent.putExtra(COMMAND_TYPE, CommandType.UPDATE_PROGRESS);
        intent.putExtra(PROGRESS, progress);
        sendBroadcast(intent);
    }

    /**
     * Send broadcast result downloading message
     * @param commandType state type
     */
    private void sendResultMessage(int commandType) {
        Logcat.d(TAG, "Broadcasting result message: " + commandType);
        Intent intent = new Intent(INTENT_FILTER);
        intent.putExtra(COMMAND_TYPE, commandType);
        sendBroadcast(intent);
    }
}
