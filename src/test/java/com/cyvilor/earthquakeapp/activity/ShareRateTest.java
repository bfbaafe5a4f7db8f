/*
 * Robolectric tests for Home's rate and share prompts, which depend on the launch count the App
 * stores, and for the drawer's share and feedback items. Each test sets the count with launch,
 * builds Home, answers the latest dialog with press and reads the started activity with next.
 * Started activities queue in the shadow application, and each next call takes the oldest one not
 * yet read, so the assertions follow the order in which the code starts them.
 */
package com.cyvilor.earthquakeapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.App;
import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareRateTest {
    /**
     * The App instance is shared with the code under test, so preferences written through it are
     * the ones App.onCreate reads.
     */
    App app = App.getAppInstance();

    /** The app's n-th launch: the count stored by the launches before, then App.onCreate. */
    void launch(int n) {
        // Stores n - 1 so that onCreate, run next, sees the count as it stands after n - 1
        // launches; launch(7) leaves 6 in the file before onCreate runs.
        app.getSharedPreferences(app.getString(R.string.events_track_preferences_file), 0).edit()
                .putInt("EVENT_APP_LAUNCHED_COUNT", n - 1).apply();
        app.onCreate();
    }

    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    static AlertDialog press(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
        // Runs the work posted by the click, so the intent or toast it causes exists before the
        // caller checks it.
        Host.idle();
        return d;
    }

    @Test
    public void drawerSharesMailsFeedbackAndRateOpensMarket() throws Exception {
        // On the seventh launch Home opens with the rate dialog, and its positive button opens the
        // store page.
        launch(7);
        Home home = Host.launch().get();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.cyvilor.earthquakeapp", next().getDataString());

        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.nav_item_share));
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.hey_checkout_this_app, app.getString(R.string.app_url_short)),
                send.getStringExtra(Intent.EXTRA_TEXT));

        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.nav_item_feedback));
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@example.com", mail.getData().getSchemeSpecificPart());
        // From here an intent that no activity resolves throws in the shadow instead of being
        // recorded, so the second feedback tap finds no mail app and shows the toast.
        shadowOf(app).checkActivities(true);
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.nav_item_feedback));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("App to send email not found!"));
    }

    @Test
    public void shareDialogNeverAskAgainKeptAndRateFallsBackToWeb() {
        launch(5);
        Robolectric.buildActivity(Home.class).setup();
        // The neutral button is the never-ask-again choice; the dialog is kept so later launches
        // can be checked for a new one.
        AlertDialog share = press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.share_app_dialog_message),
                ((TextView) share.findViewById(android.R.id.message)).getText().toString());

        launch(10);
        Robolectric.buildActivity(Home.class).setup();
        // Launch 10 would otherwise ask again; the same latest dialog means none was shown.
        assertSame(share, ShadowDialog.getLatestDialog());

        launch(14);
        Robolectric.buildActivity(Home.class).setup();
        // Only the web URL resolves, to the browser added below, so the store intent fails and
        // rating falls back to the web page; a new dialog shows that launch 14 asked to rate.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.app_url_play_store)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertNotSame(share, press(DialogInterface.BUTTON_POSITIVE));
        assertEquals(web.getData(), next().getData());
    }
}
