/*
 * Drives the dentist search screen, its results screen and the dentist detail screen. A search
 * fills the location field, may open the advanced section, and picks a radius or specialty from
 * list dialogs. SearchForDentistBtn then either starts the results screen with the criteria as
 * extras, or shows a toast and starts nothing. Results load from the server in the background, so
 * changes made on the results screen are awaited by child count. Location tests feed fixes through
 * the shadow of the activity's lm location manager.
 */
package talrevo.premieraccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FindDentistTest extends AppTest {

    private FindDentistActivity findDentist(String user, String password) {
        return open(user, password, R.id.FindDentistBtn, FindDentistActivity.class);
    }

    private static FindDentistResultsActivity search(FindDentistActivity fd) {
        click(fd, R.id.SearchForDentistBtn);
        return next(fd, FindDentistResultsActivity.class);
    }

    /**
     * Resets toasts first so that a toast from an earlier search cannot satisfy the wait, then
     * asserts that no screen was started.
     */
    private static String toastAfterSearch(FindDentistActivity fd) {
        ShadowToast.reset();
        click(fd, R.id.SearchForDentistBtn);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertNull(shadowOf(fd).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    private static ViewGroup row(FindDentistResultsActivity r, int i) {
        return (ViewGroup) ((ViewGroup) r.findViewById(R.id.ProviderList)).getChildAt(2 * i);
    }

    @Test
    public void searchByZipRadiusSpecialtyAndNameOpensTheResults() {
        FindDentistActivity fd = findDentist("alice", "dental1");
        LinearLayout advanced = fd.findViewById(R.id.AdvancedSearchParentLayout);
        ImageView arrow = fd.findViewById(R.id.AdvSearchArrow);
        click(fd, R.id.AdvancedSearchLayout);
        // Advances the clock 100 ms so that delayed work from the click has run before the
        // expanded height is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, advanced.getLayoutParams().height);
        assertEquals(R.drawable.icn_arrowup, res(arrow.getDrawable()));
        type(fd, R.id.FindDentistLocationText, "Sacramento, CA 95814");
        type(fd, R.id.DentistLastNameText, "smi");
        click(fd, R.id.SearchRadiusBtn);
        choose(1);
        assertEquals("5 miles", text(fd, R.id.SearchRadiusBtn));
        assertEquals("General Practitioner", text(fd, R.id.SpecialtyBtn));
        FindDentistResultsActivity r = search(fd);
        // The last name goes out wrapped in double quotes, and the distance goes out as the chosen
        // list index, 1, not as the mile count.
        assertEquals("\"smi\"", r.getIntent().getStringExtra("LastName"));
        assertEquals(1, r.getIntent().getIntExtra("Distance", -1));
        assertEquals(2, ((ViewGroup) r.findViewById(R.id.ProviderList)).getChildCount());
        assertTrue(allText(row(r, 0)).startsWith("Smith, John\nSacramento\n"));
        click(fd, R.id.AdvancedSearchLayout);
        // When collapsed, the advanced section is 25 dp, converted with applyDimension and
        // truncated to int.
        assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, fd.getResources().getDisplayMetrics()),
                advanced.getLayoutParams().height);
        assertEquals(R.drawable.icn_arrowdown, res(arrow.getDrawable()));
    }

    @Test
    public void searchWithoutLocationOrMatchSaysSo() {
        FindDentistActivity fd = findDentist("alice", "dental1");
        assertEquals("Please enter a Zip Code or Address", toastAfterSearch(fd));
        type(fd, R.id.FindDentistLocationText, "90012");
        // A location with no dentists gives a different toast and still starts nothing.
        assertEquals("Could not find a Dentist.", toastAfterSearch(fd));
        type(fd, R.id.FindDentistLocationText, "95814");
        search(fd);
        type(fd, R.id.FindDentistLocationText, "Atlantis"); // the geocoder knows no such place
        // After a successful search, an unknown place again asks for a location, so the earlier
        // search is not reused.
        assertEquals("Please enter a Zip Code or Address", toastAfterSearch(fd));
    }

    @Test
    public void anAddressWithAnAmpersandIsFound() {
        FindDentistActivity fd = findDentist("alice", "dental1");
        type(fd, R.id.FindDentistLocationText, "10th & J St, Sacramento 95814");
        // The ampersand in the address must survive into the request, since the same two children
        // come back as for the plain zip.
        assertEquals(2, ((ViewGroup) search(fd).findViewById(R.id.ProviderList)).getChildCount());
    }

    @Test
    public void leavingTheScreenStopsTheLocationUpdates() {
        // Built directly without login; setup registers one location listener, and the pause,
        // stop, destroy sequence must remove it even after the contact bar was clicked.
        ActivityController<FindDentistActivity> c = Robolectric.buildActivity(FindDentistActivity.class).setup();
        FindDentistActivity fd = c.get();
        assertEquals(1, shadowOf(fd.lm).getLocationUpdateListeners().size());
        click(fd, R.id.ContactBarBtn);
        c.pause().stop().destroy();
        assertTrue(shadowOf(fd.lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void specialtyIsHiddenForDhmoPlans() {
        String[][] cases = {{"alice", "dental1"}, {"dhmo12", "dental12"}, {"dhmo6", "dental6"}};
        for (String[] k : cases) {
            FindDentistActivity fd = findDentist(k[0], k[1]);
            // Only alice's plan shows the specialty on both screens; the dhmo plans hide it as
            // GONE.
            int shown = k[0].equals("alice") ? View.VISIBLE : View.GONE;
            assertEquals(shown, fd.findViewById(R.id.SpecialtyLabel).getVisibility());
            assertEquals(shown, fd.findViewById(R.id.SpecialtyBtn).getVisibility());
            type(fd, R.id.FindDentistLocationText, "95814");
            assertEquals(shown, search(fd).findViewById(R.id.SpecialtyBtn2).getVisibility());
        }
    }

    @Test
    public void currentLocationIsUsedOnceFound() {
        FindDentistActivity fd = findDentist("utah12", "dental12u");
        click(fd, R.id.GetLocationBtn);
        // Requesting the location shows a dialog that stays open until a fix arrives;
        // simulateLocation delivers one through the shadow location manager.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Location fix = new Location("network");
        fix.setLatitude(40.7608);
        fix.setLongitude(-111.8910);
        shadowOf(fd.lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Current Location", text(fd, R.id.FindDentistLocationText));
        // The field then reads Current Location in blue, and the search runs with plan id 12 and
        // returns dentists near the fix.
        assertEquals(Color.BLUE, ((android.widget.TextView) fd.findViewById(R.id.FindDentistLocationText)).getCurrentTextColor());
        FindDentistResultsActivity r = search(fd);
        assertEquals("12", r.getIntent().getStringExtra("PlanId"));
        assertTrue(allText(row(r, 0)).startsWith("Salt, Sam\nSalt Lake City\n"));
    }

    @Test
    public void noLocationFixInEightSecondsSaysSo() {
        FindDentistActivity fd = findDentist("alice", "dental1");
        click(fd, R.id.GetLocationBtn);
        // With no fix delivered, the screen gives up with a toast and closes the dialog; this must
        // happen within waitFor's 15 second limit.
        waitFor(() -> "Sorry, we couldn't find your coordinates".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resultsShowRatingsAndSearchAgain() {
        FindDentistActivity fd = findDentist("alice", "dental1");
        type(fd, R.id.FindDentistLocationText, "95814");
        FindDentistResultsActivity r = search(fd);
        ViewGroup list = r.findViewById(R.id.ProviderList);
        assertEquals(2, list.getChildCount());
        assertTrue(allText(row(r, 0)).startsWith("Park, Paula\nSacramento\n"));
        ViewGroup stars = (ViewGroup) row(r, 0).getChildAt(1);
        // The rating group has six children; the first five are stars, four green and one grey for
        // this dentist.
        assertEquals(6, stars.getChildCount());
        for (int s = 0; s < 5; s++)
            assertEquals(s < 4 ? R.drawable.icn_stargreen : R.drawable.icn_stargray, res(((ImageView) stars.getChildAt(s)).getDrawable()));
        click(r, R.id.SearchRadiusBtn2);
        choose(1);
        // Radius item 1 widens the results to two rows, and specialty item 3, Orthodontist,
        // narrows them to one; both are awaited because the list reloads.
        waitFor(() -> list.getChildCount() == 4);
        assertTrue(allText(row(r, 1)).startsWith("Smith, John\n"));
        click(r, R.id.SpecialtyBtn2);
        choose(3);
        waitFor(() -> list.getChildCount() == 2 && allText(row(r, 0)).startsWith("Smithers, Jane\n"));
        assertEquals("Orthodontist", text(r, R.id.SpecialtyBtn2));
    }

    @Test
    public void dentistDetailShowsTheProvider() {
        FindDentistActivity fd = findDentist("alice", "dental1");
        type(fd, R.id.FindDentistLocationText, "95814");
        FindDentistResultsActivity r = search(fd);
        row(r, 0).performClick();
        DentistDetailActivity d = next(r, DentistDetailActivity.class);
        // The row passes two identifier strings to the detail screen, which loads its HTML with
        // base_url as the base for relative links.
        assertArrayEquals(new String[] {"P1", "O1"}, d.getIntent().getStringArrayExtra("ProviderIdentifierInfo"));
        WebView wv = d.findViewById(R.id.DentistDetailWebView);
        waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Dr. Paula Park"));
        assertEquals(app.getString(R.string.base_url), shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
    }
}
