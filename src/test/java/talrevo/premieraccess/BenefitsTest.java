/*
 * Exercises the My Benefits screen and the summary and details screens it opens, using the login,
 * wait and dialog helpers of AppTest against the local test server. Each test logs in as a member
 * and waits for the member list to load in the background. It then finds rows and buttons by child
 * position: a member's row is child 2*member of MemberList, the row's first child holds the texts
 * and the arrow, and its second holds the two buttons. Send tests read back what the server wrote
 * to its outbox to check the recipient, type and subject.
 */
package talrevo.premieraccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BenefitsTest extends AppTest {

    /**
     * Polls until MemberList has a child, since the rows arrive from a background request; reading
     * a row before that would give null.
     */
    private MyBenefitsActivity benefits(String user, String password) {
        MyBenefitsActivity b = open(user, password, R.id.BenefitsBtn, MyBenefitsActivity.class);
        LinearLayout list = b.findViewById(R.id.MemberList);
        waitFor(() -> list.getChildCount() > 0);
        return b;
    }

    /**
     * Doubling the index skips every odd child, so member 1 is child 2 and member 2 is child 4.
     */
    private static ViewGroup row(MyBenefitsActivity b, int member) {
        return (ViewGroup) ((ViewGroup) b.findViewById(R.id.MemberList)).getChildAt(2 * member);
    }

    /** Button 0 is Benefit Summary, 1 Benefit Details. */
    private static Button button(MyBenefitsActivity b, int member, int which) {
        return (Button) ((ViewGroup) row(b, member).getChildAt(1)).getChildAt(which);
    }

    /**
     * Returns an empty string until the WebView has loaded data, so waitFor conditions can call
     * contains without a null check.
     */
    private static String webText(WebView wv) {
        return shadowOf(wv).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void myBenefitsListsTheMembersAndRowsExpand() {
        MyBenefitsActivity b = benefits("alice", "dental1");
        assertEquals("Acme Widgets Inc", text(b, R.id.EmployerName));
        assertEquals("G1001", text(b, R.id.EmployerNumber));
        // allText ends each TextView with a newline, so this lists the name, member id,
        // relationship and both button labels in view order.
        assertEquals("Alice Adams\nM100\nSubscriber\nBenefit Summary\nBenefit Details\n", allText(row(b, 0)));
        assertTrue(allText(row(b, 1)).startsWith("Bob Adams (Inactive)\nM101\nSpouse"));
        ViewGroup row = row(b, 0);
        ImageView arrow = (ImageView) ((ViewGroup) row.getChildAt(0)).getChildAt(2);
        row.performClick();
        // Advances the main looper clock 100 ms so that work the click posted with a delay has run
        // before the height is read; the collapse below is checked with no such wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row.getLayoutParams().height);
        assertEquals(R.drawable.icn_arrowup, res(arrow.getDrawable()));
        row.performClick();
        assertEquals(b.DpToPixels(56), row.getLayoutParams().height);
        assertEquals(R.drawable.icn_arrowdown, res(arrow.getDrawable()));
    }

    @Test
    public void utahProgramsShowTheProgramNameAndTheCin() {
        MyBenefitsActivity b = benefits("utah12", "dental12u");
        // For the Utah program the employer label reads Program Name, the group number is hidden,
        // and the row's second line holds the UT-prefixed id.
        assertEquals("Program Name:", text(b, R.id.EmployerNameStatic));
        assertEquals(View.GONE, b.findViewById(R.id.EmployerNumberContainer).getVisibility());
        assertTrue(allText(row(b, 0)).startsWith("Uma Utley\nUT500123\n"));
    }

    @Test
    public void benefitButtonsAreGreyForOtherPlansAndInactiveMembers() {
        MyBenefitsActivity b = benefits("alice", "dental1");
        assertEquals(R.drawable.button, res(button(b, 0, 0).getBackground()));
        assertEquals(R.drawable.button, res(button(b, 0, 1).getBackground()));
        for (int which = 0; which < 2; which++) {
            // The inactive member gets grey buttons with no click listener at all, so clicking
            // them does nothing.
            assertEquals(R.drawable.btn_grey, res(button(b, 1, which).getBackground()));
            assertFalse(button(b, 1, which).hasOnClickListeners());
        }
        b = benefits("trust7", "dental7");
        assertEquals(R.drawable.btn_grey, res(button(b, 0, 0).getBackground()));
        assertEquals(R.drawable.btn_grey, res(button(b, 0, 1).getBackground()));
        b = benefits("dhmo12", "dental12");
        assertEquals(R.drawable.button, res(button(b, 0, 0).getBackground()));
        assertEquals(R.drawable.btn_grey, res(button(b, 0, 1).getBackground()));
    }

    @Test
    public void summaryDownloadSavesThePdfAndOpensIt() throws Exception {
        MyBenefitsActivity b = benefits("alice", "dental1");
        button(b, 0, 0).performClick();
        // Item 0 of the summary menu downloads the file; item 1 leads to the send dialog instead.
        choose(0);
        MyBenefitSummaryActivity summary = next(b, MyBenefitSummaryActivity.class);
        assertEquals("M100", summary.getIntent().getStringExtra("MemberId"));
        // The summary screen both starts a PDF viewer and finishes itself; nextIntent waits for
        // the viewer before isFinishing is checked.
        Intent view = nextIntent(summary);
        assertTrue(summary.isFinishing());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        assertEquals("BenefitSummary.pdf", pdf.getName());
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched for its header
        // and the member name without decoding errors.
        String content = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(content.startsWith("%PDF"));
        assertTrue(content.contains("Alice Adams"));
    }

    @Test
    public void summaryOfOtherPlansOpensTheDocumentOfTheirCopaySchedule() {
        // Each case is the user, the password and the file name that the view URL must end with;
        // the Utah name keeps its spaces encoded as %20.
        String[][] cases = {{"dhmo6", "dental6", "DMOCopay-400.pdf"}, {"dhmo12", "dental12", "DMOCopay-300.pdf"},
                {"utah13", "dental13", "Medicaid_Schedule%20of%20Benefits.pdf"}};
        for (String[] c : cases) {
            MyBenefitsActivity b = benefits(c[0], c[1]);
            button(b, 0, 0).performClick();
            choose(0);
            Intent view = nextIntent(next(b, MyBenefitSummaryActivity.class));
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString(), view.getDataString().endsWith(c[2]));
        }
    }

    @Test
    public void summaryIsSentByEmail() throws Exception {
        MyBenefitsActivity b = benefits("alice", "dental1");
        button(b, 0, 0).performClick();
        // Item 1 of the summary menu opens the send choice, and item 0 of that list picks email,
        // whose dialog title is checked next.
        choose(1);
        choose(0);
        assertEquals("Enter Email Address", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Email/Fax sent", sendTo("alice@example.com"));
        // outbox returns the newest file for the endpoint, whose first lines hold the recipient,
        // the send type and the subject.
        String mail = outbox("SendBenefitSummary");
        assertTrue(mail, mail.startsWith("To: alice@example.com\nType: email\nSubject: Benefit Summary"));
    }

    @Test
    public void sendWithoutDestinationSaysItWasNotSent() {
        MyBenefitsActivity b = benefits("alice", "dental1");
        button(b, 0, 0).performClick();
        choose(1);
        choose(0);
        // With no destination the send request fails or reports no success, so sendTo returns the
        // toast text instead of a confirmation title.
        assertEquals("Email/Fax was not sent", sendTo(""));
    }

    @Test
    public void detailsShowTheBenefitsOfEachNetwork() {
        MyBenefitsActivity b = benefits("alice", "dental1");
        button(b, 0, 1).performClick();
        MyBenefitDetailsActivity d = next(b, MyBenefitDetailsActivity.class);
        WebView wv = d.findViewById(R.id.BenefitDetailsWebView);
        // Details load in the background, so each network change is awaited before the percentages
        // are checked.
        waitFor(() -> webText(wv).contains("Premier network benefits for Alice Adams"));
        assertTrue(webText(wv).contains("100%"));
        click(d, R.id.OutOfNetworkBtn);
        waitFor(() -> webText(wv).contains("Out of network benefits"));
        assertTrue(webText(wv).contains("70%"));
        assertEquals(R.drawable.btn_oonetwork_dkblue, res(d.findViewById(R.id.OutOfNetworkBtn).getBackground()));
        assertEquals(R.drawable.btn_network_ltblue, res(d.findViewById(R.id.PremierNetworkBtn).getBackground()));
        click(d, R.id.PPOBtn);
        waitFor(() -> webText(wv).contains("PPO benefits"));
        click(d, R.id.PremierNetworkBtn);
        waitFor(() -> webText(wv).contains("Premier network benefits"));
    }

    @Test
    public void networkBarIsHiddenWhereThePlanHasOneNetwork() {
        // Each case is the user, the password, the member index as text, and the heading that
        // member's one network shows; for alice this is member 2, who is covered only out of
        // network.
        String[][] cases = {{"alice", "dental1", "2", "Out of network benefits for Cara Adams"},
                {"dhmo6", "dental6", "0", "Premier network benefits for Eve Evans"},
                {"utah12", "dental12u", "0", "PPO benefits for Uma Utley"}};
        for (String[] c : cases) {
            MyBenefitsActivity b = benefits(c[0], c[1]);
            button(b, Integer.parseInt(c[2]), 1).performClick();
            MyBenefitDetailsActivity d = next(b, MyBenefitDetailsActivity.class);
            assertEquals(View.GONE, d.findViewById(R.id.BenefitDetailsButtonBar).getVisibility());
            WebView wv = d.findViewById(R.id.BenefitDetailsWebView);
            waitFor(() -> webText(wv).contains(c[3]));
        }
    }

    @Test
    public void detailsAreSentByFax() throws Exception {
        MyBenefitsActivity b = benefits("alice", "dental1");
        button(b, 0, 1).performClick();
        MyBenefitDetailsActivity d = next(b, MyBenefitDetailsActivity.class);
        click(d, R.id.FaxEmailBtn);
        choose(1);
        // Item 1 of the send menu picks fax; the outbox shows the digits with a leading 1, turned
        // into a gateway address, and the type fax.
        assertEquals("Email/Fax sent", sendTo("9165550100"));
        String fax = outbox("SendBenefitDetails");
        assertTrue(fax, fax.startsWith("To: 19165550100@faxgateway.example\nType: fax\nSubject: Benefit Details"));
    }
}
