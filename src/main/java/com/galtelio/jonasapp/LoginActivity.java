/*
 * Shows the sign-in screen, where the user picks a club from an autocomplete list, types a
 * username and password, and signs in against the server. Each resume requests the club list, and
 * the "GetClubs" reply rebuilds the sorted club list and a set of company IDs, drops preferred
 * clubs missing from it, and rebinds the adapter. Sign In puts the chosen club in AppManager and
 * sends an "Authenticate" request. A reply with authorization true, or an empty reply, adds the
 * club to the preferred clubs, finishes this activity and makes MainActivity load its initial web
 * view URL. A reply with authorization false opens PasscodeActivity, and verifyPasscode only sets
 * a flag that the next onResume acts on.
 */
package com.galtelio.jonasapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network replies come back through the NetworkActionInterface callbacks, keyed by request
 * identifier, and passcode success comes back through verifyPasscode.
 */
public class LoginActivity extends AppCompatActivity implements NetworkActionInterface, PasscodeActivity.PasscodeInputListener {
    /**
     * Full club list, sorted by name. generateClubList refills the list taken from AppManager when
     * there is one and stores it back there.
     */
    private List<Club> _clubList;
    /**
     * Clubs the user has signed in with, kept sorted by name. AppManager's last selected club
     * index points into this list, so any change to its order or size must update that index too.
     */
    private List<Club> _preferredClubList;
    /**
     * Used as a set of company ID strings from the latest club list: only keys are read, and every
     * value put in is null.
     */
    private Map<String, Object> _clubIdMap;
    /**
     * Pending club choice. Null means no club is selected, which keeps Sign In disabled.
     * AppManager only receives it when Sign In is tapped.
     */
    private Club _tempSelectedClub;
    private boolean _displayLastSelectedClub; //flag to help set user's previously selected club's name into club name autocomplete textfield. See displayLastSelectedClub() method.
    private boolean _firstLoad; //to handle empty club name autocomplete textfield display on first load. We don't want to display the dropdown list on first load.
    /**
     * Set by verifyPasscode so that the next onResume closes this page instead of fetching clubs
     * again.
     */
    private boolean _dismissLoginPage;

    private CustomAutoCompleteTextView _clubNameAutoCompleteTextView;
    private ClubListArrayAdapter _clubListArrayAdapter;
    private EditText _usernameEditText;
    private EditText _passwordEditText;
    private Button _signInButton;
    private ProgressDialog _progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // status bar color
        AppManager.setAppStatusBarColor(this);

        // set main layout view
        setContentView(R.layout.login);

        // initialize instance variables
        initVariables();

        // initial setup for club name autocompletetextview
        _clubNameAutoCompleteTextView = findViewById(R.id.ClubNameAutoCompleteTextView);
        _clubNameAutoCompleteTextView.setThreshold(0); //show all club names immediately without needing user to start typing first letter of club name

        _clubNameAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Club club = _clubList.get(position);
                // A pick from the dropdown is one of the two ways a club becomes selected. The
                // other is displayLastSelectedClub.
                _tempSelectedClub = club;

