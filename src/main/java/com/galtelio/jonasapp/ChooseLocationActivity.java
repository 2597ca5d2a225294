/*
 * Fetches a list of locations from the server, shows it in a list, and opens AddPhotoActivity for
 * the tapped entry. onCreate styles the action bar, registers a local broadcast receiver and
 * starts the request, passing itself as the network listener. The result comes back through
 * networkActionSuccess with an identifier: a "Get311MappingList" response is parsed into
 * Mapping311 items and bound to a new adapter. A parse failure or network failure finishes the
 * activity. A "finish_activity" broadcast also closes it, and the receiver is unregistered in
 * onDestroy.
 */
package com.galtelio.jonasapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLocationActivity extends BaseActivity implements NetworkActionInterface {
    private BroadcastReceiver mFinishReportProblemBroadcastReceiver;

    private static final String TAG = "ChooseLocation";
    /**
     * Filled only by the Get311MappingList response; click positions index into it, so it must
     * stay in step with the adapter.
     */
    private List<Mapping311> mMapping311ItemsList;
    private ListView mMapping311ItemsListView;
    private ChooseLocationListAdapter mMapping311ItemsAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.setAppStatusBarColor(this);

        setContentView(R.layout.choose_location);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        SpannableStringBuilder actionBarTitle;
        try {
            // Rebuilds the current title as a span so the 311 font can cover its whole length.
            actionBarTitle = new SpannableStringBuilder(actionBar.getTitle());

            CustomTypefaceSpan customSpanFont = new CustomTypefaceSpan("", AppManager.get311Font());
            actionBarTitle.setSpan(customSpanFont, 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            actionBar.setTitle(actionBarTitle);
        } catch (Exception e) {
            // ignore
        }

        setupBroadcastReceiver();

        mMapping311ItemsList = new ArrayList<>();

        mMapping311ItemsListView = (ListView) findViewById(R.id.Mapping311List);
        mMapping311ItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                Mapping311 selectedMapping311 = mMapping311ItemsList.get(position);
                // The choice is handed over through AppManager, not intent extras, so
                // AddPhotoActivity reads it from there.
                AppManager.setSelected311Mapping(selectedMapping311);

                Intent i = new Intent(ChooseLocationActivity.this, AddPhotoActivity.class);
                startActivity(i);
            }

        });

        fetch311MappingListFromServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with registration in setupBroadcastReceiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishReportProblemBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void fetch311MappingListFromServer() {
        String aspxAuthKey = AppManager.getCHOAuthenticationID();

        Map<String, Object> params = new HashMap<>();
        // The authentication ID is sent under the key ASPXFORMSAUTH.
        params.put("ASPXFORMSAUTH", aspxAuthKey);

        // This activity is the listener, so the reply reaches the identifier-based callbacks
        // below.
        new NetworkAction.Get311MappingList(params).startRequest(ChooseLocationActivity.this);
    }

    private void handleIntent_ErrorOccured(Intent intent) {

        Log.d(TAG, "handleIntent_ErrorOccured");
    }

    private void setupBroadcastReceiver() {
        mFinishReportProblemBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) {
                    return;
                }

                // Intents with no action are ignored.
                if (intent.getAction() != null) {
                    String action = intent.getAction();
                    if (action.equals("finish_activity")) {
                        finish();
                    }
                    // Runs for every intent with an action, after finish() is called for
                    // finish_activity; it only logs.
                    handleIntent_ErrorOccured(intent);
                }
            }
        };

        // Only finish_activity passes this filter.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFinishReportProblemBroadcastReceiver, new IntentFilter("finish_activity"));
    }

    @Override
    public void networkActionSuccess(String responseString) {
        // not used
    }

    @Override
    public void networkActionFailure(String responseString, Throwable throwable) {
        // not used
    }

    @Override
    public void networkActionSuccess(String responseString, String identifier, int statusCode) {
        // not used
    }

    @Override
    public void networkActionFailure(String responseString, String identifier, Throwable throwable, int statusCode) {
        // not used
    }

    @Override
    public void networkActionSuccess(String responseString, String identifier) {

        Log.d(TAG, "networkActionSuccess onSuccess identifier:" + identifier + "|");
        Log.d(TAG, "networkActionSuccess onSuccess responseString:" + responseString + "|");

        // Only Get311MappingList is handled; other identifiers are ignored.
        switch (identifier) {
            case "Get311MappingList":
                Log.d(TAG, "jsonString:" + responseString + "|");
                try {
                    // Cleared first so a repeated response replaces the list instead of extending
                    // it.
                    mMapping311ItemsList.clear();
                    JSONArray mappingsJSONArray = new JSONArray(responseString);
                    Integer itemCount = mappingsJSONArray.length();
                    for (int i = 0; i < itemCount; i++) {
                        JSONObject itemObject = mappingsJSONArray.getJSONObject(i);
                        // Missing keys give defaults: id 0, name and emailAddress as empty
                        // strings.
                        Integer mappingId = itemObject.optInt("id");
                        String location = itemObject.optString("name");
                        String emailAddresses = itemObject.optString("emailAddress");
                        Log.d(TAG, "mappingId:" + mappingId.toString() + "|");
                        Log.d(TAG, "location:" + location + "|");
                        Log.d(TAG, "emailAddresses:" + emailAddresses + "|");
                        // The last two constructor arguments are always empty and null for list
                        // entries.
                        Mapping311 tempMapping311Item = new Mapping311(location, emailAddresses, mappingId, "", null);
                        mMapping311ItemsList.add(tempMapping311Item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error is routed to the failure path, which finishes the activity;
                    // the list may then hold only the entries parsed before the error.
                    networkActionFailure(responseString, identifier, e);
                    return;
                }

                // A new adapter is made for every successful response instead of refreshing the
                // old one.
                mMapping311ItemsAdapter = new ChooseLocationListAdapter(this, R.layout.location_item, mMapping311ItemsList);

                // Attach the adapter to a ListView
                mMapping311ItemsListView.setAdapter(mMapping311ItemsAdapter);


                break;
        }
    }

    @Override
    public void networkActionFailure(String responseString, String identifier, Throwable throwable) {

        Log.d(TAG, "networkActionFailure onFailure identifier:" + identifier + "|");

        if (throwable != null) {
            Log.d(TAG, "networkActionFailure onFailure throwable.getLocalizedMessage():" + throwable.getLocalizedMessage() + "|");
        }

        // Any failure closes the screen, returning to the previous one.
        finish();
    }
}
