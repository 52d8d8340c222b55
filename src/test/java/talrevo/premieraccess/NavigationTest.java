/*
 * Checks navigation between the app's screens under Robolectric. The main menu's four buttons must
 * start the four feature screens, and opening the menu must start LogoutIntentService. That
 * service's timer must send every screen opened since login back to the login screen after fifteen
 * minutes, and a new start must cancel the previous timer. The bottom tab bar of each feature
 * screen must mark its own tab and switch to any other. Each test first logs in with alice/dental1
 * through the inherited login helper, so it needs that account to be accepted.
 */
package talrevo.premieraccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationTest extends AppTest {

    @Test
    public void menuOpensEachScreenAndStartsTheLogoutTimer() {
        MainMenuActivity menu = login("alice", "dental1");
        // Opening the menu must already have started the logout service. getNextStartedService
        // takes that intent off the shadow's queue, so it is read before any button is clicked.
        assertEquals(LogoutIntentService.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());
        // The two arrays run in parallel: the button at index i must start the screen at index i.
        // For example, IDCardBtn at index 2 must start MyIDCardActivity.
        int[] buttons = {R.id.BenefitsBtn, R.id.FindDentistBtn, R.id.IDCardBtn, R.id.ContactBtn};
        Class<?>[] screens = {MyBenefitsActivity.class, FindDentistActivity.class, MyIDCardActivity.class, ContactActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(menu, buttons[i]);
            // Each started intent is taken off the queue, so the next pass of the loop sees only
            // the intent from its own click.
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logoutAfterFifteenMinutesBringsBackTheLogin() {
        MainMenuActivity menu = login("alice", "dental1");
        click(menu, R.id.BenefitsBtn);
        MyBenefitsActivity benefits = next(menu, MyBenefitsActivity.class);
        // This separate instance runs with a null intent, so handling must cope without an intent;
        // it leaves its timer in the static field for the next start to replace.
        Robolectric.buildService(LogoutIntentService.class).create().get().onHandleIntent(null); // an earlier login
        // The timer field is static and shared by every instance, so the first timer is saved here
        // before the second start overwrites it.
        Timer earlier = LogoutIntentService.timer;
        LogoutIntentService service = Robolectric.buildService(LogoutIntentService.class).create().get();
        // The intent handled here is the one the menu really started, not one built by the test.
        service.onHandleIntent(shadowOf(menu).getNextStartedService());
        // Cancelling the new timer keeps it from firing on its own; its task object can still be
        // read and is run by hand below.
        service.timer.cancel();
        // Timer.schedule throws IllegalStateException for a cancelled timer, and a brand-new task
        // cannot already be scheduled, so the exception can only come from the earlier timer
        // having been cancelled.
        assertThrows(IllegalStateException.class, () -> earlier.schedule(new TimerTask() { public void run() {} }, 1)); // cancelled by the new start
        // The task should be due 900000 ms, or fifteen minutes, after it was scheduled. The
        // accepted window allows up to one second to pass before this line; for example, 40 ms
        // elapsed gives 899960, which passes.
        long delay = service.timerTask.scheduledExecutionTime() - System.currentTimeMillis();
        assertTrue(delay > 899000 && delay <= 900000);
        // Calling run directly triggers the logout at once instead of waiting fifteen minutes.
        service.timerTask.run();
        // Both screens opened since login must each get a login intent, not just the one in front.
        for (Activity a : new Activity[] {menu, benefits}) {
            Intent login = nextIntent(a);
            assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
            // The flags must be exactly CLEAR_TOP plus SINGLE_TOP. These clear the screens above
            // the existing login activity and reuse that activity rather than starting a new one.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, login.getFlags());
        }
    }

    @Test
    public void tabBarHighlightsTheCurrentScreenAndSwitchesToTheOthers() {
        login("alice", "dental1");
        Class<?>[] screens = {MyBenefitsActivity.class, FindDentistActivity.class, MyIDCardActivity.class, ContactActivity.class};
        // The screens, tabs and white icons arrays run in parallel: screen s owns tab s and icon
        // s.
        int[] tabs = {R.id.BenefitsBarBtn, R.id.FindDentistBarBtn, R.id.IDCardBarBtn, R.id.ContactBarBtn};
        int[] icons = {R.drawable.icn_folderwhite, R.drawable.icn_targetwhite, R.drawable.icn_idwhite, R.drawable.icn_keywhite};
        for (int s = 0; s < screens.length; s++) {
            for (int t = 0; t < tabs.length; t++) {
                // A fresh screen is built for every tab, because a tab click finishes the screen
                // and would spoil later checks on it.
                Activity a = Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup().get();
                LinearLayout tab = a.findViewById(tabs[t]);
                // On its own tab, the screen must show the pressed background, the white icon in
                // the tab's first child and white text in its second child.
                if (s == t) {
                    assertEquals(R.drawable.bg_tabpress9patch, res(tab.getBackground()));
                    assertEquals(icons[t], res(((ImageView) tab.getChildAt(0)).getDrawable()));
                    assertEquals(Color.WHITE, ((TextView) tab.getChildAt(1)).getCurrentTextColor());
                } else {
                    // Any other tab must start that tab's screen and finish the current one, so
                    // switching does not pile screens on the back stack.
                    tab.performClick();
                    assertEquals(screens[t].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
                    assertTrue(a.isFinishing());
                }
            }
        }
    }
}
