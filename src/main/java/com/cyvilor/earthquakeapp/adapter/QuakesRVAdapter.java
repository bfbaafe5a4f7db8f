/*
 * Binds a list of quake records to card views and handles two kinds of tap on each card. Tapping
 * the card opens the details screen for that quake's id. Tapping the pin icon flips the quake's
 * pinned flag inside a Realm write, redraws the icon, tells the hosting activity through
 * PinClickedListener when it implements that interface, and logs an analytics event. The list and
 * the Realm are kept as the references passed in, so the caller must notify the adapter after
 * changing the list.
 */
package com.cyvilor.earthquakeapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.activity.Home;
import com.cyvilor.earthquakeapp.activity.QuakeDetails;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;
import com.cyvilor.earthquakeapp.utility.Constant;

import io.realm.Realm;

import java.util.ArrayList;

public class QuakesRVAdapter extends RecyclerView.Adapter<QuakesRVAdapter.ViewHolder> {
    private static final String TAG = QuakesRVAdapter.class.getSimpleName();
    private Activity activity;
    private ArrayList<RealmQuakeObject> quakeArrayList;
    private Realm realm;
    private CustomEvent fabricPinEvent;
    private PinClickedListener pinListener; //Callback to notify (main) activity

    public QuakesRVAdapter(Activity activity, ArrayList<RealmQuakeObject> listQuake, Realm realm) {
        this.activity = activity;
        this.quakeArrayList = listQuake;
        this.realm = realm;
        try {
            // The cast fails when the activity does not implement PinClickedListener. The
            // exception is only logged and pinListener stays null, so later pin taps skip the
            // notification step.
            pinListener = (PinClickedListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // One event object is built here and reused for every pin tap logged below.
        fabricPinEvent = new CustomEvent("Pin clicked");
    }

    @Override
    public QuakesRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.quake_card_view, parent, false);
        TextView place = (TextView) v.findViewById(R.id.quake_card_place_text);
        TextView time = (TextView) v.findViewById(R.id.quake_card_time_text);
        TextView mag = (TextView) v.findViewById(R.id.quake_card_mag_text);
        ImageView star = (ImageView) v.findViewById(R.id.quake_card_star);

        return new ViewHolder(v, place, time, mag, star);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RealmQuakeObject tempQuake = quakeArrayList.get(position);
        holder.placeTextView.setText(tempQuake.getPlace());
        holder.magTextView.setText(String.valueOf(tempQuake.getMagnitude()));
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // getColor must return a value such as "#FF0000", or binding this card fails.
        holder.magTextView.setBackgroundColor(Color.parseColor(tempQuake.getColor()));
        holder.timeTextView.setText(tempQuake.getDateTime());
        // Pinned maps to the blue icon and unpinned to the grey one. The pin click handler uses
        // the same mapping, so the two must change together.
        holder.pinImage.setImageResource(tempQuake.getPinned()? R.drawable.ic_pin_blue_18px : R.drawable.ic_pin_grey_18px);

    }

    @Override
    public int getItemCount() {
        return quakeArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView placeTextView;
        public TextView timeTextView;
        public TextView magTextView;
        public ImageView pinImage;
        public View view;
        public ViewHolder(View v, TextView place, TextView time, TextView mag, ImageView pin) {
            super(v);
            placeTextView = place;
            timeTextView = time;
            magTextView = mag;
            pinImage = pin;
            //Listener for item click
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is read at click time, not at bind time, so it follows items that
                    // moved since binding. A card whose position is pending an update has none.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    Intent intent = new Intent(activity, QuakeDetails.class);
                    intent.putExtra(Constant.QUAKE_ID, quakeArrayList.get(pos).getId());
                    // The details screen is started for a result under Home's request code, so its
                    // result comes back to the activity that owns this adapter.
                    activity.startActivityForResult(intent, Home.REQ_REFRESH_QUAKE_LISTS);
                }
            });
            //Listener for pin clicked
            pinImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This is the same guard as in the card click. The position is read again on
                    // the next line, after the check.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    RealmQuakeObject quake = quakeArrayList.get(getAdapterPosition());
                    //Toggle pinned state
                    realm.beginTransaction();
                    quake.setPinned(!quake.getPinned());
                    realm.commitTransaction();
                    pinImage.setImageResource(quake.getPinned()? R.drawable.ic_pin_blue_18px : R.drawable.ic_pin_grey_18px);

                    if(pinListener != null) { //Notify changes to main activity
                        // Only the id is passed, so the activity has to look the quake up itself
                        // to act on the new pinned state.
                        pinListener.onPinClicked(quake.getId());
                    }
                    Answers.getInstance().logCustom(fabricPinEvent);
                }
            });
        }
    }

    public interface PinClickedListener {
        void onPinClicked(String quakeID);
    }
}
