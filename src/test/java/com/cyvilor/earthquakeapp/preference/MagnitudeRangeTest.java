/*
 * Robolectric tests for the MagnitudeRange dialog preference, whose min and max pickers stay in
 * order, and for the distance unit switch on the same settings screen. A test seeds the stored
 * values, opens the settings fragment, opens the dialog through its row, moves pickers with swipe
 * and presses a button. The stored strings are checked after each button press: only OK writes the
 * range, and a reopened dialog starts again from the stored values.
 */
package com.cyvilor.earthquakeapp.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;

import com.cyvilor.earthquakeapp.Host;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.activity.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MagnitudeRangeTest {
    static final String MIN = "PREF_KEY_MAGNITUDE_MIN", MAX = "PREF_KEY_MAGNITUDE_MAX";
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static PreferenceFragment open() {
        Settings a = Robolectric.buildActivity(Settings.class).setup().get();
        Host.idle();
        // Idles first so the fragment exists, then finds it by the content view id.
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static AlertDialog dialog(PreferenceFragment f) {
        // Position 4 follows the row order share, time, distance, distance unit, magnitude range
        // that the settings list shows.
        f.getListView().performItemClick(null, 4, 4);    // the magnitude range row
        return (AlertDialog) ((MagnitudeRange) f.findPreference("PREF_KEY_MAGNITUDE_RANGE")).getDialog();
    }

    /** Moves the picker as a user's swipe does: the value changes and its listener hears it. */
    static void swipe(AlertDialog d, int picker, int value) throws Exception {
        // NumberPicker.setValue does not call the value-change listener, but the private
        // setValueInternal with notify true does, as a swipe would, so the linked picker can
        // react.
        Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        set.setAccessible(true);
        set.invoke(d.findViewById(picker), value, true);
    }

    static int value(AlertDialog d, int picker) {
        return ((NumberPicker) d.findViewById(picker)).getValue();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void rangeKeepsMinAtOrBelowMaxAndSavesOnOkOnly() throws Exception {
        prefs.edit().putString(MIN, "3").putString(MAX, "3").apply();
        PreferenceFragment f = open();
        AlertDialog d = dialog(f);
        swipe(d, R.id.magnitude_range_min, 4);
        // Raising min to 4, above max 3, pulls max up to 4.
        assertEquals(4, value(d, R.id.magnitude_range_max));
        press(d, DialogInterface.BUTTON_NEGATIVE);
        // Cancel leaves the stored max at 3.
        assertEquals("3", prefs.getString(MAX, null));

        d = dialog(f);
        // The reopened dialog shows the stored 3, not the cancelled 4.
        assertEquals(3, value(d, R.id.magnitude_range_min));
        swipe(d, R.id.magnitude_range_max, 2);
        // Lowering max to 2 pushes min down with it, and OK stores both values.
        assertEquals(2, value(d, R.id.magnitude_range_min));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", prefs.getString(MIN, null));
        assertEquals("2", prefs.getString(MAX, null));
    }

    // The pickers wrap: past the lowest value comes the highest, and the other way round.
    @Test
    public void wrappedPickerKeepsRangeInOrder() throws Exception {
        prefs.edit().putString(MIN, "0").putString(MAX, "5").apply();
        AlertDialog d = dialog(open());
        // Stepping below 0 wraps to 9, so min becomes 9 and max is pulled up to 9.
        swipe(d, R.id.magnitude_range_min, 9);
        assertEquals(9, value(d, R.id.magnitude_range_max));
        press(d, DialogInterface.BUTTON_NEGATIVE);

        prefs.edit().putString(MIN, "5").putString(MAX, "9").apply();
        d = dialog(open());
        // Stepping past 9 wraps to 0; min follows it down, and OK stores 0 for both.
        swipe(d, R.id.magnitude_range_max, 0);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", prefs.getString(MIN, null));
        assertEquals("0", prefs.getString(MAX, null));
    }

    @Test
    public void unitSwitchSwapsDistanceListAndResetsDistance() {
        PreferenceFragment f = open();
        ListPreference distance = (ListPreference) f.findPreference("PREF_KEY_DISTANCE");
        // Picks the first distance so that the reset below shows.
        distance.setValueIndex(0);
        f.findPreference("PREF_KEY_DISTANCE_UNIT").getView(null, f.getListView())
                .findViewById(R.id.distance_unit_kilometers).performClick();
        assertEquals("Within 100 km", distance.getEntries()[0]);
        assertEquals("100000", distance.getEntryValues()[0]);
        assertEquals("999999999", prefs.getString("PREF_KEY_DISTANCE", null));

        // A freshly opened screen keeps the kilometre values, so the unit choice is stored.
        distance = (ListPreference) open().findPreference("PREF_KEY_DISTANCE");
        assertEquals("100000", distance.getEntryValues()[0]);
    }
}
