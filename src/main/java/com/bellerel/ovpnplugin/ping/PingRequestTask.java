/*
 * Runs the system ping binary with five echo requests against one address on a background thread.
 * It passes each output line to the handler as it arrives, then delivers either the whole text or
 * the caught exception. doInBackground returns Object so that one result can carry either a String
 * or an Exception, and onPostExecute tells them apart with instanceof. Country and address are
 * kept in fields so that the failure callback can rebuild PingParams.
 */
package com.bellerel.ovpnplugin.ping;

import android.os.AsyncTask;

import com.bellerel.ovpnplugin.helpers.logcat.Logcat;
import com.bellerel.ovpnplugin.model.PingParams;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Task for ping servers
 */
public class PingRequestTask extends AsyncTask<String, String, Object> {
    private final String TAG = getClass().getName();
    private final IPingResponseHandler mHandler;
    private String mCountry;
    private String mIpAddress;

    public PingRequestTask(IPingResponseHandler handler) {
        mHandler = handler;
    }

    @Override
    protected Object doInBackground(String... params) {
        // execute must receive the country first and the address second; with fewer than two
        // strings this indexing throws outside the try, so no handler callback runs.
        mCountry = params[0];
        mIpAddress = params[1];

        String line;
        Process process = null;
        try {
            // A blank address is refused, and so is one starting with "-", which ping would
            // otherwise read as an option; the exception is returned like any other failure.
            if (mIpAddress == null || mIpAddress.trim().isEmpty() || mIpAddress.startsWith("-"))
                throw new IllegalArgumentException("Invalid address: " + mIpAddress);
            // Each array element reaches ping as exactly one argument, so the address is never
            // split on spaces.
            process = Runtime.getRuntime().exec(new String[] {"/system/bin/ping", "-c", "5", mIpAddress});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuffer output = new StringBuffer();

            while ((line = reader.readLine()) != null) {
                // Hands the line to onProgressUpdate on the UI thread while reading continues.
                publishProgress(line);
                output.append(line + "\n");
            }

            reader.close();
            return output.toString();
        } catch (Exception e) {
            // Returned rather than thrown so that it reaches onPostExecute as the result.
            return e;
        } finally {
            // Destroying the process also closes its streams, after a read error too.
            if (process != null) process.destroy();
        }
    }

    @Override
    protected void onProgressUpdate(String... line) {
        Logcat.i(TAG, "Line: " + line[0]);
        if (mHandler != null && line != null) mHandler.pingProgressLineResponse(line[0]);
    }

    @Override
    protected void onPostExecute(Object response) {
        // Any non-String result goes to the failure callback together with the stored country and
        // address.
        if (response instanceof String) mHandler.pingResponse((String)response);
        else mHandler.pingResponseException(new PingParams(mCountry, mIpAddress), (Exception)response);
    }
}
