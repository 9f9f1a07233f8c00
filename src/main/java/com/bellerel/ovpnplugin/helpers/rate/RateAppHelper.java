/*
 * Decides when to ask the user to rate the app, and shows that prompt. onCreate stores the
 * first-launch time and a launch count in private SharedPreferences, then caches them and the
 * opt-out flag in static fields. showRateDialogIfNeeded reads only that cache, so onCreate has to
 * run first in each process. The prompt appears once the count reaches LAUNCH_TIMES or
 * INSTALL_DAYS have passed, unless the user opted out, and its buttons open the store listing,
 * decline, or reset the date and count.
 */
package com.bellerel.ovpnplugin.helpers.rate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bellerel.ovpnplugin.R;
import com.bellerel.ovpnplugin.helpers.logcat.Logcat;

import java.util.Date;

public class RateAppHelper {

    /* Preference keys */
    private static final String PREF_NAME = "RateAppHelper";
    private static final String KEY_INSTALL_DATE = "ra_install_date";
    private static final String KEY_LAUNCH_TIMES = "ralaunch_times";
    private static final String KEY_OPT_OUT = "ra_opt_out";

    /* Set this to the day and launch times you want */
    public static final int INSTALL_DAYS = 7;
    public static final int LAUNCH_TIMES = 10;

    /**
     * These are filled by onCreate. Until then the defaults keep shouldShowRateDialog false,
     * because the install date is now and the count is zero.
     */
    private static Date mInstallDate = new Date();
    private static int mLaunchTimes = 0;
    private static boolean mOptOut = false;

    public static void onCreate(Context context){

        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0); // 0 = private mode.
        final SharedPreferences.Editor editor = pref.edit();

        // Store the first install date
        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0L) {
            // A stored 0 means no date yet, so the time is recorded only on the first launch or
            // the first launch after a reset.
            Date now = new Date();
            editor.putLong(KEY_INSTALL_DATE, now.getTime());
            Logcat.i(TAG, "First install: " + now.toString());
        }

        // Increment launch times
        int launch_times = pref.getInt(KEY_LAUNCH_TIMES, 0);
        launch_times++;
        editor.putInt(KEY_LAUNCH_TIMES, launch_times);
        Logcat.i(TAG, "Launch times; " + launch_times);
        // commit writes synchronously, so the reads below already see this launch's values.
        editor.commit(); // Apply changes

        // This read comes after commit. Read before it on a first launch, the date would be 0, the
        // epoch, and the seven-day test would pass at once.
        mInstallDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
        mLaunchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
        mOptOut = pref.getBoolean(KEY_OPT_OUT, false);

        printStatus(context);
    }

    public static void showRateDialogIfNeeded(Context context) {
        if (shouldShowRateDialog())
        {
            showRateDialog(context);
        }
    }

    private static boolean shouldShowRateDialog() {
        if (mOptOut)
        {
            return false;
        }
        else
        {
            // Either condition alone triggers the prompt: the tenth launch on day one, or any
            // launch seven days after install.
            if (mLaunchTimes >= LAUNCH_TIMES){
                return true;
            }
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, and the L makes the final multiply long.
            long threshold = INSTALL_DAYS * 24 * 60 * 60 * 1000L; // msec
            if(new Date().getTime() - mInstallDate.getTime() >= threshold){
                return true;
            }
            return false;
        }
    }

    public static void showRateDialog(final Context context) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.ra_dialog_title)
                .content(R.string.ra_dialog_message)
                .positiveText(R.string.ra_dialog_ok)
                .neutralText(R.string.ra_dialog_cancel)
                .negativeText(R.string.ra_dialog_no)
                .neutralColorRes(R.color.md_grey_500)
                .negativeColorRes(R.color.md_grey_500)
                .theme(Theme.DARK)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        Intent goToMarket;
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                        try {
                            context.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }

                        // Opting out after the store was opened keeps the prompt from returning.
                        setOptOut(context, true);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                        // Only the stored flag changes here; mOptOut keeps its cached value until
                        // the next onCreate.
                        setOptOut(context, true);

                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {

                        // This clears the date and count but not the opt-out flag. The next
                        // onCreate therefore stores a new date and a count of 1, and the prompt
                        // returns after ten more launches or seven more days.
                        clearSharedPreferences(context);

                    }
                });

        builder.show();

    }

    private static void clearSharedPreferences(Context context){

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0); // 0 = private mode.
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_INSTALL_DATE);
        editor.remove(KEY_LAUNCH_TIMES);
        editor.commit();
    }

    private static void setOptOut(Context context, boolean optOut){

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0); // 0 = private mode.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_OPT_OUT, optOut);
        editor.commit();
    }

    /**
     * Const for logging purpose.
     */
    private final static String TAG = RateAppHelper.class.getSimpleName();

    /**
     * Just log the Rate stats data.
     *
     * @param context context used to read the preferences
     */
    private static void printStatus(Context context) {

        // Reads the stored values rather than the static cache.
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, 0); // 0 = private mode.

        Logcat.i(TAG, "*** RateHelper Status ***");
        Logcat.i(TAG, "Install Date: " + new Date(pref.getLong(KEY_INSTALL_DATE, 0)));
        Logcat.i(TAG, "Launch Times: " + pref.getInt(KEY_LAUNCH_TIMES, 0));
        Logcat.i(TAG, "Opt out: " + pref.getBoolean(KEY_OPT_OUT, false));
        Logcat.i(TAG, "*************************");

    }

}
