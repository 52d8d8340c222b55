/*
 * Checks the contact list and contact detail screens for several members. Rows are child 2*i of
 * ContactList. In a list row, child 1 dials and child 2, where present, composes an email;
 * assertDials and assertComposes click such a view and inspect the intent it started. The per-plan
 * cases build ContactActivity with no extras right after login, so its contents come from the last
 * login alone.
 */
package talrevo.premieraccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactTest extends AppTest {

    private static ViewGroup row(ContactActivity c, int i) {
        return (ViewGroup) ((ViewGroup) c.findViewById(R.id.ContactList)).getChildAt(2 * i);
    }

    private static void assertDials(android.app.Activity a, View v, String number) {
        v.performClick();
        // The dial intent must carry a tel: URI with digits only, even where the screen shows the
        // number with dashes.
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals("android.intent.action.DIAL", dial.getAction());
        assertEquals(Uri.parse("tel:" + number), dial.getData());
    }

    private static void assertComposes(android.app.Activity a, View v, String address) {
        v.performClick();
        // The activity starts a chooser, so the real send intent is taken from its EXTRA_INTENT;
        // its address list holds the address plus an empty second entry.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {address, ""}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private static ContactDetailActivity detail(ContactActivity c, int i) {
        row(c, i).performClick();
        return next(c, ContactDetailActivity.class);
    }

    @Test
    public void contactsDialComposeAndOpenTheirDetail() {
        ContactActivity c = open("alice", "dental1", R.id.ContactBtn, ContactActivity.class);
        // The four children hold two contact rows, at indexes 0 and 2.
        assertEquals(4, ((ViewGroup) c.findViewById(R.id.ContactList)).getChildCount());
        assertEquals("Member Services\n", allText(row(c, 0)));
        assertDials(c, row(c, 0).getChildAt(1), "8885550105");
        assertComposes(c, row(c, 0).getChildAt(2), "customerservice@dentalplan.example");
        assertEquals("Fraud Hotline\n", allText(row(c, 1)));
        // The Fraud Hotline row has no email icon in the place where Member Services has one.
        assertTrue(!(row(c, 1).getChildAt(2) instanceof ImageView));
        ContactDetailActivity d = detail(c, 0);
        assertEquals("Member Services", text(d, R.id.ContactNameText));
    }

    @Test
    public void contactDetailShowsEachField() {
        ContactActivity c = open("alice", "dental1", R.id.ContactBtn, ContactActivity.class);
        ContactDetailActivity d = detail(c, 0);
        ViewGroup content = d.findViewById(R.id.ContactContentLayout);
        // Each field is a label followed by its value text.
        assertEquals("Main Phone\n888-555-0105 (toll free)\nMain Fax\n916-555-0103\nGeneral Email\ncustomerservice@dentalplan.example\n"
                + "Mailing Address\nP.O. Box 1010, Anytown, CA 99999-1010\n", allText(content));
        assertDials(d, ((ViewGroup) content.getChildAt(0)).getChildAt(1), "8885550105");
        assertComposes(d, ((ViewGroup) content.getChildAt(2)).getChildAt(1), "customerservice@dentalplan.example");
        // The second contact shows an extension and a note field instead.
        d = detail(c, 1);
        assertTrue(allText(d.findViewById(R.id.ContactContentLayout)).startsWith("Main Phone\n800-555-0106 Ext. 6013\nNote\nThe Claims Fraud Hotline"));
    }

    @Test
    public void contactsFollowTheSubTypeAndProgram() {
        String[][] cases = {{"trust7", "dental7", "Trust Fund Office", "8005550100"},
                {"dhmo12", "dental12", "Personnel Staff/Human Resources", null},
                {"dhmo6", "dental6", "Member Services", "8665550102"},
                {"utah12", "dental12u", "Member Services Contacts", "8775550104"},
                {"utah13", "dental13", "Member Services Contacts", "8775550104"}};
        for (String[] k : cases) {
            login(k[0], k[1]);
            ContactActivity c = Robolectric.buildActivity(ContactActivity.class).setup().get();
            assertEquals(k[2] + "\n", allText(row(c, 0)));
            // A null number marks a first contact with nothing to dial, so only its name is
            // checked.
            if (k[3] != null) assertDials(c, row(c, 0).getChildAt(1), k[3]);
        }
        login("dhmo12", "dental12");
        ContactActivity c = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // dhmo12 gets six children, which is three rows, and its second row dials the same number
        // as that contact's detail screen.
        assertEquals(6, ((ViewGroup) c.findViewById(R.id.ContactList)).getChildCount());
        assertDials(c, row(c, 1).getChildAt(1), "8882257377");
        ContactDetailActivity d = detail(c, 1);
        assertDials(d, ((ViewGroup) ((ViewGroup) d.findViewById(R.id.ContactContentLayout)).getChildAt(0)).getChildAt(1), "8882257377");
    }
}
