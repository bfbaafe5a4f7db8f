/*
 * Two-option preference that lets the user pick miles or kilometres for distances. On bind it
 * reads the stored unit and marks the chosen option with the red background and the other with
 * grey. A tap repeats that highlighting and writes "mi" or "km" under the distance-unit key. It
 * then calls the change listener with the new value, and after that the click listener, so both
 * hear of the change only after it is already saved.
 */
package com.cyvilor.earthquakeapp.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.R;

public class ImperialMetricSwitch extends Preference implements View.OnClickListener {

    /**
     * Kept to resolve the preference key string from resources.
     */
    private Context context;

private TextView unitMiles;
private TextView unitKilometers;

    public ImperialMetricSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setLayoutResource(R.layout.imperial_metric_switch_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        unitMiles = (TextView) view.findViewById(R.id.distance_unit_miles);
        unitKilometers = (TextView) view.findViewById(R.id.distance_unit_kilometers);

        unitMiles.setOnClickListener(this);
        unitKilometers.setOnClickListener(this);

        // Anything other than exactly "mi", including "km", falls to the kilometre branch; with
        // nothing stored the default "mi" selects miles.
        String previouslySelected = getSharedPreferences().getString(context.getString(R.string.pref_key_distance_unit), "mi");

    if(previouslySelected.equals("mi")){
        unitKilometers.setBackgroundResource(R.drawable.rounded_corners_grey);
        unitMiles.setBackgroundResource(R.drawable.rounded_corners_red);
    }else{
        unitKilometers.setBackgroundResource(R.drawable.rounded_corners_red);
        unitMiles.setBackgroundResource(R.drawable.rounded_corners_grey);
    }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.distance_unit_miles:
                unitKilometers.setBackgroundResource(R.drawable.rounded_corners_grey);
                unitMiles.setBackgroundResource(R.drawable.rounded_corners_red);
                getSharedPreferences().edit()
                .putString(context.getString(R.string.pref_key_distance_unit), "mi").apply();
                // notifyChanged asks the preference screen to refresh this row; apply has already
                // updated the in-memory preferences, so a rebind reads the new unit.
                notifyChanged();
                notifyChangeListeners("mi");
                break;
            case R.id.distance_unit_kilometers:
                unitKilometers.setBackgroundResource(R.drawable.rounded_corners_red);
                unitMiles.setBackgroundResource(R.drawable.rounded_corners_grey);
                getSharedPreferences().edit()
                        .putString(context.getString(R.string.pref_key_distance_unit), "km").apply();
                notifyChangeListeners("km");
                notifyChanged();
                break;

        }
        // Runs for any click, including one on a view whose id matches neither case.
        notifyClickListeners();

    }

    /**
     * Forwards the tap to a registered OnPreferenceClickListener and does nothing when none is
     * set.
     */
    private void notifyClickListeners(){
        if(getOnPreferenceClickListener() != null){
            getOnPreferenceClickListener().onPreferenceClick(this);
        }
    }

    private void notifyChangeListeners(String newValue){
        if(getOnPreferenceChangeListener() != null){
            getOnPreferenceChangeListener().onPreferenceChange(this, newValue);
        }
    }
}
