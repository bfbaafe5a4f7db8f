/*
 * Lists the quakes stored in the default Realm whose isPinned flag is true, newest first, in a
 * RecyclerView. onCreate opens the Realm, which stays open until onDestroy closes it.
 * onActivityCreated looks up the views, builds the adapter around the shared quakesArrayList and
 * then loads the list. updatePinnedQuakeList changes that list one entry at a time, keeping it
 * sorted by descending time. Each change to the list is followed by the matching adapter notify
 * call.
 */
package com.cyvilor.earthquakeapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.R;
import com.cyvilor.earthquakeapp.adapter.QuakesRVAdapter;
import com.cyvilor.earthquakeapp.realm.RealmQuakeObject;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

public class QuakesPinned extends Fragment {

    private static final String TAG = QuakesPinned.class.getSimpleName();

    // Main activity context.
    private Activity activity;

    // Application context for the main activity.
    private Context context;

    // Quakes pinned recycler view.
    private RecyclerView quakesRV;

    // Quakes pinned recycler view adapter.
    private QuakesRVAdapter quakesRVAdapter;

    // Realm to store quakes.
    private Realm realm;

    // Help text.
    private TextView helpText;

    /**
     * This is the same list the adapter reads from, so every add or remove here must be paired
     * with a notify call. It stays null until initViewsSetListeners runs.
     */
    private ArrayList<RealmQuakeObject> quakesArrayList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity().getApplicationContext();
        activity = getActivity();
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quakes_starred, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViewsSetListeners();
        getQuakesFromRealm();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Views are found through the activity rather than the fragment's own view, so this needs the
     * inflated layout to be attached already, which it is by onActivityCreated.
     */
    private void initViewsSetListeners() {

        // Init arraylist.
        quakesArrayList = new ArrayList<>();

        // Init ui views.
        helpText = (TextView) activity.findViewById(R.id.quakes_starred_help_text);
        quakesRV = (RecyclerView) activity.findViewById(R.id.quakes_starred_recycler_view);
        quakesRV.setLayoutManager(new LinearLayoutManager(context));

        // Init rv adapter.
        quakesRVAdapter = new QuakesRVAdapter(activity, quakesArrayList, realm);
        quakesRV.setAdapter(quakesRVAdapter);
    }

    // Gets pinned quakes from Realm.
    public void getQuakesFromRealm() {

        RealmResults<RealmQuakeObject> quakes = realm.where(RealmQuakeObject.class)
                .equalTo("isPinned", true)
                .findAllSorted("time", Sort.DESCENDING);

        // The list is cleared and the adapter told before anything is re-added, so the
        // position-based inserts below start from an empty adapter.
        quakesArrayList.clear();
        quakesRVAdapter.notifyDataSetChanged();

        Log.d(TAG, "Pinned quakes loaded from realm: " + quakes.size());

        for (int i = 0; i < quakes.size(); i++) {

            RealmQuakeObject quake = quakes.get(i);
            // Times within the last day show as a relative span at one-second resolution, while
            // older quakes show as a date and time.
            quake.setDateTime(DateUtils.getRelativeDateTimeString(context,
                    quake.getTime(), DateUtils.SECOND_IN_MILLIS,
                    DateUtils.DAY_IN_MILLIS,
                    0).toString());

            quakesArrayList.add(quake);
            // Index i is a valid adapter position here because the list started empty and each
            // quake is appended in order.
            quakesRVAdapter.notifyItemInserted(i);
        }

        // Nothing in the branch below hides the help text or shows the list again.
        if (quakesArrayList.isEmpty()) {
            helpText.setVisibility(View.VISIBLE);
            quakesRV.setVisibility(View.GONE);
        }
    }

    // Removes the quake with the given id if listed, otherwise adds it.
    public void updatePinnedQuakeList(String quakeID) {

        boolean isInArrayList = false;
        int position = -1;

        // Covers a call made before initViewsSetListeners has created the list and views: the
        // first load in onActivityCreated reads the stored pin.
        if (quakesArrayList == null) {
            return;
        }

        // The loop does not stop at a match, and the position comes from indexOf on the matching
        // object.
        for (RealmQuakeObject quakeObject : quakesArrayList) {
            if (quakeObject.getId().equals(quakeID)) {
                isInArrayList = true;
                position = quakesArrayList.indexOf(quakeObject);
            }
        }

        if (isInArrayList) {

            // Quake is already listed, so remove it.
            quakesArrayList.remove(position);
            quakesRVAdapter.notifyItemRemoved(position);

            if (quakesArrayList.isEmpty()) {
                helpText.setVisibility(View.VISIBLE);
                quakesRV.setVisibility(View.GONE);
            }

            Log.d(TAG, quakeID);

        } else {

            // The quake is read from Realm because it is not in the list yet.
            RealmQuakeObject quake = realm.where(RealmQuakeObject.class)
                    .equalTo("id", quakeID)
                    .findFirst();

            quake.setDateTime(DateUtils.getRelativeDateTimeString(context,
                    quake.getTime(), DateUtils.SECOND_IN_MILLIS,
                    DateUtils.DAY_IN_MILLIS,
                    0).toString());

            // Find the position keeping the list sorted by time, newest first.
            int i = 0;

            // The loop stops at the first listed quake that is not newer. For example, with listed
            // times 300, 200, 100 and a new time of 250, it stops at i = 1 and inserts between 300
            // and 200. A quake with an equal time goes ahead of the existing one, and one older
            // than all of them is appended at the end.
            while (i < quakesArrayList.size()) {
                if (quakesArrayList.get(i).getTime() <= quake.getTime()) {
                    break;
                }

                i++;

            }

            quakesArrayList.add(i, quake);
            quakesRVAdapter.notifyItemInserted(i);

            // The list has just gained an item, so this always swaps the help text for the list.
            if (!quakesArrayList.isEmpty()) {
                helpText.setVisibility(View.GONE);
                quakesRV.setVisibility(View.VISIBLE);
            }

            Log.d(TAG, quakeID);
        }
    }

}
