/*
 * Drives the "Report a Problem" flow in Robolectric against the stub server: sign in, pick a
 * location from the fetched list, attach a photo from the camera or gallery, and send it as an
 * email intent. It also covers a list fetch that fails. Each test starts from setUp, which clears
 * AppManager's sign-in state, points external storage at the root above the app's external files,
 * empties FileProvider's root cache and starts the stub server. signIn posts the login form
 * directly and stores the returned cookie where the app reads it. Photo URIs are mapped back to
 * files with shared().
 */
package com.galtelio.jonasapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportProblemTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The Robolectric application, shared by AppManager, FileProvider and the activities built
        // below.
        app = RuntimeEnvironment.getApplication();
        // AppManager must know the context before any screen here asks it for URLs or cookies.
        AppManager.setAppContext(app); // as MainActivity does before the menu can open this screen
        // Clears any location a previous test selected, so the screen starts without one.
        AppManager.setSelected311Mapping(null);
        // An empty ID and an emptied cookie store make the app treat each test as a visitor until
        // signIn runs.
        AppManager.setCHOAuthenticationID("");
        AppManager.clearPersistentCookieStore();
        // as on a device, the app's external files lie under external storage, which provider_paths.xml shares
        String files = app.getExternalFilesDir(null).getPath();
        // Keeps the path up to "/Android/data/". For example, "/r/Android/data/pkg/files" gives
        // "/r", so files the app writes under its external dir also lie under external storage.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(files.substring(0, files.indexOf("/Android/data/"))));
        // FileProvider keeps its roots in a static cache: an earlier test's folders must not leak in
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The stub server listens on the port of the app's StartPage URL, so the app's own
        // requests reach it.
        server = StubServer.start(Uri.parse(app.getString(R.string.StartPage)).getPort());
    }

    @After
    public void tearDown() {
        // Frees the port so the next test's setUp can start the server again.
        server.stop();
    }

    @Test
    public void memberChoosesLocationAddsPhotoAndSendsReportByEmailThenBothScreensClose() throws Exception {
        signIn("jsmith", "golf123");
        ActivityController<ChooseLocationActivity> choose = launchChooseLocation();
        ListView list = choose.get().findViewById(R.id.Mapping311List);
        // The list is filled once the server's answer arrives, so the test polls until the adapter
        // is set.
        waitFor(() -> list.getAdapter() != null);
        // The signed-in member's stub data has three locations, and their rows appear in this
        // order.
        assertEquals(3, list.getAdapter().getCount());
        String[] names = {"Clubhouse", "Fitness Centre", "Golf Course"};
        for (int i = 0; i < names.length; i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            assertEquals(names[i], row.getText().toString());
        }

        // Tapping row 0 (Clubhouse) starts AddPhotoActivity with that location.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(choose.get()).getNextStartedActivity();
        assertEquals(AddPhotoActivity.class.getName(), next.getComponent().getClassName());
        AddPhotoActivity add = Robolectric.buildActivity(AddPhotoActivity.class, next).setup().get();
        ShadowActivity addShadow = shadowOf(add);
        assertEquals("Clubhouse", ((TextView) add.findViewById(R.id.ReportLocationText)).getText().toString());
        ImageView preview = add.findViewById(R.id.ReportPhotoImageView);

        // camera: first the member is asked for the camera, then the camera app writes into the URI it is handed
        add.findViewById(R.id.TakePhotoButton).performClick();
        // The take-photo button asks for CAMERA first; the camera intent comes only after the
        // grant.
        ShadowActivity.PermissionsRequest ask = addShadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, ask.requestedPermissions);
        // Robolectric records the permission request as a started activity, and it must be taken
        // off the queue so the next read returns the camera intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, addShadow.getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The shadow grant makes checkSelfPermission agree, and this call delivers the answer the
        // system dialog would.
        add.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = addShadow.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri cameraUri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent carries a FileProvider URI; shared() turns it into the file the
        // camera app would fill.
        File cameraFile = shared(cameraUri);
        Files.write(cameraFile.toPath(), image(40, 30, "jpg"));
        // No data intent: the activity reads the photo from the output URI it handed out.
        addShadow.receiveResult(camera, Activity.RESULT_OK, null);
        // A 40-pixel-wide preview shows that the written JPEG was decoded.
        assertEquals(40, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        // gallery: another photo replaces the camera's one
        add.findViewById(R.id.ChoosePhotoButton).performClick();
        Intent gallery = addShadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        byte[] pickedBytes = image(64, 48, "jpg");
        Files.write(picked.toPath(), pickedBytes);
        addShadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // Choosing from the gallery deletes the earlier camera file.
        assertFalse(cameraFile.exists());

        // With an empty description, nothing is started and an alert asks for one.
        add.findViewById(R.id.SendReportButton).performClick(); // no description yet
        assertNull(addShadow.getNextStartedActivity());
        assertEquals("Please describe the problem before sending the report.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) add.findViewById(R.id.ReportDescriptionEditText)).setText("  Broken locker door  ");
        add.findViewById(R.id.SendReportButton).performClick();
        Intent email = addShadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The recipients come from the selected location's address string, split into this array.
        assertArrayEquals(new String[]{"clubhouse@sgcc.example", "manager@sgcc.example"},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report a Problem - Clubhouse", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Broken locker door", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", email.getType());
        // The mail app gets read access to the attachment's content URI.
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a provider file under external storage that holds the same bytes as
        // the gallery pick.
        assertArrayEquals(pickedBytes, Files.readAllBytes(shared(attached).toPath()));

        // Runs the finish calls posted after the send, which close both screens.
        idle();
        assertTrue(add.isFinishing());
        assertTrue(choose.get().isFinishing());

        // a location's addresses, set anew, are split anew
        Mapping311 clubhouse = (Mapping311) list.getAdapter().getItem(0);
        clubhouse.setEmailAddressesString("desk@sgcc.example");
        // Setting the string again replaces the split array: one address gives a one-element
        // array.
        assertArrayEquals(new String[]{"desk@sgcc.example"}, clubhouse.getEmailAddressessArray());
    }

    @Test
    public void failedLocationFetchClosesTheScreen() throws Exception {
        // a visitor: the server answers 401
        ActivityController<ChooseLocationActivity> visitor = launchChooseLocation();
        // The screen finishes once the failed answer is handled, and no list adapter is ever set.
        waitFor(() -> visitor.get().isFinishing());
        assertTrue(visitor.get().isFinishing());
        assertNull(((ListView) visitor.get().findViewById(R.id.Mapping311List)).getAdapter());

        // offline: the connection error is shown, dismissing it closes the screen
        signIn("jsmith", "golf123");
        // A null active network makes the app treat the device as offline before any request.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<ChooseLocationActivity> offline = launchChooseLocation();
        // The connection error appears during setup, and the screen stays open until the member
        // dismisses it.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection error", shadowOf(error).getTitle().toString());
        assertFalse(offline.get().isFinishing());
        // The positive button's handler finishes the activity, and idle() runs the posted work.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(offline.get().isFinishing());
    }

    private ActivityController<ChooseLocationActivity> launchChooseLocation() {
        // the Intent MainActivity starts for the side menu's "Report a Problem"
        return Robolectric.buildActivity(ChooseLocationActivity.class,
                new Intent(app, ChooseLocationActivity.class)).setup();
    }

    // Posts the server's login page as a browser would and keeps the cookie as CHOWebViewClient.onPageFinished does.
    private void signIn(String user, String password) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(AppManager.getMobileLoginURL()).openConnection();
        // Redirects are not followed, so the Set-Cookie headers of the login answer itself are
        // read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Sends the posted form and waits for the answer.
        post.getResponseCode();
        String token = null;
        for (Map.Entry<String, List<String>> header : post.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String cookie : header.getValue()) {
                // Skips the 15-character ".ASPXFORMSAUTH=" prefix and keeps the value up to the
                // first ';'. If several cookies match, the last one wins.
                if (cookie.startsWith(".ASPXFORMSAUTH=")) token = cookie.substring(15, cookie.indexOf(';'));
            }
        }
        post.disconnect();
        // Fails the test if the server set no auth cookie, for example because of a wrong
        // password.
        assertNotNull(token);
        // The token goes both to AppManager and to a cookie store emptied first, so requests made
        // by the app carry only this session.
        AppManager.setCHOAuthenticationID(token);
        AppManager.clearPersistentCookieStore();
        AppManager.addPersistentCookieStoreCookie(".ASPXFORMSAUTH", token);
    }

    // The file behind a URI of the app's FileProvider (provider_paths.xml: external_files is external storage)
    private static File shared(Uri uri) {
        assertEquals("content://com.example.mobile.sampleorg.provider/external_files/", uri.toString().substring(0, 63));
        // external_files maps to the external storage root set in setUp, so the rest of the URI
        // path is relative to that root.
        return new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external_files/".length()));
    }

    private static byte[] image(int width, int height, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Red comes from the column and blue from the row: pixel (10, 4) is red 50, blue 20.
        // ImageIO then encodes the image in the requested format.
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, x * 5 << 16 | y * 5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /**
     * Polls for up to 10 s of wall-clock time, running posted main-thread work every 50 ms. It
     * returns quietly on timeout, and the caller's next assertion then fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
