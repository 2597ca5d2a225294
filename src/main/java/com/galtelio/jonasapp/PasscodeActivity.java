/*
 * Lets a user enter a passcode for the username passed in the intent, or ask the server to send a
 * new one. Both actions build a parameter map and start a NetworkAction with this activity as the
 * callback. The answers come back to the identifier-taking success and failure methods, which hide
 * the spinner and dispatch on the identifier string. An accepted passcode notifies the listener
 * held by AppManager and closes the screen. The prompt text is kept across recreation, because
 * issuing a new passcode may have replaced it.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasscodeActivity extends AppCompatActivity implements NetworkActionInterface {

    /**
     * The name of an intent extra, also used as the saved-state key, so a prompt replaced on this
     * screen outlives recreation.
     */
    public static final String PROMPT_MESSAGE = "PROMPT_MESSAGE";
    public static final String USERNAME = "USERNAME";

    private static final String TAG = "PasscodeActivity";

    /**
     * The object AppManager holds in passcodeInputListener; it is called once after the server
     * accepts a passcode.
     */
    public interface PasscodeInputListener {
        void verifyPasscode();
    }

    private String _username;

    private TextView _promptTextView;
    private EditText _passcodeEditText;
    private Button _verifyButton;
    private Button _issuePasscodeButton;
    private ProgressDialog _progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // status bar color
        AppManager.setAppStatusBarColor(this);

        // set main layout view
        setContentView(R.layout.passcode);

        // setup upper action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            try {
                SpannableStringBuilder actionBarTitle = new SpannableStringBuilder(getString(R.string.passcode_title));
                actionBarTitle.setSpan(new CustomTypefaceSpan("", AppManager.get311Font()), 0, actionBarTitle.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                actionBar.setTitle(actionBarTitle);
            } catch (Exception e) {
                actionBar.setTitle(R.string.passcode_title);
            }
        }

        // A missing username becomes an empty string, which is what both requests then send as
        // "user".
        _username = getIntent().getStringExtra(USERNAME);
        if (_username == null) {
            _username = "";
        }

        // prompt message handed over by the login page (the server's "passcode sent" message)
        _promptTextView = findViewById(R.id.PasscodePromptText);
        String promptMessage = getIntent().getStringExtra(PROMPT_MESSAGE);
        // The saved prompt wins over the intent extra, since it may be the newer message set by
        // checkIssuePasscodeResponse.
        if (savedInstanceState != null && savedInstanceState.getString(PROMPT_MESSAGE) != null) {
            promptMessage = savedInstanceState.getString(PROMPT_MESSAGE);
        }
        _promptTextView.setText(promptMessage == null ? "" : promptMessage);

        _passcodeEditText = findViewById(R.id.PasscodeEditText);
        _passcodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Verify is enabled only while the trimmed text is non-empty, so typing "  " keeps
                // it disabled.
                _verifyButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        _passcodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key submits only under the same rule as the button, and it
                // consumes the event only when it does.
                if (actionId == EditorInfo.IME_ACTION_DONE && _verifyButton.isEnabled()) {
                    validatePasscode();
                    return true;
                }
                return false;
            }
        });

        _verifyButton = findViewById(R.id.VerifyPasscodeButton);
        // The initial enabled state follows whatever text the field already holds, such as text
        // restored on recreation.
        _verifyButton.setEnabled(_passcodeEditText.getText().toString().trim().length() > 0);
        _verifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                validatePasscode();
            }
        });

        _issuePasscodeButton = findViewById(R.id.IssuePasscodeButton);
        _issuePasscodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                issuePasscode();
            }
        });

        _passcodeEditText.requestFocus();

        setupProgressDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(PROMPT_MESSAGE, _promptTextView.getText().toString());
    }

    @Override
    protected void onDestroy() {
        // The spinner is dismissed before the activity is destroyed so its window does not outlive
        // the activity.
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }

        super.onDestroy();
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
     * Whitespace around the passcode is trimmed, and an empty entry sends nothing.
     */
    private void validatePasscode() {
        String enteredPasscode = _passcodeEditText.getText().toString().trim();
        if (enteredPasscode.isEmpty()) return;

        // The spinner is shown only when online. When offline, no spinner appears, and
        // networkActionFailure returns quietly when it gets neither a body nor an error.
        if (AppManager.isConnectedToInternet(this)) {
            showProgressDialog("Verifying passcode...");
        }

        Map<String, Object> parametersMap = new HashMap<>();
        parametersMap.put("key", "YOUR_API_KEY");
        parametersMap.put("user", _username);
        parametersMap.put("passcode", enteredPasscode);

        NetworkAction.ValidatePasscode networkAction = new NetworkAction.ValidatePasscode(parametersMap);
        networkAction.startRequest(this);
    }

    private void issuePasscode() {
        if (AppManager.isConnectedToInternet(this)) {
            showProgressDialog("Sending a new passcode...");
        }

        Map<String, Object> parametersMap = new HashMap<>();
        parametersMap.put("key", "YOUR_API_KEY");
        parametersMap.put("user", _username);

        NetworkAction.IssuePasscode networkAction = new NetworkAction.IssuePasscode(parametersMap);
        networkAction.startRequest(this);
    }

    /**
     * An empty body counts as accepted. Otherwise "data.authorization" decides, defaulting to
     * true, and the error text comes from "data.errorMessage", then from the top-level
     * "errorMessage". For {"data":{"authorization":false,"errorMessage":"Expired"}} the dialog
     * shows "Expired". A body with no "data" object is accepted, and unparsable JSON is rejected
     * with the default message.
     */
    private void checkValidatePasscodeResponse(String responseString) {
        boolean isAuthorized = true;
        String errorMessage = null;

        // an empty answer means the passcode was accepted, as for Authenticate
        if (!TextUtils.isEmpty(responseString)) {
            try {
                JSONObject responseJSON = new JSONObject(responseString);
                JSONObject dataJSON = responseJSON.optJSONObject("data");
                if (dataJSON != null) {
                    isAuthorized = dataJSON.optBoolean("authorization", true);
                    errorMessage = dataJSON.optString("errorMessage", null);
                }
                if (errorMessage == null) {
                    errorMessage = responseJSON.optString("errorMessage", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isAuthorized = false;
            }
        }

        if (isAuthorized) {
            // The screen finishes even when no listener is set, so the entered passcode is then
            // not passed on anywhere.
            PasscodeInputListener passcodeInputListener = AppManager.getSharedInstance().passcodeInputListener;
            if (passcodeInputListener != null) {
                passcodeInputListener.verifyPasscode();
            }

            finish();
        } else {
            showErrorDialog("Unable to verify passcode", errorMessage);
        }
    }

    /**
     * The new prompt is read from "data.passcodeSentMessage" first, then from the top level. If it
     * is missing, or the JSON is unparsable, a toast confirms the send and the old prompt stays.
     */
    private void checkIssuePasscodeResponse(String responseString) {
        String promptMessage = null;

        if (!TextUtils.isEmpty(responseString)) {
            try {
                JSONObject responseJSON = new JSONObject(responseString);
                JSONObject dataJSON = responseJSON.optJSONObject("data");
                if (dataJSON != null) {
                    promptMessage = dataJSON.optString("passcodeSentMessage", null);
                }
                if (promptMessage == null) {
                    promptMessage = responseJSON.optString("passcodeSentMessage", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Clearing the field also disables Verify through the text watcher, so a stale passcode
        // can't be resubmitted.
        _passcodeEditText.setText("");

        if (!TextUtils.isEmpty(promptMessage)) {
            _promptTextView.setText(promptMessage);
        } else {
            Toast.makeText(this, "A new passcode has been sent.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Here the top-level "errorMessage" is checked before "data.errorMessage", the reverse of the
     * order in checkValidatePasscodeResponse. Empty or unparsable bodies give null, which
     * showErrorDialog turns into its default text.
     */
    private String getErrorMessage(String responseString) {
        if (TextUtils.isEmpty(responseString)) return null;

        try {
            JSONObject errorJSON = new JSONObject(responseString);
            String errorMessage = errorJSON.optString("errorMessage", null);
            if (errorMessage == null) {
                JSONObject dataJSON = errorJSON.optJSONObject("data");
                if (dataJSON != null) {
                    errorMessage = dataJSON.optString("errorMessage", null);
                }
            }
            return errorMessage;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void showErrorDialog(String title, String errorMessage) {
        // No dialog is shown once the activity is finishing, for example when a late response
        // arrives after the user has left.
        if (isFinishing()) return;

        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = "There seems to be a problem with the passcode. Please try again later.";
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(errorMessage)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void setupProgressDialog() {
        _progressDialog = new ProgressDialog(this);
        // The spinner can't be cancelled, so the user waits for the request to end; every result
        // path calls hideProgressDialog.
        _progressDialog.setCancelable(false);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void showProgressDialog(String message) {
        _progressDialog.setMessage(message);
        // When the spinner is already showing, only its message changes; it is not shown a second
        // time.
        if (!_progressDialog.isShowing()) {
            _progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (_progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    /**
     * These overloads do nothing here. Responses are handled only by networkActionSuccess(String,
     * String) and networkActionFailure(String, String, Throwable).
     */
    @Override
    public void networkActionSuccess(String responseString) {
    }

    @Override
    public void networkActionSuccess(String responseString, String requestIdentifier, int requestCode) {
    }

    @Override
    public void networkActionFailure(String responseString, String requestIdentifier, Throwable throwable, int requestCode) {
    }

    @Override
    public void networkActionFailure(String responseString, Throwable throwable) {
    }

    @Override
    public void networkActionSuccess(String responseString, String requestIdentifier) {
        Log.d(TAG, "networkActionSuccess onSuccess identifier:" + requestIdentifier + "|");

        hideProgressDialog();

        // The identifiers must match the names the requests report, "ValidatePasscode" and
        // "IssuePasscode"; any other identifier is ignored once the spinner is hidden.
        switch (requestIdentifier) {
            case "ValidatePasscode":
                checkValidatePasscodeResponse(responseString);
                break;

            case "IssuePasscode":
                checkIssuePasscodeResponse(responseString);
                break;

            default:
                break;
        }
    }

    @Override
    public void networkActionFailure(String responseString, String requestIdentifier, Throwable throwable) {
        Log.d(TAG, "networkActionFailure onFailure identifier:" + requestIdentifier + "|");
        if (throwable != null) {
            Log.d(TAG, "networkActionFailure onFailure throwable.getLocalizedMessage():" + throwable.getLocalizedMessage() + "|");
        }

        hideProgressDialog();

        // no answer and no error: the offline dialog was dismissed, it already told the user
        if (responseString == null && throwable == null) return;

        // Each failed request shows its own title. The message comes from the response body when
        // it has one, and otherwise falls back to showErrorDialog's default text.
        switch (requestIdentifier) {
            case "ValidatePasscode":
                showErrorDialog("Unable to verify passcode", getErrorMessage(responseString));
                break;

            case "IssuePasscode":
                showErrorDialog("Unable to send passcode", getErrorMessage(responseString));
                break;

            default:
                break;
        }
    }
}
