package com.bellerel.ovpnplugin.span;

import android.text.style.BackgroundColorSpan;

/**
 * Paints the given colour behind the search match it covers.
 */
public class SearchBackgroundSpan extends BackgroundColorSpan {

    public SearchBackgroundSpan(int color) {
        super(color);
    }
}
