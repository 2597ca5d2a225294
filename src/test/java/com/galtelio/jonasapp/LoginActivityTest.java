/*
 * Drives the multi-club club picker, the sign-in page and the passcode page over a running
 * MainActivity, against a stub server started for each test on the StartPage port. setUp clears
 * statics that earlier tests in the JVM may have left, starts the server and MainActivity, and
 * then moves the web view off the start page. A successful sign-in can then be shown by the web
 * view loading the start page again. The helpers type, pick and rows act on the views the way a
 * user would, and idle the main looper so that filtering and callbacks run. waitFor polls the stub
 * server's asynchronous answers.
 */
package com.galtelio.jonasapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/* The club picker and sign-in page of the multi-club target, started by its Intent over a running
 * MainActivity, against the stub server (whose clubs' domain is the server itself). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The golf member signs in with a password alone; the tennis member also needs a passcode.
     */
    private static final String GOLF = "Sample Golf & Country Club", TENNIS = "Lakeside Tennis Club";

    private Application app;
    private StubServer server;
    private String startPage;
    /**
     * MainActivity lives through the whole test, so assertMainShowsMember can check what it loaded
     * after LoginActivity closes.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<LoginActivity> login;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // statics kept from earlier tests in this JVM
        setStatic(MainActivity.class, "mBrowserView", null);
        setStatic(AppManager.class, "sPreferredClubList", null);
        setStatic(AppManager.class, "sSelectedClubLoaded", false);
        // Cleared so that the club lists and the passcode listener seen by the assertions come
        // from this test alone.
        AppManager.setClubList(null);
        AppManager.getSharedInstance().passcodeInputListener = null;
        startPage = app.getString(R.string.StartPage);
        // Uses the port of the app's own StartPage so the app's URLs reach the stub; tearDown
        // stops the server so the next test can bind the same port.
        server = StubServer.start(Uri.parse(startPage).getPort());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs MainActivity's posted start-up work first; the Events page loaded next differs from
        // startPage, so a later equality with startPage proves a reload.
        idle();
        // the visitor has browsed away from the start page before signing in
        ((WebView) main.get().findViewById(R.id.WebViewerInContentLayout)).loadUrl(startPage.replace("Default", "Events"));
    }

    @After
    public void tearDown() {
        // Frees the port for the next test's server.
        server.stop();
    }

    @Test
    public void clubsComeSortedWithTheirPlaceTypingFiltersAndSignInNeedsAPickedClubUserAndPassword() {
        openLoginPage();
        AutoCompleteTextView club = login.get().findViewById(R.id.ClubNameAutoCompleteTextView);
        club.performClick(); // empty field, no club used before: every club
        // The rows come alphabetically by name, each with its place after the bar.
        assertEquals(List.of("Harbour Yacht Club|NS, Canada", TENNIS + "|BC, Canada", GOLF + "|ON, Canada"), rows(club));

        // Filtering ignores case: "YACHT" matches "Harbour Yacht Club".
        type(club, "YACHT");
        assertEquals(List.of("Harbour Yacht Club|NS, Canada"), rows(club));
        type(club, "polo");
        // With no match the drop-down shows a single placeholder row with no place, and that row
        // is disabled so it cannot be picked.
        assertEquals(List.of("No Results Found|"), rows(club));
        assertFalse(club.getAdapter().isEnabled(0));

        // "Club" matches all three clubs, so pick has to choose by name.
        type(club, "Club");
        pick(club, TENNIS);
        assertEquals(TENNIS, club.getText().toString());
        View signIn = login.get().findViewById(R.id.SignInButton);
        EditText user = login.get().findViewById(R.id.UsernameEditText);
        EditText password = login.get().findViewById(R.id.PasswordEditText);
        // The button needs a picked club, a user name and a password; each step below removes one
        // of them and checks that the button turns off.
        assertFalse(signIn.isEnabled());
        type(user, "mlee");
        assertFalse(signIn.isEnabled());
        type(password, "tennis456");
        assertTrue(signIn.isEnabled());
        type(password, "");
        assertFalse(signIn.isEnabled());
        type(password, "tennis456");
        // A lone space counts as no user name.
        type(user, " ");
        assertFalse(signIn.isEnabled());
        type(user, "mlee");
        assertTrue(signIn.isEnabled());
        type(club, "Lakeside Tennis"); // typed, not picked: no club
        assertFalse(signIn.isEnabled());
    }

    @Test
    public void rightPasswordClosesThePageKeepsTheClubAndMainLoadsItsStartPageSignedIn() {
        openLoginPage();
        // The first four letters of each club name match only that club, so the drop-down offers
        // it alone.
        fillAndSignIn(GOLF, "jsmith", "golf123");
        waitFor(() -> login.get().isFinishing());
        // 101 is the golf club's company id in the stub server's club list.
        assertEquals(101, AppManager.getSelectedClub().getCompanyID().intValue());
        assertEquals(1, AppManager.getPreferredClubList().size());
        assertEquals(GOLF, AppManager.getPreferredClubList().get(0).getName());
        assertMainShowsMember("John Smith");

        // next visit: the club is filled in, and the empty field offers the clubs used before
        openLoginPage();
        AutoCompleteTextView club = login.get().findViewById(R.id.ClubNameAutoCompleteTextView);
        // The club picked last fills the field when the page opens again.
        assertEquals(GOLF, club.getText().toString());
        type(login.get().findViewById(R.id.UsernameEditText), "jsmith");
        type(login.get().findViewById(R.id.PasswordEditText), "golf123");
        assertTrue(login.get().findViewById(R.id.SignInButton).isEnabled());
        type(club, "");
        // The empty field now offers only the clubs used before, not all three.
        assertEquals(List.of(GOLF + "|ON, Canada"), rows(club));
    }

    @Test
    public void aClubTheServerNoLongerListsLeavesThePreferredClubsAndTheLastPickedStaysFilledIn() throws Exception {
        // used before: a club since closed (sorted first) and the golf club, picked last
        AppManager.setPreferredClubList(new ArrayList<>(List.of(new Club(new JSONObject().put("id", 100).put("name", "Abbey Club")),
                new Club(new JSONObject().put("id", 101).put("name", GOLF)))));
        // Index 1 points at the golf club in this two-club list.
        AppManager.setLastSelectedClubIndex(1);
        openLoginPage();
        // Opening the page drops the club that the server no longer lists.
        assertEquals(1, AppManager.getPreferredClubList().size());
        // The index set above was 1, yet the list now holds one club; the field must still show
        // the golf club.
        openLoginPage();
        assertEquals(GOLF, ((TextView) login.get().findViewById(R.id.ClubNameAutoCompleteTextView)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndDropsTheClub() {
        openLoginPage();
        // One character short of the right password.
        fillAndSignIn(GOLF, "jsmith", "golf12");
        assertEquals("The user name or password is incorrect.", dialogMessage("Unable to sign in"));
        // A failed sign-in clears the selected club, keeps the page open and adds nothing to the
        // clubs used before.
        assertNull(AppManager.getSelectedClub());
        assertFalse(login.get().isFinishing());
        assertTrue(AppManager.getPreferredClubList().isEmpty());
        assertFalse(AppManager.getIsUserLoggedInStatus());
    }

    @Test
    public void passcodeMemberSignsInWithTheRightPasscodeAfterAWrongOneAndANewOne() throws Exception {
        openLoginPage();
        // This member's sign-in opens PasscodeActivity instead of closing the login page.
        fillAndSignIn(TENNIS, "mlee", "tennis456");
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PasscodeActivity.class.getName(), next[0].getComponent().getClassName());
        // Paused and stopped as Android does when another activity covers it; the test brings it
        // back to the front further down.
        login.pause().stop();
        ActivityController<PasscodeActivity> page = Robolectric.buildActivity(PasscodeActivity.class, next[0]).setup();
        PasscodeActivity passcode = page.get();
        TextView prompt = passcode.findViewById(R.id.PasscodePromptText);
        EditText code = passcode.findViewById(R.id.PasscodeEditText);
        // The prompt shows the masked mail address taken from the server's answer.
        assertEquals("A passcode was sent to m***@example.com. Enter it to sign in.", prompt.getText().toString());

        type(code, "111111");
        passcode.findViewById(R.id.VerifyPasscodeButton).performClick();
        assertEquals("The passcode is not correct.", dialogMessage("Unable to verify passcode"));
        assertFalse(passcode.isFinishing());
        // Fed straight to the page as if the server had sent HTML; the page shows a general
        // message and stays open.
        passcode.networkActionSuccess("<html>Service unavailable</html>", "ValidatePasscode"); // an unreadable answer
        assertEquals("There seems to be a problem with the passcode. Please try again later.", dialogMessage("Unable to verify passcode"));
        assertFalse(passcode.isFinishing());

        passcode.findViewById(R.id.IssuePasscodeButton).performClick();
        waitFor(() -> prompt.getText().toString().startsWith("A new passcode"));
        assertEquals("A new passcode was sent to m***@example.com.", prompt.getText().toString());
        // The server records each passcode it issues; the last entry is the newest, and "by" tells
        // which request issued it.
        JSONArray issued = server.kept().getJSONArray("passcodes_issued");
        JSONObject mail = issued.getJSONObject(issued.length() - 1);
        assertEquals("IssuePasscode", mail.getString("by"));

        type(code, mail.getString("passcode"));
        passcode.findViewById(R.id.VerifyPasscodeButton).performClick();
        waitFor(passcode::isFinishing);
        // The login page does not close while it is in the background; it closes only after it
        // comes back to the front.
        assertFalse(login.get().isFinishing());
        page.pause().stop().destroy();
        login.restart().start().resume(); // back to the front
        idle();
        assertTrue(login.get().isFinishing());
        assertEquals(102, AppManager.getSelectedClub().getCompanyID().intValue());
        assertEquals(TENNIS, AppManager.getPreferredClubList().get(0).getName());
        assertMainShowsMember("Mary Lee");
    }

    /**
     * Builds a new LoginActivity on each call and waits until its adapter holds the stub server's
     * three clubs, which arrive asynchronously.
     */
    private void openLoginPage() {
        login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
        AutoCompleteTextView club = login.get().findViewById(R.id.ClubNameAutoCompleteTextView);
        waitFor(() -> club.getAdapter() != null && clubCount(club.getAdapter()) == 3);
    }

    private void fillAndSignIn(String clubName, String user, String password) {
        AutoCompleteTextView club = login.get().findViewById(R.id.ClubNameAutoCompleteTextView);
        club.performClick();
        // Typing opens the filtered drop-down that pick needs to be showing.
        type(club, clubName.substring(0, 4));
        pick(club, clubName);
        type(login.get().findViewById(R.id.UsernameEditText), user);
        type(login.get().findViewById(R.id.PasswordEditText), password);
        login.get().findViewById(R.id.SignInButton).performClick();
    }

    // The page the login handed back to MainActivity: the web engine's part is to report it loaded,
    // after which MainActivity fetches the side menu for the member the cookie names.
    private void assertMainShowsMember(String name) {
        WebView webView = main.get().findViewById(R.id.WebViewerInContentLayout);
        // The web view must have loaded startPage again, not the Events page set in setUp.
        assertEquals(startPage, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView loads nothing itself, so the test reports the page started and
        // finished on the app's WebViewClient.
        client.onPageStarted(webView, startPage, null);
        client.onPageFinished(webView, startPage);
        TextView user = main.get().findViewById(R.id.LeftMenuUser);
        waitFor(() -> name.equals(user.getText().toString()));
        assertEquals(name, user.getText().toString());
        assertTrue(AppManager.getIsUserLoggedInStatus());
    }

    private static void type(TextView field, String text) {
        // Focus comes first, as for a user typing, because an AutoCompleteTextView shows its
        // drop-down only while it has focus.
        field.requestFocus();
        field.setText(text);
        idle();
    }

    // Taps the suggestion with that name in the club field's drop-down
    private static void pick(AutoCompleteTextView club, String name) {
        assertTrue(club.isPopupShowing());
        // Taps through the popup's own list view, so the item-click listener fires as it does for
        // a user.
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        ListAdapter adapter = club.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Club && name.equals(((Club) item).getName())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Lists the rows on offer to make a failed pick easy to read.
        throw new AssertionError(name + " is not offered: " + rows(club));
    }

    // The drop-down's rows as "name|place"
    private static List<String> rows(AutoCompleteTextView club) {
        // Idles first so that pending filter results reach the adapter before the rows are read.
        idle();
        ListAdapter adapter = club.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A hidden place view gives an empty part after the bar, as for the "No Results Found"
            // row.
            View row = adapter.getView(i, null, null);
            TextView place = row.findViewById(R.id.AutoCompleteSuggestionsDetailText);
            rows.add(((TextView) row.findViewById(R.id.AutoCompleteSuggestionsText)).getText() + "|"
                    + (place.getVisibility() == View.VISIBLE ? place.getText() : ""));
        }
        return rows;
    }

    private static int clubCount(ListAdapter adapter) {
        int count = 0;
        // Counts only Club items, so placeholder rows are skipped.
        for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItem(i) instanceof Club) count++;
        return count;
    }

    private static String dialogMessage(String title) {
        // Matches on the title because an earlier dialog may still be the latest one shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with an AssertionError after 15 seconds; it idles the main looper between checks and
     * once more after success, so work posted by the last answer runs.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A static field takes null as its target object.
        field.set(null, value);
    }
}
