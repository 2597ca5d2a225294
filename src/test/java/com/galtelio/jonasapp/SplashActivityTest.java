/*
 * Checks the app's launch path in Robolectric: the launcher intent opens the splash screen, which
 * then starts MainActivity with its side menu and web view, unless the member leaves during the
 * splash. Before each test, MainActivity's static browser fragment is cleared, so no earlier
 * test's fragment is reused.
 */
package com.galtelio.jonasapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void forgetEarlierBrowserFragment() throws Exception {
        // A static field outlives the activity in the same JVM, so it is set back to null by
        // reflection.
        java.lang.reflect.Field browser = MainActivity.class.getDeclaredField("mBrowserView");
        browser.setAccessible(true);
        browser.set(null, null);
    }

    @Test
    public void launcherHandsOverToMainActivityWithSideMenuAndWebView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry resolves to SplashActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent next = null;
        // Polls real time, up to 100 tries of 100 ms (10 s), for the splash to hand over. Fails
        // with a null intent if it never does.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs posted setup work before the views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.LeftMenuList));
        assertNotNull(main.findViewById(R.id.WebViewerInContentLayout));
    }

    @Test
    public void leavingDuringTheSplashOpensNoMainActivity() throws Exception {
        // Pausing right after setup stands for leaving during the splash. After 3.5 s of real
        // time, no activity has been started.
        Robolectric.buildActivity(SplashActivity.class).setup().pause();
        Thread.sleep(3500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
