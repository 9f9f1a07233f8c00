package com.bellerel.ovpnplugin.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bellerel.ovpnplugin.R;
import com.bellerel.ovpnplugin.adapter.ServerCursorAdapter;
import com.bellerel.ovpnplugin.config.Preferences;
import com.bellerel.ovpnplugin.dialog.PingDialog;
import com.bellerel.ovpnplugin.helpers.db.SQLiteOvpnDBHelper;
import com.bellerel.ovpnplugin.helpers.db.ServerTable;
import com.bellerel.ovpnplugin.helpers.logcat.Logcat;
import com.bellerel.ovpnplugin.helpers.rate.RateAppHelper;
import com.bellerel.ovpnplugin.model.ServerSort;
import com.bellerel.ovpnplugin.service.CommandType;
import com.bellerel.ovpnplugin.service.VPNServersDownloadService;

/**
 * Screen listing VPN servers from the local database, with search, persisted sorting, a ping
 * context menu and an interstitial ad shown after opening a server's details.
 */
public class ServerListActivity extends BaseActivity implements SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener, Toolbar.OnMenuItemClickListener {
    private final static String TAG = ServerListActivity.class.getName();
    /**
     * This id identifies the ping item in the context menu. It must differ from any other id added
     * to the same menu.
     */
    private static final int MENU_CONTEXT_PING_ID = 1234321;
    private BroadcastReceiver mMessageReceiver;
    private TextView mLastUpdateTV;
    private ListView mServersListView;
    private InterstitialAd interstitial;
    /**
     * These defaults match the cursor first built in initializeLayout: score, descending, no
     * filter.
     */
    private String mOrderByColumn = ServerTable.COLUMN_SCORE;
    private SQLiteOvpnDBHelper.EOrder mAscDesc = SQLiteOvpnDBHelper.EOrder.DESC;
    private String mLikeQuery = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);

        initializeToolbar();
        initializeAD();

        // The Handler is created here on the main thread, so posted work runs on the UI thread,
        // where the list and the label may be touched.
        final Handler handler = new Handler();
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                Logcat.d(TAG, "Got message");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleMessage(intent);
                        // After each handled broadcast the download service is stopped,
                        // whatever the command type was.
                        Intent i = new Intent(ServerListActivity.this, VPNServersDownloadService.class);
                        stopService(i);
                    }
                });
            }
        };
        // Only broadcasts with exactly this action string arrive here. The registration is paired
        // with the unregister in onDestroy.
        registerReceiver(mMessageReceiver, new IntentFilter(VPNServersDownloadService.INTENT_FILTER));

        //This will display the Rate App dialog only if certain conditions are satisfied.
        RateAppHelper.onCreate(this);
        RateAppHelper.showRateDialogIfNeeded(this);
    }

    /**
     * Sets up the toolbar: title, menu click listener and the server_list menu.
     * "Get" our SearchView item, and set the onQuerytextListener.
     */
    private void initializeToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.server_list);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.inflateMenu(R.menu.server_list);
        SearchManager searchManager =
                (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        //Get the search item using MenuItemCompat instead of using MenuItem
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menuSearch));
        // The searchable configuration is looked up for this activity's own component.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
    }

    /**
     * Sets the layout with the respective view items.
     * Get the layouts and setOnItemClick listeners and the adapter.
     */
    private void initializeLayout(){
        //-------- Get layouts view items   ---------//
        mServersListView = (ListView) findViewById(R.id.serversLV);
        mServersListView.setOnItemClickListener(this); //What to do when a list item is clicked (item 1, 2, 3 , etc)

        mLastUpdateTV = (TextView) findViewById(R.id.lastUpdateTV);
        mLastUpdateTV.setText(getString(R.string.lastUpdateColon) + " " + Preferences.getLastServerUpdateFormated(this));
        //--------------------------------------------//

        //-------Attach the Cursor to the ListViews -------//
        //Get cursor
        Cursor cursor = SQLiteOvpnDBHelper.Instance(this)
                .getAllRows(ServerTable.COLUMN_SCORE,
                        SQLiteOvpnDBHelper.EOrder.DESC, "");

        //Feed the cursor to the adapter.
        ServerCursorAdapter sca = new ServerCursorAdapter(this, cursor, -1);
        // On a restart the previous adapter's cursor is closed before the adapter is replaced.
        if (mServersListView.getAdapter() != null) {
            ((ServerCursorAdapter) mServersListView.getAdapter()).changeCursor(null);
        }
        // The adapter must be set before sortServers, because changeAdapterCursor does nothing
        // while the list has no adapter.
        mServersListView.setAdapter(sca);
        registerForContextMenu(mServersListView);

        //Sets the sorting filter.
        sortServers(Preferences.getServerListSorting(this));
    }

    /**
     * Initializes the AdMob Ad unit and sets the event listener for callbacks
     */
    protected void initializeAD() {
        //Create the InterstitialAd and set it up
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        //Resend the event back to google analytics.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                googleAnalyticsEvent("AdView", "OnAdLoaded", null);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                googleAnalyticsEvent("AdView", "OnAdClosed", null);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // The error code goes to analytics as the label. The other callbacks send no
                // label.
                googleAnalyticsEvent("AdView", "OnAdFailedToLoad", String.valueOf(errorCode));
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                googleAnalyticsEvent("AdView", "OnAdLeftApplication", null);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                googleAnalyticsEvent("AdView", "OnAdOpened", null);
            }
        }); // InterstitialAd

        //Create ad request
        AdRequest adRequest = new AdRequest.Builder().build();

        //Start loading ad in background thread.
        interstitial.loadAd(adRequest);
    } // initializeAD


    /**
     * If the ad is ready, then display it.
     */
    public void displayAD() {
        // If the ad has not finished loading, nothing is shown. The ad is requested only once,
        // from onCreate.
        if (interstitial.isLoaded()) {
            interstitial.show();
        } // if
    } // displayAD


    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every onStart, so the adapter is rebuilt from the database each time the
        // screen becomes visible. The saved sort and the current mLikeQuery are then reapplied.
        initializeLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * Sorts the server list
     * @param serverSort enum value of how you want it to be sorted
     */
    private void sortServers(ServerSort serverSort) {
        // Each ServerSort value maps to a column and a direction. A value with no case here
        // throws, so adding an enum constant needs a case.
        switch (serverSort) {
            case COUNTRY_ASC:
                changeAdapterCursor(ServerTable.COLUMN_COUNTRY_LONG, SQLiteOvpnDBHelper.EOrder.ASC);
                break;
            case COUNTRY_DSC:
                changeAdapterCursor(ServerTable.COLUMN_COUNTRY_LONG, SQLiteOvpnDBHelper.EOrder.DESC);
                break;
            case SCORE_ASC:
                changeAdapterCursor(ServerTable.COLUMN_SCORE, SQLiteOvpnDBHelper.EOrder.ASC);
                break;
            case SCORE_DSC:
                changeAdapterCursor(ServerTable.COLUMN_SCORE, SQLiteOvpnDBHelper.EOrder.DESC);
                break;
            default:
                throw new IllegalArgumentException("ServerSort");
        }

        //Forces an update to the UI.
        ListAdapter adapter = mServersListView.getAdapter();
        // The null check covers calls made before any adapter has been attached.
        if (adapter != null) {
            ((ServerCursorAdapter)mServersListView.getAdapter()).notifyDataSetChanged();
        }

        //Used to save the sort after the application is closed.
        Preferences.setServerListSorting(this, serverSort);
    }

    /**
     * Handles the menu click listeners for the individual items.
     *
     * @param item clicked menu item
     * @return the result of onOptionsItemSelected for the item.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuRateNow:
                googleAnalyticsEvent("Menu rate now dialog", "onClick", null);
                showRateNowDialog();
                break;
            case R.id.menuAbout:
                googleAnalyticsEvent("Menu show about dialog", "onClick", null);
                showAboutDialog();
                break;
            case R.id.menuSortByCountryAsc:
                sortServers(ServerSort.COUNTRY_ASC);
                googleAnalyticsEvent("Menu sort by country", "onClick", null);
                Logcat.i(TAG, "onMenuItemSelected: menuSortByCountry");
                break;
            case R.id.menuSortByCountryDsc:
                sortServers(ServerSort.COUNTRY_DSC);
                googleAnalyticsEvent("Menu sort by country", "onClick", null);
                Logcat.i(TAG, "onMenuItemSelected: menuSortByCountry");
                break;
            case R.id.menuSortByScoreAsc:
                sortServers(ServerSort.SCORE_ASC);
                googleAnalyticsEvent("Menu sort by quality", "onClick", null);
                Logcat.i(TAG, "onMenuItemSelected: menuSortByScore");
                break;
            case R.id.menuSortByScoreDsc:
                sortServers(ServerSort.SCORE_DSC);
                googleAnalyticsEvent("Menu sort by quality", "onClick", null);
                Logcat.i(TAG, "onMenuItemSelected: menuSortByScore");
                break;
            case R.id.menuRefreshServers:
                Logcat.i(TAG, "onMenuItemSelected: menuRefreshServers");
                googleAnalyticsEvent("Menu refresh servers", "onClick", null);

                Toast.makeText(this, getString(R.string.start_downloading), Toast.LENGTH_SHORT).show();
                //Start servers download service.
                Intent i = new Intent(this, VPNServersDownloadService.class);
                // Command type 1 in handleMessage reloads the list once the download is reported
                // done.
                i.putExtra(VPNServersDownloadService.GET_SERVERS, true);
                startService(i);
                break;
        }
        // Every item, handled or not, also goes through onOptionsItemSelected, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens the ServerDetailsActivity activity with a specific intent extra of id
     * @param id the database ID of the server
     */
    private void startServerDetailsActivity(long id) {
        Intent i = new Intent(this, ServerDetailsActivity.class);
        i.putExtra(ServerDetailsActivity.ID, id);
        startActivity(i);
    }

    /**
     * Only logs the submitted query.
     * @param s submitted query
     * @return false
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        Logcat.i(TAG, "Search onQueryTextSubmit: "+s);
        // Returning false lets the SearchView perform its default submit action.
        return false;
    }

    /**
     * Filters the server list with the typed query.
     * @param s current query text
     * @return false
     */
    @Override
    public boolean onQueryTextChange(String s) {
        Logcat.i(TAG, "Search onQueryTextChange: "+s);
        changeAdapterCursor(s);
        // Returning false lets the SearchView run its default behaviour for text changes.
        return false;
    }


    /**
     * Reloads the adapter cursor with a new sort order, keeping the current search filter.
     * @param orderByColumn column to sort by
     * @param ascDesc sort direction
     */
    private void changeAdapterCursor(String orderByColumn, SQLiteOvpnDBHelper.EOrder ascDesc) {
        // Both values are kept so a later search reuses this order.
        mOrderByColumn = orderByColumn;
        mAscDesc = ascDesc;

        ListAdapter la = mServersListView.getAdapter();
        if (la != null) {
            ((ServerCursorAdapter)mServersListView.getAdapter()).changeCursor(
                    SQLiteOvpnDBHelper.Instance(this).getAllRows(orderByColumn, ascDesc, mLikeQuery));
        }
    }

    /**
     * Reloads the adapter cursor with a new search filter, keeping the current sort order.
     * @param like search filter
     */
    private void changeAdapterCursor(String like) {
        // The filter is kept so a later sort change reuses it.
        mLikeQuery = like;

        ListAdapter la = mServersListView.getAdapter();
        if (la != null) {
            Cursor cursor = SQLiteOvpnDBHelper.Instance(this).getAllRows(mOrderByColumn, mAscDesc, like);
            ((ServerCursorAdapter)mServersListView.getAdapter()).changeCursor(cursor , like);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_CONTEXT_PING_ID, 0, R.string.ping);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CONTEXT_PING_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                Cursor cursor = ((ServerCursorAdapter)mServersListView.getAdapter()).getCursor();

                // The menu's list position is used directly as the cursor row. This holds only
                // while list positions and cursor rows line up one to one.
                cursor.moveToPosition(info.position);
                String ipAddress = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_IP));
                String country = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_COUNTRY_LONG));
                Logcat.i(TAG, "IP Address: "+ipAddress);
                Logcat.i(TAG, "Country: " + country);

                ping(country, ipAddress);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Displays a Ping Dialog individual for each listed server.
     * @param country Country name
     * @param ipAddress Ip
     */
    public void ping(String country, String ipAddress) {
        googleAnalyticsEvent("Context menu Ping", "onClick", country+", "+ipAddress);

        PingDialog pd = new PingDialog(this);
        pd.show();
        pd.ping(country, ipAddress);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Logcat.i(TAG, "Clicked list item _id: "+id);

        //Get the items captured by clicking the ListView.
        Cursor cursor = ((ServerCursorAdapter)mServersListView.getAdapter()).getCursor();

        // The clicked position selects the cursor row, and the id passed on is the adapter's row
        // id.
        cursor.moveToPosition(position);

        String ipAddress = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_IP));
        String country = cursor.getString(cursor.getColumnIndex(ServerTable.COLUMN_COUNTRY_LONG));

        googleAnalyticsEvent("List server item", "onClick", country+", "+ipAddress);

        //Open new activity
        startServerDetailsActivity(id);

        //Display AD
        displayAD();
    }

    /**
     * Extract the message from the intent and perform an action depending on the extra details.
     *
     * @param msg intent with a number of extras for different use-cases.
     */
    private void handleMessage(Intent msg) {
        // The command type comes from the broadcast extras. -1 shows an error, 1 reloads, and 0 or
        // any other value does nothing.
        switch (msg.getExtras().getInt(VPNServersDownloadService.COMMAND_TYPE, 0)) {      //0 is default
            case CommandType.ERROR:
                Toast.makeText(this, R.string.download_error, Toast.LENGTH_LONG).show();
                break;
            case CommandType.DOWNLOADED:
                Logcat.i(TAG, "Reload list after download");

                //Reload list, keeping the current sort and search; the previous cursor is closed.
                changeAdapterCursor(mLikeQuery);

                Toast.makeText(this, R.string.downloaded_successfully, Toast.LENGTH_LONG).show();
                //Update the last update label
                if (mLastUpdateTV != null) {
                    mLastUpdateTV.setText(getString(R.string.lastUpdateColon) + " " + Preferences.getLastServerUpdateFormated(this));
                }
                break;
        }
    }

} // ServerListActivity
