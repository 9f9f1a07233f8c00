/*
 * Shows a dark-themed dialog titled with the app name that uses the about layout. It fills the
 * legal text view with plain text from one raw resource and the info text view with another raw
 * resource parsed as HTML, showing links in white. The class has only static members, and its
 * private constructor prevents instances.
 */
package com.bellerel.ovpnplugin.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bellerel.ovpnplugin.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog {
    private AboutDialog() {

    }

    public static void showDialog(Context context) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.app_name)
                .customView(R.layout.about, false)
                .theme(Theme.DARK);

        MaterialDialog md = builder.show();

        // The custom view is looked up from the shown dialog, so these lookups have to come after
        // show().
        TextView legalText = (TextView) md.getCustomView().findViewById(R.id.legal_text);
        legalText.setText(readRawTextFile(context, R.raw.legal));

        TextView infoText = (TextView) md.getCustomView().findViewById(R.id.info_text);
        infoText.setText(Html.fromHtml(readRawTextFile(context, R.raw.info)));
        infoText.setLinkTextColor(Color.WHITE);
    }

    /**
     * Reads a raw resource as text, joining its lines without separators.
     * Returns null if reading fails.
     */
    private static String readRawTextFile(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);

        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();
        // readLine strips line terminators, so lines are appended back to back.
        try {
            while ((line = buf.readLine()) != null) text.append(line);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                // Closing the BufferedReader also closes the InputStreamReader and the raw stream
                // beneath it, and a failed close is ignored.
                buf.close();
            } catch (IOException e) {
            }
        }
        return text.toString();
    }
}
