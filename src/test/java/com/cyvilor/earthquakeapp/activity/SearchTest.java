/*
 * Launches Home on three quakes, opens Search from Home for a result, then types queries and pins
 * a result. The checks cover the help text when nothing matches, case-insensitive place matching
 * with the newest first, and the result Search sets when a quake is pinned. They also check that
 * Home's starred list updates only once that result is delivered.
 */
package com.cyvilor.earthquakeapp.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;

import io.realm.Realm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import usgs.FeedServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void searchAndPinFromTheResults() throws Exception {
        // Quake a is 5 minutes old and c is 15, so a lists before c; b's place has no city in it.
        FeedServer feed = Host.feed(dir.getRoot().toPath(), "h\nc,15,4.0,3,3,10,south city\n"
                + "a,5,2.0,1,1,10,North of CITY\nb,10,3.0,2,2,10,Rural\n", "h\n");
        Home home;
        try {
            home = Host.launch().get();
        } finally {
            feed.stop();
        }
        home.findViewById(R.id.home_search_image).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        Search s = Robolectric.buildActivity(Search.class, asked.intent).setup().get();
        EditText query = s.findViewById(R.id.search_edit_text);
        RecyclerView rv = s.findViewById(R.id.search_recycler_view);
        View help = s.findViewById(R.id.search_help_text);

        // No place contains zz, so the help text shows and the list is hidden.
        query.setText("zz");
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(View.GONE, rv.getVisibility());
        query.setText("City");
        Host.idle();
        assertEquals(View.GONE, help.getVisibility());
        // Both CITY and city match the query City, so matching ignores case.
        assertEquals(2, rv.getChildCount());
        assertEquals("North of CITY", place(rv, 0));
        assertEquals("south city", place(rv, 1));

        // Row 1 is c, the older of the two matches.
        rv.getChildAt(1).findViewById(R.id.quake_card_star).performClick();
        assertEquals(Home.RES_SHOULD_REFRESH, shadowOf(s).getResultCode());
        assertEquals("c", shadowOf(s).getResultIntent().getStringExtra("QUAKE_ID"));
        assertTrue(Realm.getDefaultInstance().where(RealmQuakeObject.class).equalTo("id", "c").findFirst().getPinned());

        RecyclerView pinned = home.findViewById(R.id.quakes_starred_recycler_view);
        // Home's starred adapter stays unchanged until receiveResult passes the result to Home.
        assertEquals(0, pinned.getAdapter().getItemCount());
        shadowOf(home).receiveResult(asked.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals(1, pinned.getAdapter().getItemCount());
    }

    static String place(RecyclerView rv, int row) {
        return ((TextView) rv.getChildAt(row).findViewById(R.id.quake_card_place_text)).getText().toString();
    }
}
