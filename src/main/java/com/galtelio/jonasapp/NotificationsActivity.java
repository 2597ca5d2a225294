/*
 * Shows the notifications stored in AppManager as a list and opens a tapped one through
 * MainActivity, chosen by its type. The list is rebuilt on every onResume and whenever the local
 * broadcast "choshowmessage" arrives. The receiver is registered in onCreate and unregistered in
 * onDestroy. The adapter holds the same List instance as the activity, so reloading clears and
 * refills that list in place and then notifies the adapter.
 */
package com.galtelio.jonasapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class NotificationsActivity extends BaseActivity {

    /**
     * This list is shared with the adapter. It must be changed in place, never reassigned, or the
     * adapter and the click handler would read different lists.
     */
    private List<Notification> mNotificationItemsList;
    private ListView mNotificationItemsListView;
    private NotificationListAdapter mNotificationItemsAdapter;
    private BroadcastReceiver mNotificationReceivedBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // status bar color
        AppManager.setAppStatusBarColor(this);

        // set main layout view
        setContentView(R.layout.notifications);

        // setup upper action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // setup title
        try {
            SpannableStringBuilder actionBarTitle = new SpannableStringBuilder(getString(R.string.notifications_title));
            actionBarTitle.setSpan(new CustomTypefaceSpan("", AppManager.get311Font()), 0, actionBarTitle.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            actionBar.setTitle(actionBarTitle);
        } catch (Exception e) {
            actionBar.setTitle(R.string.notifications_title);
        }

        // init controls
        mNotificationItemsList = new ArrayList<>();

        mNotificationItemsListView = findViewById(R.id.NotificationsList);
        // The "no notifications" view is shown by the ListView whenever the adapter reports zero
        // items.
        mNotificationItemsListView.setEmptyView(findViewById(R.id.NoNotificationsText));

        mNotificationItemsAdapter = new NotificationListAdapter(this, R.layout.notification_item, mNotificationItemsList);
        mNotificationItemsListView.setAdapter(mNotificationItemsAdapter);

        mNotificationItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // The clicked position indexes the activity's list directly. This matches the row
                // shown because the adapter reads the very same list.
                Notification selectedNotification = mNotificationItemsList.get(position);
                openNotification(selectedNotification);
            }
        });

        // refresh the list when a push notification arrives while this screen is open
        mNotificationReceivedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadNotificationList();
            }
        };
        // The receiver stays registered for the whole life of the activity, so a broadcast also
        // reloads the list while the screen is paused; onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceivedBroadcastReceiver, new IntentFilter("choshowmessage"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceivedBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        reloadNotificationList();
    }

    // action when the home (up) button is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Null entries in the stored list are skipped, and the stored order is kept. A null stored
     * list leaves the screen empty.
     */
    private void reloadNotificationList() {
        mNotificationItemsList.clear();

        // the stored list already holds the newest notification first
        List<Notification> notificationList = AppManager.getSharedInstance().getNotificationList();
        if (notificationList != null) {
            for (Notification notification : notificationList) {
                if (notification != null) {
                    mNotificationItemsList.add(notification);
                }
            }
        }

        mNotificationItemsAdapter.notifyDataSetChanged();
    }

    private void openNotification(Notification notification) {
        if (notification == null) return;

        // This returns quietly when no main activity context is stored, so a tap then does
        // nothing.
        MainActivity mainActivity = (MainActivity) AppManager.getMainActivityContext();
        if (mainActivity == null) return;

        String type = notification.getType();
        if (type == null) return;

        // MainActivity shows the notification on this screen and closes it when it loads a club URL
        switch (type) {
            case "alert":
                mainActivity.handleNotification_ContentOnly(notification, this);
                break;
            case "url":
                mainActivity.handleNotification_ContentWithURL(notification, this);
                break;
            case "resetpassword":
                mainActivity.handleNotification_PasswordReset(notification, this);
                break;
        }
    }

    /**
     * A minimal adapter over the shared list, where each item id is simply its position.
     */
    private static class NotificationListAdapter extends BaseAdapter {

        private List<Notification> items;
        private int resource;
        private LayoutInflater inflater;

        NotificationListAdapter(Context context, int resourceId, List<Notification> objects) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resource = resourceId;
            items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowLayout;
            // Recycled rows are reused and only their texts are rebound; a new row is inflated
            // only when none is supplied.
            if (convertView == null) {
                rowLayout = inflater.inflate(resource, parent, false);
            } else {
                rowLayout = convertView;
            }

            Notification item = items.get(position);

            String title = item.getTitle();
            if (title == null || title.isEmpty()) {
                // A null or empty title is shown as "Club Notification". The text line is set as
                // stored, even when null.
                title = "Club Notification";
            }

            TextView titleTextView = rowLayout.findViewById(R.id.NotificationTitle);
            TextView textTextView = rowLayout.findViewById(R.id.NotificationText);
            try {
                titleTextView.setTypeface(AppManager.getLeftMenuUserFont());
            } catch (Exception e) {
                // keep the default font
            }

            titleTextView.setText(title);
            textTextView.setText(item.getText());

            // The row's tag holds the bound notification. It is replaced on each rebind, so a
            // recycled row always carries its current item.
            rowLayout.setTag(item);

            return rowLayout;
        }
    }
}
