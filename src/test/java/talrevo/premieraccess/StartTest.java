/*
 * Checks app start and login under Robolectric. The launcher must open MainActivity with a splash
 * dialog that closes after about three seconds. A good login must store the account in shared
 * preferences. Bad or missing credentials must be refused with a toast and nothing stored. The
 * register button must open the registration page through an ACTION_VIEW intent.
 */
package talrevo.premieraccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheSplashForThreeSecondsOverTheLoginScreen() {
        // The launch intent comes from the package manager, as the home screen would get it, so
        // this checks the manifest's launcher entry rather than naming the activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // The splash is found by its text, gathered from every view in the dialog's window.
        assertTrue(allText(splash.getWindow().getDecorView()).contains("Premier Access"));
        // The login screen is already built underneath while the splash shows.
        assertNotNull(main.findViewById(R.id.LoginBtn));
        // The main looper runs on virtual time. The splash still shows after 2900 ms and is gone
        // after 3100 ms, which pins its delay to more than 2.9 s and at most 3.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(splash.isShowing());
    }

    @Test
    public void loginSavesTheAccountAndOpensTheMenu() {
        login("alice", "dental1");
        // The login must store alice's account fields: entity E1001 as a string, with program 1
        // and group subtype 0 as ints.
        assertEquals("E1001", prefs().getString("ENTITYID", null));
        // The -1 defaults tell a missing key apart from a stored 0 or 1.
        assertEquals(1, prefs().getInt("PROGRAMID", -1));
        assertEquals(0, prefs().getInt("GROUPSUBTYPE", -1));
        assertEquals("alice", prefs().getString("USERNAME", null));
        // Username and password are also stored, exactly as typed.
        assertEquals("dental1", prefs().getString("PASSWORD", null));
    }

    @Test
    public void badOrMissingCredentialsAreRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three cases: a wrong password, an empty password and an empty username. Each must give
        // the same toast.
        for (String[] up : new String[][] {{"alice", "wrong"}, {"alice", ""}, {"", "dental1"}}) {
            // The toast record is cleared for each case, so the wait below ends only on this
            // attempt's toast.
            ShadowToast.reset();
            type(main, R.id.Username, up[0]);
            type(main, R.id.Password, up[1]);
            click(main, R.id.LoginBtn);
            // The result is waited for rather than checked at once, so the toast may arrive after
            // the click returns.
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Username or Password is invalid", ShadowToast.getTextOfLatestToast());
            // No screen may have been started by a refused login.
            assertEquals(null, shadowOf(main).getNextStartedActivity());
        }
        // None of the three failures may leave an account in preferences.
        assertFalse(prefs().contains("ENTITYID"));
    }

    @Test
    public void registerOpensTheRegistrationPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.RegNowBtn);
        Intent i = shadowOf(main).getNextStartedActivity();
        // The registration page must open through a generic view intent, which lets another app,
        // such as a browser, handle the URL.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("http://www.registration.example/secure/onlineregistration.html"), i.getData());
    }
}
