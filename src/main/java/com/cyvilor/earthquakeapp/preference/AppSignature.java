/*
 * Preference row that, once its layout is bound, styles the app name in the shared main typeface
 * from the App instance, fills the version label with a fixed text and renders the settings image
 * in greyscale. The views come from whatever layout the preference is given in XML, which must
 * contain the three ids looked up here.
 */
package com.cyvilor.earthquakeapp.preference;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.App;
import com.cyvilor.earthquakeapp.R;

public class AppSignature extends Preference {
    TextView appNameTextView;
    TextView versionTextView;
    ImageView settingsImage;

    public AppSignature(Context context) {
        super(context);
    }

    public AppSignature(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        appNameTextView = (TextView) view.findViewById(R.id.settings_app_name_text_view);
        versionTextView = (TextView) view.findViewById(R.id.settings_version_text_view);
        appNameTextView.setTypeface(App.getAppInstance().getMainTypeface());
        versionTextView.setText("2.0");
        settingsImage = (ImageView) view.findViewById(R.id.settings_app_image);
        // Saturation 0 removes all colour, so the image is drawn in shades of grey.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        settingsImage.setColorFilter(filter);
    }
}
