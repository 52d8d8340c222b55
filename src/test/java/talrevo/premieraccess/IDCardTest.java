/*
 * Opens a member's ID card from the ID card list and checks its front, back and send features for
 * several members. card() waits for the background-loaded list, clicks the member row at child
 * 2*member, and returns the detail screen it starts. Eligibility text is checked against the
 * current month in US English, formatted when the test runs.
 */
package talrevo.premieraccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class IDCardTest extends AppTest {

    private MyIDCardDetailActivity card(String user, String password, int member) {
        MyIDCardActivity ids = open(user, password, R.id.IDCardBtn, MyIDCardActivity.class);
        LinearLayout list = ids.findViewById(R.id.IDCardMembersList);
        waitFor(() -> list.getChildCount() > 0);
        // Doubling skips the odd children between rows, so member 1 is child 2.
        list.getChildAt(2 * member).performClick();
        return next(ids, MyIDCardDetailActivity.class);
    }

    private static String month() {
        return new SimpleDateFormat("MMMM yyyy", Locale.US).format(new Date());
    }

    @Test
    public void cardFrontShowsTheMember() {
        MyIDCardDetailActivity c = card("alice", "dental1", 0);
        assertEquals("Acme Widgets Inc", text(c, R.id.IDCard_GroupName));
        assertEquals("G1001", text(c, R.id.IDCard_GroupId));
        assertEquals("Alice Adams", text(c, R.id.IDCard_SubscriberName));
        assertEquals("M100", text(c, R.id.IDCard_MemberId));
        assertEquals("Alice Adams", text(c, R.id.IDCard_MemberName));
        assertEquals("01/01/2024", text(c, R.id.IDCard_EffectiveDate));
        // The eligibility line names the current month, as month() formats it.
        assertEquals("Eligibility is current for " + month(), text(c, R.id.IDCard_Eligible));
        assertEquals(View.VISIBLE, c.findViewById(R.id.SendBtn).getVisibility());
    }

    @Test
    public void inactiveMemberIsNotCurrentAndCannotSend() {
        MyIDCardDetailActivity c = card("alice", "dental1", 1);
        // The inactive second member reads NOT current and has the send button hidden.
        assertEquals("Eligibility is NOT current for " + month(), text(c, R.id.IDCard_Eligible));
        assertEquals(View.GONE, c.findViewById(R.id.SendBtn).getVisibility());
    }

    @Test
    public void subTypeAndProgramSetPhoneLogoAndFooter() {
        String[][] cases = {{"trust7", "dental7", "(555) 010-0001", "www.plan-one.example"},
                {"dhmo12", "dental12", "(555) 010-0002", "www.plan-two.example"},
                {"dhmo6", "dental6", "(555) 010-0003", "www.premierlife.com"}};
        for (String[] k : cases) {
            MyIDCardDetailActivity c = card(k[0], k[1], 0);
            assertEquals(k[2], text(c, R.id.MemberServicesPhoneNumber));
            assertTrue(text(c, R.id.IDFooterInformation).endsWith(k[3]));
            int logo = res(((ImageView) c.findViewById(R.id.IDCardLogo)).getDrawable());
            // The member services phone, the footer site and the logo follow the plan: users whose
            // names start with dhmo get logo_dhmo, and the rest get the standard logo.
            assertEquals(k[0].startsWith("dhmo") ? R.drawable.logo_dhmo : R.drawable.logo, logo);
            // Unlike the card of a member with no assigned dentist, these cards stay open.
            assertFalse(c.isFinishing());
        }
    }

    @Test
    public void utahCardsShowThePlanAndTheCin() {
        String[][] cases = {{"utah12", "dental12u", "PPO", "FFS Program", "UT500123"},
                {"utah13", "dental13", "DHMO", "Capitated Program", "UT600123"}};
        for (String[] k : cases) {
            MyIDCardDetailActivity c = card(k[0], k[1], 0);
            assertEquals(k[2], text(c, R.id.IDCard_PlanName));
            assertEquals(k[3], text(c, R.id.IDCard_UTMedicaid));
            // Both Utah programs share this description; the plan name, the program line and the
            // UT-prefixed member id differ.
            assertEquals("Traditional $0 Copay", text(c, R.id.IDCard_PlanDescription));
            assertEquals(k[4], text(c, R.id.IDCard_MemberId));
        }
    }

    @Test
    public void dhmoMemberWithoutAssignedDentistGetsNoCard() {
        MyIDCardDetailActivity c = card("dhmo12", "dental12", 1);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Member 1 of dhmo12 has no assigned dentist, so an alert appears, and its positive button
        // finishes the card screen.
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("In order to print an ID card, you must be assigned to a Dentist."));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.isFinishing());
    }

    @Test
    public void cardBackFollowsTheSubTypeAndProgram() {
        MyIDCardDetailActivity c = card("alice", "dental1", 0);
        click(c, R.id.ViewIDBackBtn);
        MyBackIDCardDetailActivity back = next(c, MyBackIDCardDetailActivity.class);
        // The whole window's text is read through allText, so the expected text is the start of
        // every TextView on the back.
        assertTrue(allText(back.getWindow().getDecorView()).startsWith("Claims:"));
        String[][] cases = {{"trust7", "dental7", "Claims:"}, {"dhmo12", "dental12", app.getString(R.string.id_card_dhmo_1)},
                {"dhmo6", "dental6", app.getString(R.string.id_card_dhmo_1)}, {"utah12", "dental12u", app.getString(R.string.utah_id_card_ppo_1)},
                {"utah13", "dental13", app.getString(R.string.utah_id_card_dhmo_1) + "\n" + app.getString(R.string.utah_id_card_dhmo_2)}};
        for (String[] k : cases) {
            login(k[0], k[1]);
            // Built without extras right after login, so the back follows the last login's plan.
            back = Robolectric.buildActivity(MyBackIDCardDetailActivity.class).setup().get();
            assertTrue(k[0], allText(back.getWindow().getDecorView()).startsWith(k[2]));
        }
    }

    @Test
    public void cardIsSentByEmail() throws Exception {
        MyIDCardDetailActivity c = card("utah12", "dental12u", 0);
        click(c, R.id.SendBtn);
        // Item 0 of the send menu picks email.
        choose(0);
        assertEquals("Email/Fax sent", sendTo("uma@example.com"));
        String mail = outbox("MemberIDCard");
        // The subject carries the member's name, and the body carries the UT-prefixed member id.
        assertTrue(mail, mail.startsWith("To: uma@example.com\nType: email\nSubject: Member ID Card for Uma Utley"));
        assertTrue(mail, mail.contains("UT500123"));
    }
}
