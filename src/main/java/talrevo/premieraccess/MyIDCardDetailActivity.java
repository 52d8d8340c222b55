/*
 * Shows one member's ID card, using the intent extras that the member list sends, and lets an
 * eligible member send the card by email or fax. The program ID and group subtype saved in
 * preferences choose the layout and then override the logo, phone number, footer site and plan
 * text. The send flow is a chain of dialogs: the send button opens a method picker, the chosen
 * method is stored in FaxEmailChoice, and createDestinationDialog asks for the address or number.
 * It then builds a MemberIDCard request URL and passes it to EmailFaxSender with a callback that
 * shows the confirmation. The login and MemberId fields are filled in onCreate, so the send flow
 * depends on onCreate having run first.
 */
package talrevo.premieraccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MyIDCardDetailActivity extends Activity {

    protected String UserName;
    protected String Password;
    protected String MemberId;
    protected String FaxEmailChoice;
    /**
     * Indexed by Calendar.MONTH, which counts from zero: index 0 is "January".
     */
    String monthName[] = { "January", "February", "March", "April", "May",
            "June", "July", "August", "September", "October", "November",
            "December" };

    /** The string array for send options. */
    protected final CharSequence[] sendOptions = { "Email", "Fax" };

    protected View.OnClickListener faxEmailClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle("Choose a send method");
            // -1 means no item is preselected, so nothing is chosen until the user taps one.
            builder.setSingleChoiceItems(sendOptions, -1,
                    listDialogOnClickListener);
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    protected DialogInterface.OnClickListener listDialogOnClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int item) {

                // FaxEmailChoice must be set before createDestinationDialog runs, because that
                // method reads it for the title and the request.
                FaxEmailChoice = sendOptions[item].toString();
                dialog.dismiss();
                createDestinationDialog();

        }
    };

    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle b = getIntent().getExtras();
        // An empty MemberId shows an error and calls finish().
        if (b.getString("MemberId").equals("")) {
            Toast.makeText(getApplicationContext(), "There was a problem getting ID Card", Toast.LENGTH_LONG).show();
            finish();
        }

        SharedPreferences myPrefs = this.getSharedPreferences("PremierAccessPrefs", MODE_PRIVATE);
        UserName = myPrefs.getString("USERNAME", null);
        Password = myPrefs.getString("PASSWORD", null);
        MemberId = b.getString("MemberId");
        // Both values are -1 when missing, and -1 matches none of the branches below, so the
        // default layout and texts are kept.
        Integer programId = myPrefs.getInt("PROGRAMID", -1);
        Integer groupSubType = myPrefs.getInt("GROUPSUBTYPE", -1);
        // Program IDs 12 and 13 use a different front layout; those layouts are not filled with
        // the group fields below.
        if (programId==12 || programId==13) {
            setContentView(R.layout.utah_id_card_front);
        }
        else {
            setContentView(R.layout.id_card_front);
        }


        ((Button) findViewById(R.id.ViewIDBackBtn)).setClickable(true);
        ((Button) findViewById(R.id.ViewIDBackBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent myBackIDCardIntent = new Intent(v.getContext(), MyBackIDCardDetailActivity.class);
                startActivity(myBackIDCardIntent);
            }
        });

        if (programId!=12 && programId!=13) {
            ((TextView) findViewById(R.id.IDCard_GroupName)).setText(b.getString("GroupName"));
            if (b.getString("GroupName").length() > 20) {
                ((TextView) findViewById(R.id.IDCard_GroupName)).setTextSize(14);
            }

            ((TextView) findViewById(R.id.IDCard_GroupId)).setText(b.getString("GroupId"));
            ((TextView) findViewById(R.id.IDCard_SubscriberName)).setText(b.getString("SubscriberName"));
        }

        Calendar cal = Calendar.getInstance();
        StringBuilder eligibleSB = new StringBuilder();
        eligibleSB.append("Eligibility is ");
        if(!b.getBoolean("Eligible")) {
            eligibleSB.append("NOT ");
        }
        // The month and year come from the device clock, not from the member data. For example,
        // with MONTH = 2 the text reads "Eligibility is current for March" followed by the current
        // year.
        eligibleSB.append("current for " + monthName[ cal.get(Calendar.MONTH) ] + " "+ cal.get(Calendar.YEAR));
        ((TextView) findViewById(R.id.IDCard_Eligible)).setText(eligibleSB.toString());

        String tempID = b.getString("MemberId");
        // A non-blank CIN is shown instead of MemberId. CIN "ABC1" with MemberId "99" shows
        // "ABC1".
        if (!b.getString("CIN").equalsIgnoreCase("")) {
            tempID = b.getString("CIN");
        }
        ((TextView) findViewById(R.id.IDCard_MemberId)).setText(tempID);
        ((TextView) findViewById(R.id.IDCard_MemberName)).setText(b.getString("MemberName"));
        ((TextView) findViewById(R.id.IDCard_EffectiveDate)).setText(b.getString("EffectiveDate"));

        // The group subtype is tested first, so subtypes 7 and 12 take precedence; the program-ID
        // branches are reached only for other subtypes, and only the first matching branch
        // applies.
        if (groupSubType==7) {
            ((TextView) findViewById(R.id.MemberServicesPhoneNumber)).setText("(555) 010-0001");
            ((TextView) findViewById(R.id.IDFooterInformation)).setText(((TextView)findViewById(R.id.IDFooterInformation)).getText().toString().replace("www.premierlife.com", "www.plan-one.example"));
        }
        else if (groupSubType==12) {
            ((ImageView) findViewById(R.id.IDCardLogo)).setImageResource(R.drawable.logo_dhmo);
            ((TextView) findViewById(R.id.MemberServicesPhoneNumber)).setText("(555) 010-0002");
            ((TextView) findViewById(R.id.IDFooterInformation)).setText(((TextView)findViewById(R.id.IDFooterInformation)).getText().toString().replace("www.premierlife.com", "www.plan-two.example"));

            // A blank PCD under subtype 12 means the card cannot be used: the dialog explains why,
            // and the dismiss listener closes the screen.
            if (b.getString("PCD").equalsIgnoreCase("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("In order to print an ID card, you must be assigned to a Dentist.  Please call (555) 010-0002.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                // finish() is attached to dismissal rather than to the Ok button, so the screen
                // also closes when the dialog is dismissed another way.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                alert.show();
            }
        }
        else if (programId==6) {
            ((TextView) findViewById(R.id.MemberServicesPhoneNumber)).setText("(555) 010-0003");
            ((ImageView) findViewById(R.id.IDCardLogo)).setImageResource(R.drawable.logo_dhmo);
        }
        else if (programId==12) {
            //Changes for PPO
            ((TextView) findViewById(R.id.IDCard_PlanName)).setText("PPO");
            ((TextView) findViewById(R.id.IDCard_UTMedicaid)).setText("FFS Program");
            ((TextView) findViewById(R.id.IDCard_PlanDescription)).setText("Traditional $0 Copay");
        }
        else if (programId==13) {
            //Changes for DHMO
            ((TextView) findViewById(R.id.IDCard_PlanName)).setText("DHMO");
            ((TextView) findViewById(R.id.IDCard_UTMedicaid)).setText("Capitated Program");
            ((TextView) findViewById(R.id.IDCard_PlanDescription)).setText("Traditional $0 Copay");
        }

        // Ineligible members cannot send the card because the button is removed from the layout
        // (GONE).
        if(b.getBoolean("Eligible")) {
            ((Button) findViewById(R.id.SendBtn)).setOnClickListener(faxEmailClickListener);
        }
        else {
            ((Button) findViewById(R.id.SendBtn)).setVisibility(View.GONE);
        }
    }

    protected void createDestinationDialog() {

        LayoutInflater inflater = getLayoutInflater();
        // The layout is inflated without a parent because the dialog becomes its container through
        // setView.
        View dialogLayout = inflater.inflate(R.layout.faxemail_popup, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The comparison ignores case, so the stored "Fax" matches "fax"; any other choice is
        // treated as email.
        if (FaxEmailChoice.equalsIgnoreCase("fax")) {
            builder.setTitle("Enter Fax Number");
        } else {
            builder.setTitle("Enter Email Address");
        }

        builder.setView(dialogLayout);
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                RESTHandler rest = new RESTHandler();
                final String baseURL = getString(R.string.rest_url);

                try {
                    Map<String, String> mp = new HashMap<String, String>();
                    mp.put("Username", UserName);
                    mp.put("Password", Password);
                    mp.put("MemberId", MemberId);
                    // The method is sent in lower case: "email" or "fax".
                    mp.put("SendType", FaxEmailChoice.toLowerCase());

                    String SendDestination = ((EditText) dialogLayout.findViewById(R.id.SendDestinationText)).getText().toString();

                    // Fax numbers are sent as an address at the fax gateway
                    if (FaxEmailChoice.equalsIgnoreCase("fax")) {
                        // A fax number is turned into an email-style address: a leading 1 is added
                        // and the gateway domain appended. Typed "5550100" becomes "15550100"
                        // followed by the domain.
                        SendDestination = "1" + SendDestination + "@fax-gateway.example";
                    }
                    mp.put("SendDestination", SendDestination);

                    // EmailFaxSender receives the finished URL and a callback that, when run,
                    // shows the confirmation.
                    EmailFaxSender.send(MyIDCardDetailActivity.this, rest.createRESTUrl(baseURL + "MemberIDCard", mp), new Runnable() {
                        public void run() {
                            showEmailFaxSentConfirmation();
                        }
                    });
                } catch (Exception ex) {
                    // Errors are only logged; the user sees no message, and the dialog still
                    // closes below.
                    Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                }

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        AlertDialog destDialog = builder.create();
        destDialog.show();
    }

    protected void showEmailFaxSentConfirmation() {

        // A title with only an OK button, shown once the sender runs the callback.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Email/Fax sent");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
