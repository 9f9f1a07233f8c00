/*
 * Asks the user whether to install OpenVPN Connect. Each Yes or No press is reported as an
 * analytics event through the activity passed in. Yes then opens the app's store listing. The
 * market URI is tried first, and if no app can handle it, OPENVPN_PLAY_URI is opened instead.
 */
package com.bellerel.ovpnplugin.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bellerel.ovpnplugin.R;
import com.bellerel.ovpnplugin.activity.BaseActivity;
import com.bellerel.ovpnplugin.activity.ServerDetailsActivity;
import com.bellerel.ovpnplugin.helpers.logcat.Logcat;

public class InstallOpenVPNDialog {
    private static final String TAG = InstallOpenVPNDialog.class.getName();

    private InstallOpenVPNDialog() {

    }

    /**
     * A BaseActivity is needed because it supplies googleAnalyticsEvent and also serves as the
     * Context for the dialog and for starting the store activity.
     */
    public static void showDialog(final BaseActivity activity) {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.install_openvpn)
                .iconRes(R.drawable.ic_google_play)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .negativeColorRes(R.color.md_grey_500)
                .customView(R.layout.install_dialog, false)
                .theme(Theme.DARK)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The event is logged before navigating, so it is recorded even if
                        // starting the store fails.
                        activity.googleAnalyticsEvent("Alert dialog install OpenVPN Connect", "OnClick", "Yes");

                        installOVPN(activity);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        activity.googleAnalyticsEvent("Alert dialog install OpenVPN Connect", "OnClick", "No");
                    }

                    // No neutral button text is set on this builder, so this callback has nothing
                    // to handle.
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                    }
                });

        builder.show();
    }

    /**
     * Opens the OpenVPN Connect page in the Play Store app, falling back to the browser.
     */
    private static void installOVPN(Context context) {
        Logcat.i(TAG, "Install OVPN app");

        Uri uri = Uri.parse(ServerDetailsActivity.OVPN_MARKET_URI);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // If no installed app handles the market URI, this throws ActivityNotFoundException
            // and the catch branch runs.
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // This second start has no catch, so if nothing handles it either, the exception
            // reaches the button callback.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(ServerDetailsActivity.OPENVPN_PLAY_URI)));
        }
    }
}
