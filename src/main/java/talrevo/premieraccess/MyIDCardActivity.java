/*
 * Shows the member ID card screen: a tab bar and a list of the members covered by the account,
 * loaded from a remote MemberInfo service. onCreate builds the tab bar and starts GetMembersTask.
 * The task reads the saved login and member ID from the "PremierAccessPrefs" preferences, fetches
 * the JSON off the main thread, and then adds one tappable row per member to the layout. Tapping a
 * row passes that member's fields to MyIDCardDetailActivity as intent extras. The LoadingDialog
 * field is shared between the task's first and last steps: it is shown before the fetch and
 * dismissed after the rows are built.
 */
package talrevo.premieraccess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyIDCardActivity extends Activity {

    /**
     * Set in onPreExecute and dismissed at the end of onPostExecute, so it is only valid while a
     * GetMembersTask is running.
     */
    protected ProgressDialog LoadingDialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The three calls below mark the ID Card tab as the selected one: a pressed background, a
        // white icon and white label text on the tab's first two children.
        setContentView(R.layout.my_id_card);
        
        //Update for currently selected Tab
        ((LinearLayout) findViewById(R.id.IDCardBarBtn)).setBackgroundResource(R.drawable.bg_tabpress9patch);
        ((ImageView) ((LinearLayout) findViewById(R.id.IDCardBarBtn)).getChildAt(0)).setImageResource(R.drawable.icn_idwhite);
        ((TextView) ((LinearLayout) findViewById(R.id.IDCardBarBtn)).getChildAt(1)).setTextColor(Color.WHITE);

        ((LinearLayout) findViewById(R.id.BenefitsBarBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent myBenefitsIntent = new Intent(v.getContext(), MyBenefitsActivity.class);
                startActivity(myBenefitsIntent);
                // finish() makes switching tabs replace this screen instead of stacking it, so
                // Back does not return to the ID card tab.
                finish();
            }
        });

        ((LinearLayout) findViewById(R.id.FindDentistBarBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent findDentistIntent = new Intent(v.getContext(), FindDentistActivity.class);
                startActivity(findDentistIntent);
                // As with the other tabs, the ID card screen is closed when the user leaves it.
                finish();
            }
        });

        ((LinearLayout) findViewById(R.id.ContactBarBtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent contactIntent = new Intent(v.getContext(), ContactActivity.class);
                startActivity(contactIntent);
                // As with the other tabs, the ID card screen is closed when the user leaves it.
                finish();
            }
        });

        // A new fetch starts on every creation, including after a configuration change, so the
        // list is rebuilt from the server each time.
        GetMembersTask getMembers = new GetMembersTask();
        getMembers.execute();
    }

    /**
     * Runs in three steps: onPreExecute shows the dialog on the UI thread, doInBackground performs
     * the network call, and onPostExecute parses the JSON and builds the views on the UI thread.
     */
    private class GetMembersTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

            // The empty title gives a dialog with only the message; it blocks the screen until the
            // last line of onPostExecute.
            LoadingDialog = ProgressDialog.show(MyIDCardActivity.this, "", "Loading. Please wait...");
        }

        @Override
        protected String doInBackground(Void... params) {

            final RESTHandler rest = new RESTHandler();
            final String baseURL = getString(R.string.rest_url);
            String jsonStr = "";
            // Each of the three values is null if it was never saved, and is passed on to the
            // request map as null.
            final SharedPreferences myPrefs = getSharedPreferences("PremierAccessPrefs", MODE_PRIVATE);
            final String entityID = myPrefs.getString("ENTITYID", null);
            final String username = myPrefs.getString("USERNAME", null);
            final String password = myPrefs.getString("PASSWORD", null);

            try {
                // The server expects the parameter names Username, Password and MemberID; the
                // member ID comes from the ENTITYID preference.
                Map<String,String> mp = new HashMap<String,String>();
                mp.put("Username", username);
                mp.put("Password", password);
                mp.put("MemberID", entityID);
                // Only the endpoint URL is logged, not the parameters.
                Logger.getLogger(MainActivity.class.getName()).log(Level.INFO, baseURL+"MemberInfo");
                jsonStr = rest.readUrl(rest.createRESTUrl(baseURL+"MemberInfo", mp));
            } catch (Exception ex) {
                // On any failure jsonStr stays "", so onPostExecute gets an empty string; new
                // JSONObject("") then throws, which leads to the error toast.
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
            }

            return jsonStr;
        }

        @Override
        protected void onPostExecute(String jsonStr) {

            try {
                //Check For Success or Error Status
                JSONObject json = new JSONObject(jsonStr);
                // getString throws if Status is missing, which also ends in the error toast and
                // finish().
                String returnStatus = json.getString("Status");
                // The comparison ignores case, so "success" and "SUCCESS" are accepted too.
                if (returnStatus.equalsIgnoreCase("Success")) {

                    LinearLayout memberList = (LinearLayout) findViewById(R.id.IDCardMembersList);
                    JSONArray members = json.getJSONArray("Members");

                    for (int i = 0; i < members.length(); i++) {

                        // GroupName, GroupId and SubscriberName are read from the top-level
                        // object, so every member row shares the same group and subscriber values;
                        // only the member object differs per row.
                        final Member memberInfo = new Member(members.getJSONObject(i), json.getString("GroupName"),json.getString("GroupId"),json.getString("SubscriberName"));

                        RelativeLayout memberRow = new RelativeLayout(MyIDCardActivity.this);
                        // setPadding takes raw pixels, so the gaps vary with screen density.
                        memberRow.setPadding(15, 5, 25, 5);
                        // The Member is stored as the row's tag, and the click handler reads it
                        // back from the clicked view with v.getTag().
                        memberRow.setTag(memberInfo);
                        memberRow.setClickable(true);

                        memberRow.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                Intent myIDCardDetailActivityIntent = new Intent(v.getContext(), MyIDCardDetailActivity.class);
                                Bundle b = new Bundle();
                                Member member = (Member) v.getTag();
                                b.putString("MemberId", member.MemberId);
                                b.putString("MemberName", member.MemberName);
                                b.putString("SubscriberName", member.SubscriberName);
                                b.putString("GroupName", member.GroupName);
                                b.putString("GroupId", member.GroupId);
                                b.putString("EffectiveDate", member.EffectiveDate);
                                b.putBoolean("Eligible", member.Eligible);
                                b.putString("CIN", member.CIN);
                                // The PCDName field is sent under the key "PCD", which is the key
                                // the detail screen reads.
                                b.putString("PCD", member.PCDName);

                                myIDCardDetailActivityIntent.putExtras(b);
                                startActivity(myIDCardDetailActivityIntent);
                            }
                        });

                        // WRAP_CONTENT plus ALIGN_PARENT_LEFT keeps the name column on the left of
                        // the row.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                        LinearLayout nameLayout = new LinearLayout(MyIDCardActivity.this);
                        nameLayout.setOrientation(LinearLayout.VERTICAL);
                        nameLayout.setGravity(Gravity.LEFT);
                        nameLayout.setLayoutParams(params);

                        TextView tv = new TextView(MyIDCardActivity.this);
                        tv.setText(memberInfo.MemberName);
                        // setTextSize with one argument uses scaled pixels (sp).
                        tv.setTextSize(20);
                        tv.setTypeface(null, Typeface.BOLD);
                        tv.setTextColor(Color.parseColor("#274A7D"));

                        nameLayout.addView(tv);

                        memberRow.addView(nameLayout);

                        // MATCH_PARENT height with CENTER_VERTICAL and ALIGN_PARENT_RIGHT centers
                        // the arrow on the row's right edge.
                        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        arrowParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                        ImageView img = new ImageView(MyIDCardActivity.this);
                        img.setImageResource(R.drawable.icn_arrowright);
                        img.setLayoutParams(arrowParams);

                        memberRow.addView(img);

                        memberList.addView(memberRow);

                        View line = new View(MyIDCardActivity.this);
                        // A divider one pixel high is added after every row, the last one
                        // included.
                        line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1));
                        line.setBackgroundColor(Color.BLACK);
                        memberList.addView(line);
                    }
                } else {

                    // A non-success status shows the error and closes the screen, so no empty list
                    // is left open.
                    Toast.makeText(getApplicationContext(),"There was a problem getting Member Information", Toast.LENGTH_LONG).show();

                    finish();
                }
            } catch (Exception ex) {
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                // If the exception happens partway through the loop, rows already added stay in
                // place until finish() takes effect.
                Toast.makeText(getApplicationContext(),"There was a problem getting Member Information", Toast.LENGTH_LONG).show();
                finish();
            }

            // Reached on success, on a bad status and after the catch, so the dialog is dismissed
            // in every case.
            LoadingDialog.dismiss();
        }
    }
}
