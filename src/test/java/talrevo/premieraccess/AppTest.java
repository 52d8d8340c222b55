package talrevo.premieraccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The app against the stand-in server: helpers that drive its screens the way a member does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInServer.start(Uri.parse(app.getString(R.string.rest_url)).getPort());
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The activity that 'from' starts next, created and shown as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent started = nextIntent(from);
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** The next intent that 'from' starts. */
    protected static Intent nextIntent(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in from the login screen and returns the main menu. */
    protected MainMenuActivity login(String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.Username, user);
        type(main, R.id.Password, password);
        click(main, R.id.LoginBtn);
        return next(main, MainMenuActivity.class);
    }

    /** Logs in and opens a screen from the main menu. */
    protected <T extends Activity> T open(String user, String password, int menuButton, Class<T> cls) {
        MainMenuActivity menu = login(user, password);
        click(menu, menuButton);
        return next(menu, cls);
    }

    /** The resource that a drawable was made from. */
    protected static int res(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("PremierAccessPrefs", Context.MODE_PRIVATE);
    }

    /** Picks item 'item' of the latest list dialog. */
    protected static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the latest fax/email dialog, presses Send and returns the title of the confirmation or the toast. */
    protected static String sendTo(String destination) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.SendDestinationText)).setText(destination);
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog || ShadowToast.getLatestToast() != null);
        return ShadowAlertDialog.getLatestAlertDialog() != dialog
                ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** The newest message that the stand-in sent for this endpoint. */
    protected static String outbox(String endpoint) throws Exception {
        File newest = null;
        for (File f : StandInServer.OUTBOX.listFiles())
            if (f.getName().endsWith(endpoint + ".txt") && (newest == null || f.getName().compareTo(newest.getName()) > 0)) newest = f;
        return new String(Files.readAllBytes(newest.toPath()));
    }

    /** All the text that a view tree shows. */
    protected static String allText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
