/*
 * Checks the server list screen: what each row shows, search narrowing with highlight spans, the
 * four sort items and whether the chosen sort persists, a refresh from a local HTTP server, and
 * opening details with a tap. The helpers read host names from the adapter's cursor items and
 * build row views through the adapter, so the checks see what the list binds without laying out
 * the screen. Sorting and refreshing go through toolbar menu ids. Searching goes through the
 * SearchView action view, and changing its query requeries the list.
 */
package com.bellerel.ovpnplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bellerel.ovpnplugin.activity.ServerDetailsActivity;
import com.bellerel.ovpnplugin.activity.ServerListActivity;
import com.bellerel.ovpnplugin.config.Preferences;
import com.bellerel.ovpnplugin.span.SearchBackgroundSpan;
import com.bellerel.ovpnplugin.stub.ServerListApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest extends AppTestBase {

    private static List<String> hosts(ServerListActivity activity) {
        ListView list = activity.findViewById(R.id.serversLV);
        List<String> hosts = new ArrayList<>();
        // Each adapter item is a Cursor moved to row i, so the host name is read at that position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            hosts.add(row.getString(row.getColumnIndex("host_name")));
        }
        return hosts;
    }

    private static View row(ServerListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.serversLV);
        // A null convertView makes the adapter build a fresh view for any position, whether or not
        // that row is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static void menu(ServerListActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void listShowsSavedOrderAndTypedQueryNarrowsItWithHighlight() throws Exception {
        storeSample();
        Preferences.setLastServerUpdate(app(), 0);
        ServerListActivity activity = Robolectric.setupActivity(ServerListActivity.class);

        // The default order is score descending: vpn104 has the top score of 2511090 and is listed
        // first.
        assertEquals(List.of("vpn104", "vpn101", "vpn102", "vpn103", "vpn105"), hosts(activity));
        assertEquals("Last update: " + Preferences.getLastServerUpdateFormated(app()),
                ((TextView) activity.findViewById(R.id.lastUpdateTV)).getText().toString());
        View first = row(activity, 0);
        assertEquals("Germany", ((TextView) first.findViewById(R.id.tvCountry)).getText().toString());
        // Protocol, IP and port are joined in the form "UDP (ip : port)".
        assertEquals("UDP (127.0.0.14 : 1195)", ((TextView) first.findViewById(R.id.tvProtocolIpPort)).getText().toString());
        assertEquals("Quality: 2511090", ((TextView) first.findViewById(R.id.tvScore)).getText().toString());
        assertEquals("Ping 8 ms", ((TextView) first.findViewById(R.id.pingListTV)).getText().toString());

        SearchView search = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuSearch));
        // Passing false means the query is not submitted; the text change alone must narrow the
        // list to the three TCP rows.
        search.setQuery("tcp", false);
        assertEquals(List.of("vpn102", "vpn103", "vpn105"), hosts(activity));
        Spanned address = (Spanned) ((TextView) row(activity, 0).findViewById(R.id.tvProtocolIpPort)).getText();
        SearchBackgroundSpan span = address.getSpans(0, address.length(), SearchBackgroundSpan.class)[0];
        // The span covers only the matched characters 0 to 3 of "TCP (...)", even though the query
        // "tcp" is lower case.
        assertEquals(0, address.getSpanStart(span));
        assertEquals(3, address.getSpanEnd(span));

        search.setQuery("STATES", false);
        Spanned country = (Spanned) ((TextView) row(activity, 0).findViewById(R.id.tvCountry)).getText();
        span = country.getSpans(0, country.length(), SearchBackgroundSpan.class)[0];
        // An upper-case query still matches, and the highlighted slice keeps the displayed case,
        // "States".
        assertEquals("States", country.subSequence(country.getSpanStart(span), country.getSpanEnd(span)).toString());

        search.setQuery("nowhere", false);
        // A query that matches no row leaves the adapter empty.
        assertEquals(0, hosts(activity).size());
    }

    @Test
    public void eachSortOrdersAsNamedAndSurvivesARestart() throws Exception {
        storeSample();
        ServerListActivity activity = Robolectric.setupActivity(ServerListActivity.class);

        menu(activity, R.id.menuSortByCountryAsc);
        // Country ascending runs from Brazil (vpn105) through Germany, Japan and Korea to United
        // States (vpn103).
        assertEquals(List.of("vpn105", "vpn104", "vpn101", "vpn102", "vpn103"), hosts(activity));
        menu(activity, R.id.menuSortByCountryDsc);
        assertEquals(List.of("vpn103", "vpn102", "vpn101", "vpn104", "vpn105"), hosts(activity));
        menu(activity, R.id.menuSortByScoreDsc);
        assertEquals(List.of("vpn104", "vpn101", "vpn102", "vpn103", "vpn105"), hosts(activity));
        menu(activity, R.id.menuSortByScoreAsc);
        // Score ascending is the exact reverse of the default score-descending list.
        assertEquals(List.of("vpn105", "vpn103", "vpn102", "vpn101", "vpn104"), hosts(activity));

        activity.finish();
        // A new instance, started after the old one finishes, still lists rows by score ascending,
        // so the last chosen sort outlives the activity.
        assertEquals(List.of("vpn105", "vpn103", "vpn102", "vpn101", "vpn104"),
                hosts(Robolectric.setupActivity(ServerListActivity.class)));
    }

    @Test
    public void refreshAgainstTheStandInReloadsTheRows() throws Exception {
        // Only vpn101 is stored at first, so reaching five rows shows that the refresh loaded the
        // served CSV.
        db().insertOrUpdate(sampleServers().subList(0, 1));
        Preferences.setLastServerUpdate(app(), 0);
        ServerListApiStub api = new ServerListApiStub(SAMPLE);
        // The app takes the server-list URL from this property. It is cleared in finally, so later
        // tests don't reach a stopped server.
        System.setProperty("vpn.servers.api", api.url());
        try {
            ServerListActivity activity = Robolectric.setupActivity(ServerListActivity.class);
            assertEquals(List.of("vpn101"), hosts(activity));

            menu(activity, R.id.menuRefreshServers);
            // The refresh item starts a service, which this call runs. waitFor then polls until
            // the list shows all five rows.
            runStartedService();
            waitFor(() -> hosts(activity).size() == 5);
            assertEquals(activity.getString(R.string.downloaded_successfully), ShadowToast.getTextOfLatestToast());
            // The last update was set to 0 beforehand, so a positive value shows that the refresh
            // recorded its time.
            assertTrue(Preferences.getLastServerUpdate(app()) > 0);
            assertEquals("Last update: " + Preferences.getLastServerUpdateFormated(app()),
                    ((TextView) activity.findViewById(R.id.lastUpdateTV)).getText().toString());
        } finally {
            // Stopping the server and clearing the property run even when an assertion fails.
            api.stop();
            System.clearProperty("vpn.servers.api");
        }
    }

    @Test
    public void tapOnARowOpensItsDetails() throws Exception {
        storeSample();
        ServerListActivity activity = Robolectric.setupActivity(ServerListActivity.class);
        ListView list = activity.findViewById(R.id.serversLV);

        // In score-descending order position 2 is vpn102; its adapter item id is passed as the
        // clicked row id.
        list.performItemClick(row(activity, 2), 2, list.getAdapter().getItemId(2));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerDetailsActivity.class.getName(), started.getComponent().getClassName());
        // The ID extra must be the database row id: getRow with it returns vpn102, while the
        // default of -1 would match no row.
        assertEquals("vpn102", db().getRow(started.getLongExtra(ServerDetailsActivity.ID, -1)).hostName);
    }
}
