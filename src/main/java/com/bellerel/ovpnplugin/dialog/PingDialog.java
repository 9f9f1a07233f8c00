/*
 * Shows a ping dialog with animated dots while a PingRequestTask runs, then replaces the dots with
 * either the parsed average ping or an error message. show() must be called before ping(), because
 * ping() and the result callbacks use the text views that show() finds, and pingResponse() needs
 * the parser that ping() creates. Results arrive through the IPingResponseHandler callbacks. Both
 * pingResponse and pingResponseException hide the dots, which ends the animation at its next tick.
 */
package com.bellerel.ovpnplugin.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bellerel.ovpnplugin.R;
import com.bellerel.ovpnplugin.helpers.logcat.Logcat;
import com.bellerel.ovpnplugin.helpers.parser.PingParser;
import com.bellerel.ovpnplugin.model.PingParams;
import com.bellerel.ovpnplugin.ping.IPingResponseHandler;
import com.bellerel.ovpnplugin.ping.PingRequestTask;

public class PingDialog implements IPingResponseHandler {
    private final String TAG = getClass().getName();
    private Context mContext;
    private TextView mPingTV;
    private TextView mPingDotsTV;
    private PingParser mPingParser;
    /**
     * Counts which dot state is shown. It starts at 0, and updateDots cycles it through 1, 2 and
     * 3.
     */
    private int mDotsCount;
    private TextView mPingTitleTV;
    private MaterialDialog mDialog;

    public PingDialog(Context context) {
        mContext = context;
    }

    /**
     * The Handler binds to the calling thread's Looper. Each tick sleeps one second on a new
     * worker thread, then updates the dots on that Looper and starts the next tick. The cycle
     * stops once a result has hidden the dots or the dialog has been dismissed.
     */
    private void runDotsAnimation() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int timeToBlink = 1000;    // in milliseconds
                try {
                    Thread.sleep(timeToBlink);
                } catch (Exception e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The loop continues only while the dialog is visible and no result has
                        // hidden the dots, so the dots view set to GONE acts as the stop signal.
                        if (mDialog.isShowing() && mPingDotsTV.getVisibility() != View.GONE) {
                            updateDots();
                            runDotsAnimation();
                        }
                    }
                });
            }
        }).start();
    }

    public void show() {
        MaterialDialog.Builder b = new MaterialDialog.Builder(mContext)
                .title(R.string.ping)
                .customView(R.layout.dialog_ping, false)
                .iconRes(R.drawable.ic_options)
                .dividerColor(R.color.accentColor)
                .theme(Theme.DARK);
        // The views exist only once the dialog is shown, so they are looked up from the dialog
        // returned by show().
        mDialog = b.show();
        mPingTV = (TextView) mDialog.findViewById(R.id.ping11TV);
        mPingDotsTV = (TextView) mDialog.findViewById(R.id.pingDotsTV);
        mPingTitleTV = (TextView) mDialog.findViewById(R.id.pingTitleTV);
        runDotsAnimation();
    }

    public void ping(String host, String ipAddress) {
        mPingTitleTV.setText(String.format("Ping %s (%s)", host, ipAddress));
        mPingParser = new PingParser(host, ipAddress);
        // The task reports back to this object through the IPingResponseHandler callbacks,
        // receiving host and ipAddress in that order.
        new PingRequestTask(this).execute(host, ipAddress);
    }

    @Override
    public void pingResponse(String message) {
        Logcat.i(TAG, "pingResponse: " + message);
        try {
            mPingParser.Parse(message);
            // The average is cast to int, which drops any fraction, so 23.8 ms is shown as 23.
            String msg = String.format(mContext.getString(R.string.ping_response_msg), (int) mPingParser.getPing().avg);
            mPingTV.setText(msg);
        } catch (Exception ex) {
            // Any failure in parsing or formatting is shown as the ping_bug message in the
            // highlight color rather than passed on.
            Logcat.e(TAG, "Ping parse exception", ex.fillInStackTrace());
            mPingTV.setTextColor(mContext.getResources().getColor(R.color.highlight));
            if (mContext != null) {
                mPingTV.setText(mContext.getString(R.string.ping_bug));
            } else {
                mPingTV.setText("Bug");
            }
        }

        // Hiding the dots also ends the animation at its next tick.
        mPingDotsTV.setVisibility(View.GONE);
    }

    @Override
    public void pingProgressLineResponse(String line) {

    }

    @Override
    public void pingResponseException(PingParams params, Exception e) {
        Logcat.e(TAG, "pingResponseException", e.fillInStackTrace());
        mPingTV.setTextColor(mContext.getResources().getColor(R.color.highlight));
        if (mContext != null) {
            // The params object supplies its own error text for the exception.
            mPingTV.setText(params.exceptionMsg(mContext));
        } else {
            mPingTV.setText("Bug");
        }
        mPingDotsTV.setVisibility(View.GONE);
    }

    /**
     * Advances the dots by one step on each tick. For example, counts 1, 2 and 3 show ".", ".."
     * and "...", then a count of 4 wraps to 1 and shows "." again.
     */
    private void updateDots() {
        mDotsCount++;
        if (mDotsCount > 3) {
            mDotsCount = 1;
            mPingDotsTV.setText("");
        }

        switch (mDotsCount) {
            case 1:
                mPingDotsTV.setText(".");
                break;
            case 2:
                mPingDotsTV.setText("..");
                break;
            case 3:
                mPingDotsTV.setText("...");
                break;
            default:
                mPingDotsTV.setText("");
                break;
        }
    }
}
