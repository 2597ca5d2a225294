/*
 * Shows the member card list, lets the user switch between barcode and QR code, and raises screen
 * brightness while the screen is in front. onResume sets brightness to 195, and onPause, back, the
 * home button and Done each restore the original brightness through AppManager. On first visit, if
 * the user has not answered before and the app cannot write system settings, a dialog offers to
 * open the write-settings screen. The chosen code type lives in this activity and is pushed into
 * the adapter's selectedCodeType field.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

public class MemberCardActivity extends BaseActivity {

    public static final int MEMBER_CARD_CODE_TYPE_BARCODE = 1;
    public static final int MEMBER_CARD_CODE_TYPE_QRCODE = 2;

    private ListView mMemberCardItemsListView;
    private MemberCardListAdapter mMemberCardItemsAdapter;

    /**
     * Passed to each new adapter, so the choice holds when onConfigurationChanged rebuilds the
     * list.
     */
    private int nSelectedCodeType = MEMBER_CARD_CODE_TYPE_BARCODE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // status bar color
        AppManager.setAppStatusBarColor(this);

        // set main layout view
        setContentView(R.layout.member_card);

        // setup upper action bar
        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);

        // setup title
        try {
            // Restyles the existing title with AppManager's font. Any exception leaves the default
            // title in place.
            SpannableStringBuilder actionBarTitle = new SpannableStringBuilder(actionbar.getTitle());
            actionBarTitle.setSpan(new CustomTypefaceSpan("", AppManager.get311Font()), 0, actionBarTitle.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            actionbar.setTitle(actionBarTitle);
        } catch (Exception e) {
        }

        // init controls
        mMemberCardItemsListView = findViewById(R.id.MemberCardList);

        // The adapter receives the current code type and is rebuilt with it after configuration
        // changes.
        mMemberCardItemsAdapter = new MemberCardListAdapter(this, 4, nSelectedCodeType);
        mMemberCardItemsListView.setAdapter(mMemberCardItemsAdapter);

        // modify settings
        boolean hasUserRespondedForWriteSettingsPermission = AppManager.getHasUserRespondedForWriteSettingsPermission();
        boolean canWriteToSystemSettings = AppManager.canWriteToSystemSettings();
        // The prompt is shown only when the user has never answered and the app cannot yet write
        // system settings.
        if (!hasUserRespondedForWriteSettingsPermission && !canWriteToSystemSettings) {
            String title = "";

            String appDisplayName = AppManager.getAppDisplayName();
            String message = "\"" + appDisplayName + "\" app needs access to device settings to allow changing screen brightness when presenting barcode.";

            // ask for permission to modify system settings
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("Open Settings",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Opens the system screen for this package, where the user can
                                    // grant write-settings access.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, 200);
                                }
                            })
                    .setNegativeButton("Cancel", null)
                    .show();

            // Marked as answered as soon as the dialog is shown, so it never appears again,
            // whether the user opens settings or cancels.
            AppManager.setHasUserRespondedForWriteSettingsPermission(true);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Brightness is restored after the default back handling has run.
        AppManager.setDeviceOriginalScreenBrightness(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflating replaces the old views, so the list view and adapter must be recreated, and
        // the list returns to the top.
        setContentView(R.layout.member_card);

        // init controls
        mMemberCardItemsListView = findViewById(R.id.MemberCardList);

        mMemberCardItemsAdapter = null;
        mMemberCardItemsAdapter = new MemberCardListAdapter(this, 4, nSelectedCodeType);
        mMemberCardItemsListView.setAdapter(mMemberCardItemsAdapter);
        mMemberCardItemsListView.setSelection(0);
    }

    // action when the home (up) button is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int nItemId = item.getItemId();
        if (nItemId == android.R.id.home) {
            AppManager.setDeviceOriginalScreenBrightness(this);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppManager.setDeviceOriginalScreenBrightness(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Raised on each resume and restored in onPause, so brightness only changes while this
        // screen is in front.
        AppManager.setDeviceScreenBrightness(195, this);
    }

    // button click listener for Done button
    public void memberCardDoneButtonClickHandler(View view) {
        AppManager.setDeviceOriginalScreenBrightness(this);
        finish();
    }

    // radio button click listener for Barcode Type change
    public void memberCardBarcodeTypeRadioClickHandler(View view) {
        // Tapping the radio button that is already selected does nothing, so the list is not
        // redrawn.
        if (nSelectedCodeType == MEMBER_CARD_CODE_TYPE_BARCODE)
            return;

        nSelectedCodeType = MEMBER_CARD_CODE_TYPE_BARCODE;
        // The adapter's field is set before notifying, so the redrawn rows use the new code type.
        mMemberCardItemsAdapter.selectedCodeType = nSelectedCodeType;
        mMemberCardItemsAdapter.notifyDataSetChanged();
    }

    // radio button click listener for QR code Type change
    public void memberCardQRcodeTypeRadioClickHandler(View view) {
        if (nSelectedCodeType == MEMBER_CARD_CODE_TYPE_QRCODE)
            return;

        // Same pattern as the barcode handler: update the stored type, copy it into the adapter,
        // then redraw.
        nSelectedCodeType = MEMBER_CARD_CODE_TYPE_QRCODE;
        mMemberCardItemsAdapter.selectedCodeType = nSelectedCodeType;
        mMemberCardItemsAdapter.notifyDataSetChanged();
    }

}
