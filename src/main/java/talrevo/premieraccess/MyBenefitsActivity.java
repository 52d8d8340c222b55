package talrevo.premieraccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBenefitsActivity extends Activity {

    protected String SelectedMemberId;
    protected ProgressDialog LoadingDialog;
    protected SharedPreferences myPrefs;
    protected BroadcastReceiver receiver;	// BroadcastReceiver to receive the logout broadcast
    protected String FaxEmailChoice;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.benefits);

        // Get the relevant preferences from the application preferences
        myPrefs = getSharedPreferences("PremierAccessPrefs", MODE_PRIVATE);

        LinearLayout myBenefitsButton = (LinearLayout) findViewById(R.id.BenefitsBarBtn);
        myBenefitsButton.setBackgroundResource(R.drawable.bg_tabpress9patch);
        ((ImageView) myBenefitsButton.getChildAt(0)).setImageResource(R.drawable.icn_folderwhite);
        ((TextView) myBenefitsButton.getChildAt(1)).setTextColor(Color.WHITE);

        // Display a progress dialog
        LoadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);

        // Find dentist button
        LinearLayout findDentistButton = (LinearLayout) findViewById(R.id.FindDentistBarBtn);
        findDentistButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent findDentistIntent = new Intent(v.getContext(), FindDentistActivity.class);
                startActivity(findDentistIntent);
                finish();	// so this activity won't appear in the back stack
            }
        });

        // My ID Card button
        LinearLayout myIDCardButton = (LinearLayout) findViewById(R.id.IDCardBarBtn);
        myIDCardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIDCardIntent = new Intent(v.getContext(), MyIDCardActivity.class);
                startActivity(myIDCardIntent);
                finish();	// so this activity won't appear in the back stack
            }
        });

        // Contact button
        LinearLayout contactButton = (LinearLayout) findViewById(R.id.ContactBarBtn);
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent contactIntent = new Intent(v.getContext(), ContactActivity.class);
                startActivity(contactIntent);
                finish();	// so this activity won't appear in the back stack
            }
        });

        int progID = myPrefs.getInt("PROGRAMID", 0);
        if(progID == 12 || progID == 13) {
            ((TextView) findViewById(R.id.EmployerNameStatic)).setText("Program Name:");
            ((LinearLayout) findViewById(R.id.EmployerNumberContainer)).setVisibility(View.GONE);
        }


        IntentFilter filter = new IntentFilter();
        filter.addAction(LogoutIntentService.LOGOUT_INTENT);
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(LogoutIntentService.LOGOUT_INTENT)) {
                    // Start the MainActivity and stay there
                    Intent logoutIntent = new Intent(getApplicationContext(), MainActivity.class);
                    logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(logoutIntent);
                }
            }
        };
        registerReceiver(receiver, filter);

        // ********** THIS IS WHERE THE CALL TO GET MY BENEFITS DATA GETS EXECUTED ************
        // Call task to get member data
        GetBenefitsTask benefitsTask = new GetBenefitsTask();
        benefitsTask.execute();
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    protected int DpToPixels(int dp) {
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }


    /*
     * Handle the click for the Benefit Summary button
     */
    protected View.OnClickListener benefitSummaryClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            SelectedMemberId = (String) v.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle("Choose a Benefit Summary option");
            final CharSequence[] bsOptions = {"Download", "Send"};
            builder.setSingleChoiceItems(bsOptions, -1, benefitSummaryDialogOnClickListener);
            AlertDialog alert = builder.create();
            alert.show();
        }
    };


    /*
    * This handles the selectedItem event listener when an option (Download or Send) from the AlertDialog is selected
    */
    protected DialogInterface.OnClickListener benefitSummaryDialogOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            dialog.dismiss();	// Dismiss this dialog box (the list of options)

            switch(item) {
                case 0:
                    viewBenefitSummary();
                    break;

                case 1:
                    sendBenefitSummary();
                    break;
            }
        }
    };


    protected void viewBenefitSummary() {
        Intent benefitSummary = new Intent(MyBenefitsActivity.this, MyBenefitSummaryActivity.class);

        Bundle b = new Bundle();
        b.putString("MemberId", SelectedMemberId);
        benefitSummary.putExtras(b);

        // Launch activity to download/display the benefit summary
        startActivity(benefitSummary);
    }


    // List of choises for the sending the Benefits Summary to the user's Email/Fax
    protected final CharSequence[] sendOptions = {"Email", "Fax"};
    protected void sendBenefitSummary() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose a send method");
        builder.setSingleChoiceItems(sendOptions, -1, listDialogOnClickListener);
        AlertDialog alert = builder.create();
        alert.show();
    }


    // Handles the selectedItem event listener when an option from the AlertDialog is selected.
    protected DialogInterface.OnClickListener listDialogOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            FaxEmailChoice = sendOptions[item].toString();
            dialog.dismiss();	// Dismiss this dialog box (the list of options)
            createDestinationDialog();
        }
    };


    // This creates the Dialog that allows the user to enter an Fax number or Email address
    // to send the document to
    protected void createDestinationDialog() {

        // Fetch the xml file we want to display as a dialog
        // NOTE: This HAS to happen in the UI thread. getLayoutInflater() can only be called in the UI thread.
        final View dialogLayout = getLayoutInflater().inflate(R.layout.faxemail_popup, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (FaxEmailChoice.equalsIgnoreCase("fax")) {
            builder.setTitle("Enter Fax Number");
        }
        else {
            builder.setTitle("Enter Email Address");
        }
        builder.setView(dialogLayout);

        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // This is called when the user clicks Send for entering Fax or Email. It sends a request to the web service
                // to email/fax the benefit summary

                RESTHandler rest = new RESTHandler();
                String baseURL = getString(R.string.rest_url);
                SharedPreferences myPrefs = getSharedPreferences("PremierAccessPrefs", MODE_PRIVATE);

                try {
                    Map<String,String> mp = new HashMap<String,String>();
                    mp.put("Username", myPrefs.getString("USERNAME", null));
                    mp.put("Password", myPrefs.getString("PASSWORD", null));
                    mp.put("MemberId", SelectedMemberId);
                    mp.put("NetworkType", "1");
                    mp.put("SendType", FaxEmailChoice.toLowerCase());
                    String SendDestination = ((EditText) dialogLayout.findViewById(R.id.SendDestinationText)).getText().toString();
                    if (FaxEmailChoice.equalsIgnoreCase("fax")) {
                        SendDestination = "1" + SendDestination + "@fax.example";
                    }
                    mp.put("SendDestination", SendDestination);
                    Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, baseURL + "SendBenefitSummary");
                    EmailFaxSender.send(MyBenefitsActivity.this, rest.createRESTUrl(baseURL + "SendBenefitSummary", mp), new Runnable() {
                        public void run() {
                            showEmailFaxSentConfirmation();
                        }
                    });
                }
                catch (Exception ex){
                    Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();	// Dismiss this dialog box
            }
        });
        AlertDialog destDialog = builder.create();
        destDialog.show();
    }

    protected void showEmailFaxSentConfirmation() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Email/Fax sent");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();	// Dismiss this dialog box
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    private class GetBenefitsTask extends AsyncTask<Void, Void, String> {

        // Because this is done in an AsyncTask, the function calls are done in a method named doInBackground()
        // This causes the methods to be called asyncronously without locking up the UI
        protected String doInBackground(Void... voids) {

            RESTHandler rest = new RESTHandler();
            String baseURL = getString(R.string.rest_url);
            // The member info is requested with the EntityID as the MemberID, not the Username
            String jsonStr = "";
            String entityID = myPrefs.getString("ENTITYID", null);
            String username = myPrefs.getString("USERNAME", null);
            String password = myPrefs.getString("PASSWORD", null);
            try {
                Map<String,String> mp = new HashMap<String,String>();
                mp.put("Username", username);
                mp.put("Password", password);
                mp.put("MemberID", entityID);
                jsonStr = rest.readUrl(rest.createRESTUrl(baseURL + "MemberInfo", mp));
            }
            catch (Exception ex){
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
            }

            return jsonStr;
        }


        //The method "onPostExecute" runs when doInBackground() finishes.
        protected void onPostExecute(String jsonStr) {

            // jsonStr is the output from the doInBackground() function in the AsyncTask
            // Here we set the information on the screen with the retrieved JSON object

            try {
                // Parse JSON data returned from the web service call
                JSONObject json = new JSONObject(jsonStr);

                // Verify that the call was successful
                String returnStatus = json.getString("Status");
                if (returnStatus.equalsIgnoreCase("Success")) {

                    // Put the info from the webservice call (GroupId, GroupName, and Members) onto the screen
                    String GroupId = json.getString("GroupId");
                    String GroupName = json.getString("GroupName");
                    ((TextView) findViewById(R.id.EmployerName)).setText(GroupName);
                    ((TextView) findViewById(R.id.EmployerNumber)).setText(GroupId);

                    // Get the LinearLayout that contains the list. This will be used to add all the members' info to
                    LinearLayout memberList = ((LinearLayout) findViewById(R.id.MemberList));

                    JSONArray members = json.getJSONArray("Members");
                    for (int i=0; i < members.length(); i++) {
                        //View for the row gets divvied up into two horizontal sections
                        LinearLayout memberRow = new LinearLayout(MyBenefitsActivity.this);
                        memberRow.setPadding(15, 5, 25, 5);
                        memberRow.setOrientation(LinearLayout.VERTICAL);
                        memberRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DpToPixels(56)));
                        boolean eligible;
                        if(members.getJSONObject(i).getString("MemberStatus").equalsIgnoreCase("Eligible")) {
                            eligible = true;
                        }
                        else {
                            eligible = false;
                        }

                        memberRow.setClickable(true);
                        memberRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ViewGroup.LayoutParams params = v.getLayoutParams();

                                // Get the image view that displays the up/down arrow
                                ImageView arrowImg = (ImageView) ((ViewGroup)((ViewGroup)v).getChildAt(0)).getChildAt(2);

                                int heightPixel = DpToPixels(56);
                                if(v.getHeight() > heightPixel + 10) {
                                    params.height = heightPixel;
                                    arrowImg.setImageResource(R.drawable.icn_arrowdown);
                                }
                                else {
                                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    arrowImg.setImageResource(R.drawable.icn_arrowup);
                                }
                                v.setLayoutParams(params);
                            }
                        });

                        // Top half
                        LinearLayout topHalfOfRow = new LinearLayout(MyBenefitsActivity.this);
                        topHalfOfRow.setOrientation(LinearLayout.HORIZONTAL);
                        topHalfOfRow.setGravity(Gravity.CENTER_VERTICAL);
                        topHalfOfRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        // Member name and ID are stacked vertically
                        LinearLayout nameAndIdLayout = new LinearLayout(MyBenefitsActivity.this);
                        nameAndIdLayout.setOrientation(LinearLayout.VERTICAL);
                        nameAndIdLayout.setGravity(Gravity.LEFT);
                        // 80% weight given to the Name and ID stacked linearlayout
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 80);
                        nameAndIdLayout.setLayoutParams(params);
                        TextView tv = new TextView(MyBenefitsActivity.this);
                        tv.setText(members.getJSONObject(i).getString("MemberName"));
                        tv.setTextSize(18);
                        tv.setTypeface(null, Typeface.BOLD);
                        tv.setTextColor(Color.parseColor("#274A7D"));
                        if (!eligible) {
                            tv.setText(tv.getText() + " (Inactive)");
                            tv.setTextColor(Color.GRAY);
                        }
                        nameAndIdLayout.addView(tv);
                        tv = new TextView(MyBenefitsActivity.this);
                        String tempID = members.getJSONObject(i).getString("MemberId");
                        if(!members.getJSONObject(i).isNull("CIN")) {
                            tempID = members.getJSONObject(i).getString("CIN");
                        }
                        tv.setText(tempID);
                        tv.setTextSize(14);
                        if (eligible) {
                            tv.setTextColor(Color.BLACK);
                        }
                        else {
                            tv.setTextColor(Color.GRAY);
                        }
                        nameAndIdLayout.addView(tv);
                        topHalfOfRow.addView(nameAndIdLayout);

                        // Relationship text and up/down arrow
                        tv = new TextView(MyBenefitsActivity.this);
                        tv.setText(members.getJSONObject(i).getString("Relation").replace("Self","Subscriber"));
                        // 15% weight given to the Relation textview
                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 15);
                        tv.setLayoutParams(params);
                        tv.setGravity(Gravity.RIGHT);
                        tv.setTextSize(13);
                        tv.setTextColor(Color.BLACK);
                        topHalfOfRow.addView(tv);
                        // Up/down arrow
                        ImageView img = new ImageView(MyBenefitsActivity.this);
                        img.setImageResource(R.drawable.icn_arrowdown);
                        // 5% weight given to up/down arrow
                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5);
                        img.setLayoutParams(params);
                        topHalfOfRow.addView(img);

                        // Add the top half horizontal linear layout to the member row
                        memberRow.addView(topHalfOfRow);

                        // Bottom half
                        LinearLayout bottomHalfOfRow = new LinearLayout(MyBenefitsActivity.this);
                        bottomHalfOfRow.setOrientation(LinearLayout.HORIZONTAL);
                        bottomHalfOfRow.setGravity(Gravity.CENTER);
                        bottomHalfOfRow.setPadding(0, 10, 0, 5);
                        bottomHalfOfRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        // Benefit Summary Button
                        Button benefitSummaryBtn = new Button(MyBenefitsActivity.this);
                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
                        benefitSummaryBtn.setLayoutParams(params);
                        benefitSummaryBtn.setText("Benefit Summary");
                        benefitSummaryBtn.setTextColor(Color.WHITE);
                        benefitSummaryBtn.setPadding(0,3,0,0);
                        benefitSummaryBtn.setTextSize(15);
                        // Put the MemberID on the Benefit Summary button so it can be picked up
                        // when the option is chosen after clicking on the Benefit Summary button
                        benefitSummaryBtn.setTag(members.getJSONObject(i).getString("MemberId"));
                        // Enable this button only for eligible members of certain programs and group sub types
                        SharedPreferences myPrefs = getSharedPreferences("PremierAccessPrefs", MODE_PRIVATE);
                        Integer programId = myPrefs.getInt("PROGRAMID", -1);
                        Integer groupSubType = myPrefs.getInt("GROUPSUBTYPE", -1);
                        if ((programId != 6 && groupSubType != 12 && programId != 12 && programId != 13
                                && (programId != 1 || groupSubType == 7)) || !eligible) {
                            benefitSummaryBtn.setBackgroundResource(R.drawable.btn_grey);
                        }
                        else {
                            benefitSummaryBtn.setBackgroundResource(R.drawable.button);
                            benefitSummaryBtn.setOnClickListener(benefitSummaryClickListener);
                        }
                        bottomHalfOfRow.addView(benefitSummaryBtn);

                        // Benefit Details Button
                        Button benefitDetailsBtn = new Button(MyBenefitsActivity.this);
                        // Put the MemberId and BPType as String array in the button's tag for later retrieval when the button is clicked
                        String[] memberInfo = new String[2];
                        memberInfo[0] = members.getJSONObject(i).getString("MemberId");
                        memberInfo[1] = members.getJSONObject(i).getString("BPType");
                        benefitDetailsBtn.setTag(memberInfo);
                        benefitDetailsBtn.setBackgroundResource(R.drawable.button);
                        benefitDetailsBtn.setText("Benefit Details");
                        benefitDetailsBtn.setTextColor(Color.WHITE);
                        benefitDetailsBtn.setPadding(0,3,0,0);
                        benefitDetailsBtn.setTextSize(15);
                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 50);
                        benefitDetailsBtn.setLayoutParams(params);
                        if (groupSubType == 7 || groupSubType == 12 || !eligible) {
                            benefitDetailsBtn.setBackgroundResource(R.drawable.btn_grey);
                        }
                        else {
                            benefitDetailsBtn.setBackgroundResource(R.drawable.button);
                            benefitDetailsBtn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    Intent myBenefitDetailsIntent = new Intent(v.getContext(), MyBenefitDetailsActivity.class);

                                    Bundle b = new Bundle();
                                    b.putString("MemberId", ((String[]) v.getTag())[0]);
                                    b.putString("BPType", ((String[]) v.getTag())[1]);
                                    myBenefitDetailsIntent.putExtras(b);
                                    // Launch activity to show the member's benefit details
                                    startActivity(myBenefitDetailsIntent);
                                }
                            });
                        }
                        bottomHalfOfRow.addView(benefitDetailsBtn);

                        // Add the bottom half horizontal linear layout to the member row
                        memberRow.addView(bottomHalfOfRow);

                        // Add this member to the list
                        memberList.addView(memberRow);

                        // Create a line and add that to the list below memberRow
                        View line = new View(MyBenefitsActivity.this);
                        ViewGroup.LayoutParams lineParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        line.setLayoutParams(lineParams);
                        line.setBackgroundColor(Color.BLACK);

                        memberList.addView(line);
                    }

                }
                else {
                    Toast.makeText(getApplicationContext(), "There was a problem getting My Benefits", Toast.LENGTH_LONG).show();
                    finish();	// so this activity won't appear in the back stack
                }
            }
            catch (Exception ex){
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                Toast.makeText(getApplicationContext(), "There was a problem getting My Benefits", Toast.LENGTH_LONG).show();
                finish();	// so this activity won't appear in the back stack
            }

            // Remove the progress dialog
            LoadingDialog.dismiss();
        }
    }
}
