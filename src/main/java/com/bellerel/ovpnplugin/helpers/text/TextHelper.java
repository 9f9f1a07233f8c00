/*
 * Applies Roboto fonts to text views: buttons get the medium weight and other text the regular
 * weight. Below Lollipop the typefaces are loaded from bundled assets. On newer versions both
 * calls leave the view unchanged.
 */
package com.bellerel.ovpnplugin.helpers.text;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

public class TextHelper {

    public static void setButtonFont(Context c, TextView v) {
        setMediumFontFace(c, v);
    }

    public static void setTextViewFont(Context c, TextView v) {
        setRegularFontFace(c, v);
    }

    private static void setRegularFontFace(Context c, TextView v) {
        // below LOLLIPOP the Roboto fonts are loaded from assets
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // createFromAsset runs on every call, so each view loads the font file again.
            Typeface font = Typeface.createFromAsset(c.getAssets(), "Roboto-Regular.ttf");
            v.setTypeface(font);
        }
    }

    private static void setMediumFontFace(Context c, TextView v) {
        // below LOLLIPOP the Roboto fonts are loaded from assets
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            Typeface font = Typeface.createFromAsset(c.getAssets(), "Roboto-Medium.ttf");
            v.setTypeface(font);
        }
    }
}
