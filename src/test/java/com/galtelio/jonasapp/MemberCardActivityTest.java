/*
 * Runs MemberCardActivity under Robolectric and checks that it shows the signed-in member's number
 * as a Code 128 barcode and a QR code that ZXing decodes back to NUMBER. It also checks that the
 * card brightens the screen while open and restores it on close, and how missing rights or a
 * missing number lead to dialogs. setUp clears AppManager's saved-brightness statics by
 * reflection. It also sets system brightness to 60 in automatic mode, the baseline that
 * assertRestored expects. launch builds each card through setup and drains the main looper.
 */
package com.galtelio.jonasapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MemberCardActivityTest {

    /**
     * Both decoded codes must read exactly this number.
     */
    private static final String NUMBER = "M100234";
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        AppManager.setAppContext(app);
        // brightness saved by an earlier test's card must not leak in
        setStatic("sHasSavedOriginalBrightness", false);
        setStatic("sOriginalScreenBrightness", -1);
        setStatic("sOriginalScreenBrightnessMode", -1);
        // signed in, as MainActivity stores the menu answer
        AppManager.setUsername("Jane Member");
        AppManager.setUserMemberNumber(NUMBER);
        // The baseline the card must put back when it closes.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 60);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    @Test
    public void cardShowsBothCodesOfTheNumberBrightensAndDoneOrUpCloseIt() throws Exception {
        // With the right granted, the card writes system brightness and asks nothing.
        allowWriteSettings(true);
        ActivityController<MemberCardActivity> card = launch();
        MemberCardActivity activity = card.get();
        ListView list = activity.findViewById(R.id.MemberCardList);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertBrightened(activity, true);

        // Rows as used here: 0 holds the format radios, 1 the prompt text, 2 the name, number and
        // code image, 3 Done.
        View codeRow = row(list, 2);
        assertEquals("Jane Member", ((TextView) codeRow.findViewById(R.id.MemberCardUsernameItem)).getText().toString());
        assertEquals(NUMBER, ((TextView) codeRow.findViewById(R.id.UserMemberNumberItem)).getText().toString());
        assertDecodes(codeRow, BarcodeFormat.CODE_128);

        // Rows are fetched again after each idle because the list may rebind its views when the
        // format changes.
        row(list, 0).findViewById(R.id.QRcodeTypeRadio).performClick();
        idle();
        assertTrue(((RadioButton) row(list, 0).findViewById(R.id.QRcodeTypeRadio)).isChecked());
        assertEquals("Present QR code to scan.", ((TextView) row(list, 1)).getText().toString());
        assertDecodes(row(list, 2), BarcodeFormat.QR_CODE);

        row(list, 0).findViewById(R.id.BarcodeTypeRadio).performClick();
        idle();
        assertTrue(((RadioButton) row(list, 0).findViewById(R.id.BarcodeTypeRadio)).isChecked());
        assertDecodes(row(list, 2), BarcodeFormat.CODE_128);

        // Row 3 starts below the visible area, and row only returns attached children, so the list
        // is scrolled first.
        list.scrollListBy(list.getHeight()); // below the action bar, Done is scrolled to
        row(list, 3).performClick(); // Done
        assertTrue(activity.isFinishing());
        assertRestored(activity);

        // A second card checks that Up closes and restores just as Done does.
        activity = launch().get();
        assertBrightened(activity, true);
        shadowOf(activity).clickMenuItem(android.R.id.home); // Up
        assertTrue(activity.isFinishing());
        assertRestored(activity);
    }

    @Test
    public void withoutWriteSettingsRightOnlyTheWindowIsBrightenedAndTheRightIsAskedOnce() {
        // MODE_ERRORED denies the right, so the card must ask for it.
        allowWriteSettings(false);
        ActivityController<MemberCardActivity> card = launch();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertTrue(shadowOf(ask).getMessage().toString().contains("needs access to device settings"));
        assertBrightened(card.get(), false);

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the system write-settings screen for this package.
        Intent settings = shadowOf(card.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Pausing alone already restores brightness, without the card finishing.
        card.pause();
        assertRestored(card.get());

        launch();
        // The latest dialog is still the first one, which proves the second launch did not ask
        // again.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void memberWithoutNumberGetsTheFailureDialogAndDismissClosesTheCard() {
        AppManager.setUserMemberNumber(null); // as logout leaves it
        // Marks the write-settings question as answered, so the failure dialog is the only one
        // counted.
        AppManager.setHasUserRespondedForWriteSettingsPermission(true);
        MemberCardActivity activity = launch().get();

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Member Card Failure", shadowOf(failure).getTitle().toString());
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private ActivityController<MemberCardActivity> launch() {
        ActivityController<MemberCardActivity> card = Robolectric.buildActivity(MemberCardActivity.class,
                new Intent(app, MemberCardActivity.class)).setup();
        idle();
        return card;
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Confirms AppManager reads the app-op just set.
        assertEquals(allowed, AppManager.canWriteToSystemSettings());
    }

    private void assertBrightened(MemberCardActivity activity, boolean system) {
        // The window is always set to 195/255, about 0.765; system brightness becomes 195 in
        // manual mode only when the right is granted, and otherwise stays at 60 in automatic mode.
        assertEquals(195 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(system ? 195 : 60, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(system ? Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL : Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    private void assertRestored(MemberCardActivity activity) {
        // -1 is BRIGHTNESS_OVERRIDE_NONE, so the window follows the system brightness again.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(60, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    private static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void assertDecodes(View codeRow, BarcodeFormat format) throws Exception {
        ImageView image = codeRow.findViewById(R.id.MemberCardBarcodeImageView);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Copies the bitmap into ARGB ints for ZXing; if no code is found, decode throws and the
        // test fails.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Result result = new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
        assertEquals(format, result.getBarcodeFormat());
        assertEquals(NUMBER, result.getText());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(String name, Object value) throws Exception {
        // The saved-brightness fields are not reachable otherwise, so they are set by reflection
        // on the class.
        Field field = AppManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
