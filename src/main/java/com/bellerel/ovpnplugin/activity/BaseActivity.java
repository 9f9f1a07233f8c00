package com.bellerel.ovpnplugin.activity;

import android.support.v7.app.AppCompatActivity;

import com.bellerel.ovpnplugin.dialog.AboutDialog;
import com.bellerel.ovpnplugin.helpers.logcat.Logcat;
import com.bellerel.ovpnplugin.helpers.rate.RateAppHelper;

/**
 * Common screen base: the Rate now and About dialogs, and analytics reporting.
 * The analytics service can't be had here, so its two calls are a plain stand-in that logs the
 * screen and the event through Logcat.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getName();

    protected void showRateNowDialog() {
        RateAppHelper.showRateDialog(this);
    }

    protected void showAboutDialog() {
        AboutDialog.showDialog(this);
    }

    protected void googleAnalyticsAppView(String screenName) {
        Logcat.i(TAG, "Analytics screen view: " + screenName);
    }

    public void googleAnalyticsEvent(String category, String action, String label) {
        Logcat.i(TAG, "Analytics event: " + category + ", " + action + ", " + label);
    }
}
