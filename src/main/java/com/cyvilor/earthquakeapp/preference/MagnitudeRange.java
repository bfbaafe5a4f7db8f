/*
 * Dialog preference for choosing a minimum and maximum earthquake magnitude with two number
 * pickers. Each time the dialog is bound, both pickers get the same bounds from the default
 * min/max string resources and start at the saved values, or at those defaults. Change listeners
 * keep min from passing max. Only a positive close writes both picker values back as strings under
 * their keys, so cancelling leaves the saved range untouched.
 */
package com.cyvilor.earthquakeapp.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.cyvilor.earthquakeapp.R;

public class MagnitudeRange extends DialogPreference{
    Context context;
    NumberPicker numberPickerMin;
    NumberPicker numberPickerMax;

    public MagnitudeRange(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setDialogLayoutResource(R.layout.magnitude_range_preference);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The default strings double as the picker bounds, so they and every stored value must
        // parse as integers, or Integer.parseInt throws.
        String magRangeMin = context.getString(R.string.pref_default_mag_min);
        String magRangeMax = context.getString(R.string.pref_default_mag_max);

        numberPickerMin = (NumberPicker) view.findViewById(R.id.magnitude_range_min);
        numberPickerMax = (NumberPicker) view.findViewById(R.id.magnitude_range_max);

        numberPickerMin.setMinValue(Integer.parseInt(magRangeMin));
        numberPickerMin.setMaxValue(Integer.parseInt(magRangeMax));
        numberPickerMax.setMinValue(Integer.parseInt(magRangeMin));
        numberPickerMax.setMaxValue(Integer.parseInt(magRangeMax));

        String numberPickerMinValueInString = getSharedPreferences().getString(context.getString(R.string.pref_key_mag_min), magRangeMin);
        String numberPickerMaxValueInString = getSharedPreferences().getString(context.getString(R.string.pref_key_mag_max), magRangeMax);
        numberPickerMin.setValue(Integer.parseInt(numberPickerMinValueInString));
        numberPickerMax.setValue(Integer.parseInt(numberPickerMaxValueInString));

        numberPickerMin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // When min is moved above max, max is pulled up to match if it is below 9;
                // otherwise min is pushed back to one below max. For example, with max 5 and min
                // scrolled to 6, max becomes 6.
                if(numberPickerMax.getValue() < newVal ){
                    Toast.makeText(context, "Max shouldn't be less than Min", Toast.LENGTH_SHORT).show();
                    if(numberPickerMax.getValue() < 9){
                        numberPickerMax.setValue(newVal);
                    }else numberPickerMin.setValue(numberPickerMax.getValue() -1);
                }
            }
        });

        numberPickerMax.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Mirror rule: with min 4 and max scrolled to 3, min is above 0, so min drops to
                // 3; when min is 0, max is set back to 1.
                if(numberPickerMin.getValue() > newVal ){
                    Toast.makeText(context, "Min shouldn't be greater than Max", Toast.LENGTH_SHORT).show();
                    if(numberPickerMin.getValue() > 0){
                        numberPickerMin.setValue(newVal);
                    }else numberPickerMax.setValue(numberPickerMin.getValue() +1);
                }
            }
        });


    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Two separate edits each apply asynchronously; the pickers are read at close time, after
        // any listener corrections.
        if(positiveResult) {
            getSharedPreferences().edit()
                    .putString(context.getString(R.string.pref_key_mag_min), String.valueOf(numberPickerMin.getValue()))
                    .apply();
            getSharedPreferences().edit()
                    .putString(context.getString(R.string.pref_key_mag_max), String.valueOf(numberPickerMax.getValue()))
                    .apply();
        }

    }
}