                //for login page to reevaulate whether SIGN IN button should be changed from disabled state to enabled state, and vice versa
                checkInputFieldsAndToggleSignInButton();
            }
        });
        _clubNameAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (_displayLastSelectedClub) { //this flag is meant for displayLastSelectedClub() method only. This method is when we're performing initial setting of club name autocomplete textfield with user's previously selected club.
                    _displayLastSelectedClub = false;
                    return;
                }
                // Any other edit in the club field drops the selection, so typed text alone never
                // counts as a chosen club.
                _tempSelectedClub = null;
                //for login page to reevaulate whether SIGN IN button should be changed from disabled state to enabled state, and vice versa
                checkInputFieldsAndToggleSignInButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _clubNameAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the field when it already has focus fires no focus change, so this
                // re-runs the filter with the current text and reopens the dropdown.
                _clubListArrayAdapter.getFilter().filter(_clubNameAutoCompleteTextView.getText().toString());
                _clubNameAutoCompleteTextView.showDropDown();
            }
        });

        _clubNameAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!_firstLoad) { //don't show dropdown on first load, because we're going to display last selected club
                        _clubNameAutoCompleteTextView.showDropDown();
                    } else {
                        // The first focus gain comes from the requestFocus call below and only
                        // clears the flag. Every later focus gain opens the dropdown.
                        _firstLoad = false;
                    }
                }
            }
        });

        // Focus is requested while _firstLoad is still true, so this consumes the first-load flag
        // without opening the dropdown.
        _clubNameAutoCompleteTextView.requestFocus();

        // Binds the adapter to the club lists AppManager held at start. It is rebuilt when the
        // "GetClubs" reply arrives.
        reloadClubNameAutoComplete();

        //initial setup for username edit text
        _usernameEditText = findViewById(R.id.UsernameEditText);
        _usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //for login page to reevaulate whether SIGN IN button should be changed from disabled state to enabled state, and vice versa
                checkInputFieldsAndToggleSignInButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //initial setup for password edit text
        _passwordEditText = findViewById(R.id.PasswordEditText);
        _passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //for login page to reevaulate whether SIGN IN button should be changed from disabled state to enabled state, and vice versa
                checkInputFieldsAndToggleSignInButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _signInButton = findViewById(R.id.SignInButton);
        _signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog cannot be cancelled and stays up until an Authenticate success or
                // failure callback hides it.
                showProgressDialog();
                // The club is published before the request so that dismissLoginPage can add it to
                // the preferred clubs. The failure callback resets it to null.
                AppManager.setSelectedClub(_tempSelectedClub);

                //authenticate user credentials with server
                authenticateUser();
            }
        });

        //kick start initial login feature
        enableSignInButton(false);
        // Runs after the listeners are attached. The text it sets is skipped by the club watcher,
        // so the restored club stays selected, and Sign In stays disabled until both text fields
        // hold input.
        displayLastSelectedClub();


        //setup progress dialog
        setupProgressDialog();
    }

    @Override
    public void onBackPressed() {
        //when login page shows, instead of finish() app, take back function will move app to run in background
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After passcode verification, returning here closes the page. Otherwise every resume,
        // including the first, requests the club list.
        if (_dismissLoginPage) {
            _dismissLoginPage = false;
            dismissLoginPage();
        } else {
            //fetch club list from server
            fetchClubListFromServer();
        }
    }

    /**
     * When a club with the same company ID is already preferred, only its index is saved, and the
     * method returns without storing the list again. Otherwise the club is added and the list is
     * re-sorted by name. For example, [Alpha, Gamma] plus Beta gives [Alpha, Beta, Gamma], and the
     * saved index is 1. With no selected club, the list is stored unchanged.
     */
    private void addSelectedClubToPreferredList() {
        if (_preferredClubList == null) {
            _preferredClubList = new ArrayList<>();
            _preferredClubList.clear();
        }

        Club selectedClub = AppManager.getSelectedClub();

        if (selectedClub != null) {
            Integer size = _preferredClubList.size();
            for (int i = 0; i < size; i++) {
                // IDs are compared as int values rather than as Integer objects.
                if (_preferredClubList.get(i).getCompanyID().intValue() == selectedClub.getCompanyID().intValue()) {
                    AppManager.setLastSelectedClubIndex(i);
                    return;
                }
            }

            _preferredClubList.add(selectedClub);

            Collections.sort(_preferredClubList, new Comparator<Club>() {
                @Override
                public int compare(Club lhs, Club rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });

            // The index is looked up after sorting, because sorting can move the new club.
            AppManager.setLastSelectedClubIndex(_preferredClubList.indexOf(selectedClub));
        }

        AppManager.setPreferredClubList(_preferredClubList);
    }

    /**
     * Sends the field text as typed, without trimming, under a fixed key. The reply arrives in the
     * two-argument callbacks with identifier "Authenticate".
     */
    private void authenticateUser() {
        String enteredUsername = _usernameEditText.getText().toString();
        String enteredPassword = _passwordEditText.getText().toString();

        Map<String, Object> parametersMap = new HashMap<>();
        parametersMap.put("key", "YOUR_API_KEY");
        parametersMap.put("user", enteredUsername);
        parametersMap.put("password", enteredPassword);

        NetworkAction.Authenticate networkAction = new NetworkAction.Authenticate(parametersMap);
        networkAction.startRequest(this);
    }

    private void checkInputFieldsAndToggleSignInButton() {
        // A club must be selected, and both fields must be non-blank after trimming. For example,
        // a password of "   " trims to length 0 and keeps the button disabled.
        boolean isEnableSignInButton = ((isClubSelected()) && (_usernameEditText.getText().toString().trim().length() > 0) && (_passwordEditText.getText().toString().trim().length() > 0));
        if (isEnableSignInButton) {
            enableSignInButton(true);
        } else {
            enableSignInButton(false);
        }
    }

    /**
     * Needs AppManager's last selected index to lie inside _preferredClubList;
     * refreshPreferredClubList shifts it or sets it to -1 as clubs are removed. The flag is raised
     * before setText so that the club watcher skips exactly this one change.
     */
    private void displayLastSelectedClub() {
        //retrieve user previously selected club and display it in text field
        if ((_preferredClubList != null) && (_preferredClubList.size() != 0) && (!(AppManager.getLastSelectedClubIndex() == -1))) {
            _displayLastSelectedClub = true;
            int position = AppManager.getLastSelectedClubIndex();

            Club club = _preferredClubList.get(position);
            String clubName = club.getName();
            _tempSelectedClub = club;

            _clubNameAutoCompleteTextView.setText(clubName);
            // Moving focus to the username field leaves the club field ready, with its name filled
            // in, for the user to go on to the credentials.
            _usernameEditText.requestFocus();
        }
    }

    /**
     * An empty body counts as success. Otherwise data.authorization decides: false means a
     * passcode step follows, and true closes the page. A JSON parse error is only printed, which
     * leaves the user on this page with the progress dialog already hidden.
     */
    private void checkLoginResponse(String responseString) {
        if (responseString.length() == 0) {
            dismissLoginPage();
        } else {
            try {
                JSONObject credentialJSON = new JSONObject(responseString);
                JSONObject jsonObject = credentialJSON.optJSONObject("data");

                boolean isAuthorized = jsonObject.optBoolean("authorization");

                if (!isAuthorized) {
                    String passcodePromptMesssage = jsonObject.optString("passcodeSentMessage");
                    String username = _usernameEditText.getText().toString();

                    // The listener is registered before PasscodeActivity starts, so verifyPasscode
                    // reaches this instance.
                    AppManager.getSharedInstance().passcodeInputListener = LoginActivity.this;

                    Intent intent = new Intent(LoginActivity.this, PasscodeActivity.class);
                    intent.putExtra("PROMPT_MESSAGE", passcodePromptMesssage);
                    intent.putExtra("USERNAME", username);
                    startActivity(intent);
                } else {
                    dismissLoginPage();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows exactly one dialog. It uses the server's errorMessage when the body is JSON with a
     * non-empty errorMessage, and the generic text when the body is empty, is not JSON, or has no
     * message.
     */
    private void checkLoginResponse_Failure(String responseString) {
        boolean isShowErrorDialog = true;
        if (!TextUtils.isEmpty(responseString)) {
            String errorMessage;
            try {
                JSONObject errorJSON = new JSONObject(responseString);
                errorMessage = errorJSON.optString("errorMessage");
                if (!TextUtils.isEmpty(errorMessage)) {
                    new AlertDialog.Builder(this).setTitle("Unable to sign in").setMessage(errorMessage).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
                    isShowErrorDialog = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (isShowErrorDialog) {
            new AlertDialog.Builder(this).setTitle("Unable to sign in").setMessage("There seems to be a problem signing in. Please try again later.").setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        }
    }

    /**
     * The preferred list is updated while the selected club is still in AppManager. Then this
     * activity finishes and MainActivity, taken from AppManager's stored context, loads its URL.
     */
    private void dismissLoginPage() {
        addSelectedClubToPreferredList();

        finish();
        MainActivity mainActivity = (MainActivity) AppManager.getMainActivityContext();
        mainActivity.loadInitialWebViewURL();
    }

    /**
     * Called on every keystroke through checkInputFieldsAndToggleSignInButton. Styling is only
     * rewritten when the enabled state actually changes.
     */
    private void enableSignInButton(boolean enable) {
        boolean isEnableButtonAlreadyEnabled = _signInButton.isEnabled();

        if (enable) {
            if (!isEnableButtonAlreadyEnabled) //to avoid constant rewriting of the same features if button is already in enable state
            {
                //background is swapped programmatically to reflect the enabled state
                _signInButton.setBackground(getDrawable(R.drawable.login_button_enabled_shape));
                _signInButton.setTextColor(getResources().getColor(R.color.LoginButtonFontColor));

                _signInButton.setEnabled(true);
            }
        } else {
            if (isEnableButtonAlreadyEnabled) //to avoid constant rewriting of the same features if button is already in disable state
            {
                //background is swapped programmatically to reflect the disabled state
                _signInButton.setBackground(getDrawable(R.drawable.login_button_disabled_shape));
                _signInButton.setTextColor(getResources().getColor(R.color.LoginButtonDisabledFontColor));

                _signInButton.setEnabled(false);
            }
        }
    }

    private boolean isClubSelected() {
        return (_tempSelectedClub != null);
    }

    /**
     * The reply arrives under "GetClubs". A failed request is ignored, so the lists stay as they
     * were.
     */
    public void fetchClubListFromServer() {
        Map<String, Object> parametersMap = new HashMap<>();
        parametersMap.put("key", "YOUR_API_KEY");

        NetworkAction.GetClubs networkAction = new NetworkAction.GetClubs(parametersMap);
        networkAction.startRequest(this);
    }

    /**
     * Clears and refills the list and ID set, then sorts and saves. A bad element ends the loop
     * early, and the clubs read before it are still sorted and saved. For example, names [Zeta,
     * Alpha] end up as [Alpha, Zeta], with both company IDs as keys.
     */
    private void generateClubList(JSONArray jsonArray) {
        //club details
        _clubList = AppManager.getClubList();
        if (_clubList == null) {
            _clubList = new ArrayList<>();
        }
        _clubList.clear();

        if (_clubIdMap == null) {
            _clubIdMap = new HashMap<>();
        }
        _clubIdMap.clear();

        try {
            Integer length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Club club = new Club(obj);
                _clubList.add(club);

                String clubCompanyIdString = club.getCompanyID().toString();
                // The ID string is the key that refreshPreferredClubList checks each preferred
                // club against.
                _clubIdMap.put(clubCompanyIdString, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Collections.sort(_clubList, new Comparator<Club>() {
            @Override
            public int compare(Club c1, Club c2) {
                return c1.getName().compareTo(c2.getName());
            }
        });

        //save to application wide shared club list
        AppManager.setClubList(_clubList);
    }

    /**
     * Either list from AppManager may be null; later methods check before use. The empty ID set
     * keeps refreshPreferredClubList from pruning anything until a club list has arrived.
     */
    private void initVariables() {
        _clubList = AppManager.getClubList();
        _preferredClubList = AppManager.getPreferredClubList();
        _clubIdMap = new HashMap<>();

        //instance variables
        _tempSelectedClub = null;

        _firstLoad = true;
        _displayLastSelectedClub = false;
        _dismissLoginPage = false;
    }

    //method to remove preferred clubs that are no longer in the club list from the server
    private void refreshPreferredClubList() {
        if ((_preferredClubList != null) && (_preferredClubList.size() != 0) && (_clubIdMap != null) && (_clubIdMap.size() != 0)) {
            for (int i = _preferredClubList.size() - 1; i > -1; i--) {
                Club club = _preferredClubList.get(i);
                String companyID = club.getCompanyID().toString();

                if (!_clubIdMap.containsKey(companyID)) {
                    _preferredClubList.remove(club);
                    // keep the last selected club's index on the same club, or forget it with the club
                    int lastSelectedClubIndex = AppManager.getLastSelectedClubIndex();
                    if (i < lastSelectedClubIndex) AppManager.setLastSelectedClubIndex(lastSelectedClubIndex - 1);
                    else if (i == lastSelectedClubIndex) AppManager.setLastSelectedClubIndex(-1);
                }
            }

            AppManager.setPreferredClubList(_preferredClubList);
        }
    }

    /**
     * Creates a new adapter over the current list references each time, so it sees pruned and
     * rebuilt lists.
     */
    private void reloadClubNameAutoComplete() {
        _clubListArrayAdapter = new ClubListArrayAdapter(LoginActivity.this, R.layout.autocomplete_suggestions_textview, _clubList, _preferredClubList);
        _clubNameAutoCompleteTextView.setAdapter(_clubListArrayAdapter);
    }

    private void setupProgressDialog() {
        _progressDialog = new ProgressDialog(this);
        // Cannot be dismissed by the user while a sign-in request is waiting.
        _progressDialog.setCancelable(false);
        _progressDialog.setMessage("Signing in...");
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void showProgressDialog() {
        _progressDialog.show();
    }

    private void hideProgressDialog() {
        // The check means a hide without an earlier show does nothing.
        if (_progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    /**
     * Only the overloads that take a response and a request identifier act; these other variants
     * do nothing.
     */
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
    public void networkActionSuccess(String responseString) {
    }

    @Override
    public void networkActionSuccess(String responseString, String requestIdentifier) {
        Log.d("LoginActivity", "networkActionSuccess onSuccess identifier:" + requestIdentifier + "|");
        Log.d("LoginActivity", "networkActionSuccess onSuccess responseString:" + responseString + "|");
        // For "GetClubs" the order matters: pruning needs the ID set that generateClubList builds,
        // and rebinding comes after pruning so the adapter gets the pruned preferred list.
        switch (requestIdentifier) {
            case "GetClubs":
                try {
                    JSONArray jsonArray = new JSONArray(responseString);
                    generateClubList(jsonArray);

                    //update preferred club list
                    refreshPreferredClubList();

                    //reload initial club list
                    reloadClubNameAutoComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "Authenticate":
                hideProgressDialog();
                checkLoginResponse(responseString);
                break;

            default:
                break;
        }
    }

    @Override
    public void networkActionFailure(String responseString, String requestIdentifier, Throwable throwable) {
        Log.d("MainActivity", "networkActionFailure onFailure identifier:" + requestIdentifier + "|");
        Log.d("MainActivity", "networkActionFailure onFailure responseString:" + responseString + "|");
        if (throwable != null) {
            Log.d("MainActivity", "networkActionFailure onFailure throwable.getLocalizedMessage():" + throwable.getLocalizedMessage() + "|");
        }

        // A club list failure is ignored. An authentication failure clears the club that was
        // stored in AppManager when Sign In was tapped.
        switch (requestIdentifier) {
            case "GetClubs":
                break;

            case "Authenticate":
                hideProgressDialog();
                AppManager.setSelectedClub(null);
                checkLoginResponse_Failure(responseString);
                break;

            default:
                break;
        }
    }

    @Override
    public void verifyPasscode() {
        // Only sets a flag: the passcode screen is on top at this point, and the page is closed in
        // onResume once this activity is shown again.
        _dismissLoginPage = true;
    }
}
