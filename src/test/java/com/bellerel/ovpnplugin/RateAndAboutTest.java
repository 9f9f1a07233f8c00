/*
 * Checks, under Robolectric, the rate and about dialogs that each screen's toolbar menu opens, and
 * the rate reminder shown when the server list starts. The helpers find a dialog by comparing
 * ShadowDialog's latest dialog before and after an action, so every check needs that action to
 * show a new dialog. The reminder test clears the RateAppHelper preferences before each button
 * round. It reads the application's started activities only after all three rounds, so it sees
 * every activity they queued.
 */
package com.bellerel.ovpnplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bellerel.ovpnplugin.activity.ServerDetailsActivity;
import com.bellerel.ovpnplugin.activity.ServerListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateAndAboutTest extends AppTestBase {

    /**
     * The cast assumes every dialog checked here is a MaterialDialog; any other kind would throw
     * ClassCastException.
     */
    private static String title(Dialog dialog) {
        return ((MaterialDialog) dialog).getTitleView().getText().toString();
    }

    private MaterialDialog fromMenu(Activity activity, int id) {
        Dialog before = ShadowDialog.getLatestDialog();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // A menu action that shows no dialog fails here, instead of handing back a dialog left
        // over from an earlier action.
        assertNotSame(before, latestDialog());
        return latestDialog();
    }

    /** Starts the server list; true when that start showed the rate reminder. */
    private boolean startListShowsReminder() {
        // The dialog is compared by identity with the one latest before the start, so an older
        // reminder is not counted again.
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.setupActivity(ServerListActivity.class);
        Dialog after = ShadowDialog.getLatestDialog();
        // The identity test runs first, so the title is read only from a newly shown dialog; any
        // other new dialog fails the title check.
        return after != before && title(after).equals(app().getString(R.string.ra_dialog_title));
    }

    @Test
    public void rateNowAndAboutOpenFromEachScreensMenu() throws Exception {
        Activity download = Robolectric.setupActivity(MainDownloadActivity.class);
        // This runs after the download screen starts but before the list and details screens,
        // which need stored rows; the details screen opens row id 1.
        storeSample();
        Activity[] screens = {download, Robolectric.setupActivity(ServerListActivity.class),
                Robolectric.buildActivity(ServerDetailsActivity.class, new Intent().putExtra(ServerDetailsActivity.ID, 1L)).setup().get()};

        for (Activity screen : screens) {
            MaterialDialog rate = fromMenu(screen, R.id.menuRateNow);
            assertEquals(screen.getString(R.string.ra_dialog_title), title(rate));
            assertEquals(screen.getString(R.string.ra_dialog_message), rate.getContentView().getText().toString());

            MaterialDialog about = fromMenu(screen, R.id.menuAbout);
            assertEquals(screen.getString(R.string.app_name), title(about));
            // Passing legal as the assertion message makes a failure print the actual text.
            String legal = ((TextView) about.getCustomView().findViewById(R.id.legal_text)).getText().toString();
            assertTrue(legal, legal.contains("without warranty"));
            Spanned info = (Spanned) ((TextView) about.getCustomView().findViewById(R.id.info_text)).getText();
            assertTrue(info.toString().contains("OpenVPN Connect"));
            // The info text must hold exactly one link span, not zero and not two.
            assertEquals(1, info.getSpans(0, info.length(), URLSpan.class).length);
        }
    }

    @Test
    public void reminderShowsOnTheTenthStartAndEachButtonActsOnTheNext() throws Exception {
        storeSample();
        // Each round clears the preferences before it starts, so the three buttons are tried from
        // the same state.
        for (DialogAction button : new DialogAction[]{DialogAction.NEUTRAL, DialogAction.NEGATIVE, DialogAction.POSITIVE}) {
            app().getSharedPreferences("RateAppHelper", 0).edit().clear().commit();
            // Starts one to nine must stay quiet, and the tenth must show the reminder.
            for (int start = 1; start < 10; start++) assertFalse(startListShowsReminder());
            assertTrue(startListShowsReminder());

            latestDialog().getActionButton(button).performClick();
            // Later starts the count again; No and Rate now opt out, though the count is past ten.
            assertFalse(startListShowsReminder());
        }
        // NEUTRAL and NEGATIVE start nothing, so the POSITIVE round queues the only activity: the
        // store intent. A second read therefore yields null.
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.bellerel.ovpnplugin"), store.getData());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
