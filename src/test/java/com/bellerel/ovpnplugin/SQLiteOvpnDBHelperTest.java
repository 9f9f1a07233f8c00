/*
 * Checks the database helper's text filter, its sort order and its insert-or-update, using the
 * five sample rows stored through AppTestBase. The column helper calls getAllRows with a sort
 * column, a direction and a filter, and collects one named column in cursor order.
 * Try-with-resources closes each cursor.
 */
package com.bellerel.ovpnplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import com.bellerel.ovpnplugin.helpers.db.SQLiteOvpnDBHelper.EOrder;
import com.bellerel.ovpnplugin.model.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteOvpnDBHelperTest extends AppTestBase {

    private List<String> column(String name, String orderBy, EOrder order, String like) {
        List<String> values = new ArrayList<>();
        try (Cursor c = db().getAllRows(orderBy, order, like)) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndex(name)));
        }
        return values;
    }

    @Test
    public void filterMatchesCountryProtocolIpOrPortAsAParameter() throws Exception {
        storeSample();
        // "korea" matches one country, "tcp" matches the protocol of three rows, and an empty
        // filter keeps all five rows.
        assertEquals(List.of("vpn102"), column("host_name", "score", EOrder.DESC, "korea"));
        assertEquals(List.of("vpn102", "vpn103", "vpn105"), column("host_name", "score", EOrder.DESC, "tcp"));
        assertEquals(List.of("vpn104"), column("host_name", "score", EOrder.DESC, "127.0.0.14"));
        assertEquals(List.of("vpn102", "vpn105"), column("host_name", "score", EOrder.DESC, "443"));
        assertEquals(5, column("host_name", "score", EOrder.DESC, "").size());
        // This filter contains a quote and a comment marker, yet it matches nothing. That result
        // holds only if the text is bound as a value; spliced into the SQL, 1=1 would return every
        // row.
        assertEquals(0, column("host_name", "score", EOrder.DESC, "' OR 1=1 --").size());
    }

    @Test
    public void orderIsNumericForScoreAndAlphabeticForCountry() throws Exception {
        storeSample();
        // The order must be numeric: 50210 comes before 310554. A text sort would put "1203411"
        // first and "50210" fourth.
        assertEquals(List.of("50210", "310554", "845120", "1203411", "2511090"), column("score", "score", EOrder.ASC, ""));
        List<String> countries = column("country_long", "country_long", EOrder.DESC, "");
        assertEquals(List.of("United States", "Korea Republic of", "Japan", "Germany", "Brazil"), countries);
        // The ascending country order must be the exact reverse of the descending one.
        Collections.reverse(countries);
        assertEquals(countries, column("country_long", "country_long", EOrder.ASC, ""));
    }

    @Test
    public void insertOrUpdateReplacesTheRowWithTheSameHostName() throws Exception {
        assertFalse(db().anyRowExists());
        storeSample();
        List<Server> again = sampleServers();
        // Only the score changes and the host name stays vpn101, so storing the list again must
        // replace that row, not add one.
        again.get(0).score = 7;
        db().insertOrUpdate(again);

        // The count is still five after the second insert, so vpn101 was not duplicated.
        assertEquals(5, column("_id", "score", EOrder.ASC, "").size());
        // Filtering by vpn101's IP finds its row, whose _id is then read back through getRow.
        try (Cursor c = db().getAllRows("score", EOrder.ASC, "127.0.0.11")) {
            c.moveToFirst();
            Server stored = db().getRow(c.getLong(c.getColumnIndex("_id")));
            assertEquals("vpn101", stored.hostName);
            assertEquals(7, stored.score);
        }
    }
}
