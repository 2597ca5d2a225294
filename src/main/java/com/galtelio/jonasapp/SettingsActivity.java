/*
 * Settings screen where the user edits the POS base URL and terminal id. onCreate styles the
 * action bar and fills both fields from AppManager on a fresh start. The save button calls
 * saveSettings, which trims the input, rejects a URL that names a non-HTTP scheme, stores both
 * values through AppManager and closes the screen. The up button also closes the screen, without
 * saving.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

public class SettingsActivity extends BaseActivity {

    private EditText mBaseUrlEditText;
    private EditText mTerminalIDEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // status bar color
        AppManager.setAppStatusBarColor(this);

        // set main layout view
        setContentView(R.layout.settings);

        // setup upper action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // setup title
        try {
            // Any exception while building the styled title, such as one from loading the font,
            // drops to the catch and shows the plain string resource instead.
            SpannableStringBuilder actionBarTitle = new SpannableStringBuilder(getString(R.string.settings_title));
            actionBarTitle.setSpan(new CustomTypefaceSpan("", AppManager.get311Font()), 0, actionBarTitle.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            actionBar.setTitle(actionBarTitle);
        } catch (Exception e) {
            actionBar.setTitle(R.string.settings_title);
        }

        // init controls
        mBaseUrlEditText = findViewById(R.id.POSBaseUrlEditText);
        mTerminalIDEditText = findViewById(R.id.POSTerminalIDEditText);

        // On recreation the fields keep their restored text; reading the stored values again would
        // overwrite what the user had typed.
        if (savedInstanceState == null) {
            String baseURL = AppManager.getJCM_POSonBrowser_BaseUrl();
            String terminalID = AppManager.getJCM_POSonBrowser_TerminalID();

            mBaseUrlEditText.setText(baseURL == null ? "" : baseURL);
            mTerminalIDEditText.setText(terminalID == null ? "" : terminalID);
        }

        Button saveButton = findViewById(R.id.SaveSettingsButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveSettings();
            }
        });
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

    private void saveSettings() {
        // Trimming means input made only of spaces is saved as an empty value.
        String baseURL = mBaseUrlEditText.getText().toString().trim();
        String terminalID = mTerminalIDEditText.getText().toString().trim();

        // an empty value is allowed: MainActivity then shows the settings error page;
        // a URL without a scheme gets one when the POS URL is built
        if (baseURL.contains("://") && !URLUtil.isNetworkUrl(baseURL)) {
            new AlertDialog.Builder(this)
                    .setTitle("Invalid POS URL")
                    .setMessage("Please enter a POS URL that is an http:// or https:// address.")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // Both values are stored before finish, so the screen that resumes reads the new ones.
        AppManager.setJCM_POSonBrowser_BaseUrl(baseURL);
        AppManager.setJCM_POSonBrowser_TerminalID(terminalID);

        // MainActivity.onResume reloads the POS URL with the new settings
        finish();
    }
}
