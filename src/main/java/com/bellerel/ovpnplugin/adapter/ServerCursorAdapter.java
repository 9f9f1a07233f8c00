/*
 * Binds each server row from a cursor into an inflated row layout, showing protocol, IP and port,
 * country, quality, ping and a flag image. newView only inflates the row, and bindView fills it
 * from the cursor's current row. The search query is kept in mLikeQuery and is replaced together
 * with the cursor through changeCursor(Cursor, String). bindView uses that query to highlight the
 * first case-insensitive match in the country text and in the protocol, IP and port text.
 */
package com.bellerel.ovpnplugin.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellerel.ovpnplugin.R;
import com.bellerel.ovpnplugin.helpers.db.ServerTable;
import com.bellerel.ovpnplugin.helpers.resource.EDefResType;
import com.bellerel.ovpnplugin.helpers.resource.ResourceHelper;
import com.bellerel.ovpnplugin.span.SearchBackgroundSpan;

public class ServerCursorAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    private String mLikeQuery;
    private static final String PING_FORMAT = "Ping %s ms";

    public ServerCursorAdapter(Context ctx, Cursor c, int flags) {
        super(ctx, c, flags);

        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLikeQuery = "";
    }

    /**
     * Sets the text as SPANNABLE so that getText() returns a Spannable that can take a span. The
     * span starts at the match index and runs for the query's length. For example, text "Japan"
     * with query "PAN" lowercases to "japan" and "pan", indexOf gives 2, and the span covers 2 to
     * 5.
     */
    private static void SetHighlightText(TextView tv, String text, String highlightText, int color) {
        tv.setText(text, TextView.BufferType.SPANNABLE);

        Spannable spannable = (Spannable) tv.getText();

        // Highlight the first case-insensitive occurrence of the query
        int start = text.toLowerCase().indexOf(highlightText.toLowerCase());

        if (start >= 0) {
            spannable.setSpan(
                    new SearchBackgroundSpan(color)
                    , start
                    , (start + highlightText.length())
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        } else {
            spannable.removeSpan(null);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextView tvProtocolIpPort = (TextView) view.findViewById(R.id.tvProtocolIpPort);

        // Columns are looked up by name on every bind, so the cursor must expose each ServerTable
        // column used here.
        String ip = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_IP));
        String protocol = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_PROTOCOL)).toUpperCase();
        String port = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_PORT));
        String protocolIPPort = String.format("%s (%s : %s)", protocol, ip, port);
        tvProtocolIpPort.setText(protocolIPPort);

        // This accent color is the background color for both highlight spans below.
        int color = tvProtocolIpPort.getResources().getColor(R.color.accentColor);

        // Country
        TextView tvCountry = (TextView) view.findViewById(R.id.tvCountry);
        String country = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_COUNTRY_LONG));
        SetHighlightText(tvCountry, country, mLikeQuery, color);

        // Protocol, IP, Port: replaces the plain text set above with the highlighted copy.
        SetHighlightText(tvProtocolIpPort, protocolIPPort, mLikeQuery, color);

        // Quality
        TextView tvQuality = (TextView) view.findViewById(R.id.tvScore);
        tvQuality.setText(context.getString(R.string.quality_colon)+ " "
                + cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_SCORE)));

        // Ping
        TextView tvPingListTV = (TextView) view.findViewById(R.id.pingListTV);
        tvPingListTV.setText(String.format(PING_FORMAT
                , cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_PING))));

        // Flag
        ImageView ivFlag = (ImageView) view.findViewById(R.id.ivFlag);
        final String flagName = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_COUNTRY_SHORT));
        // The flag is found as a drawable named by the country's short code, and 0 means no
        // drawable of that name exists.
        int flagID = ResourceHelper.GetResourceByName(context, flagName, EDefResType.DRAWABLE);

        // Set Flag
        if (flagID != 0) {
            ivFlag.setImageResource(flagID);
        } else {
            // A row view can be reused for another row, so the image is cleared here to avoid
            // leaving the previous row's flag.
            ivFlag.setImageDrawable(null);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the returned view to its parent itself.
        return mInflater.inflate(R.layout.row_server, parent, false);
    }

    /**
     * super.changeCursor closes the old cursor, and the new query is used by every bindView that
     * runs after this call.
     */
    public void changeCursor(Cursor c, String likeQuery) {
        super.changeCursor(c);

        mLikeQuery = likeQuery;
    }
}
