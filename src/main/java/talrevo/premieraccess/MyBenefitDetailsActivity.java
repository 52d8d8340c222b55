/*
 * Shows a member's benefit details as HTML in a WebView, fetched from the "MemberBenefits" REST
 * endpoint by a background task, and lets the user resend those details by email or fax. The three
 * network tab buttons change the shared NetworkType field and refetch. The send request reads that
 * same field, so whatever was sent always matches the tab on screen. The send flow is a chain of
 * dialogs: the choice list sets FaxEmailChoice, and only then is the destination dialog built,
 * because it reads that choice. The member id comes from intent extras and the credentials from
 * shared preferences; both are read in onCreate before the first fetch.
 */
package talrevo.premieraccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MyBenefitDetailsActivity extends Activity{

    /**
     * Replaced by each GetBenefitDetails run in onPreExecute, then dismissed by onPostExecute or
     * by MyPictureListener once the WebView draws the new content.
     */
    protected ProgressDialog loadingDialog;
    protected String MemberId;
    protected String BPType;
    protected String UserName;
    protected String Password;
    /**
     * Holds the values the tab buttons use: "4" for the premier network, "2" for out of network,
     * "1" for PPO. Both the details fetch and the send request pass it as the "NetworkType"
     * parameter.
     */
    protected String NetworkType = "4";
    /**
     * The list dialog's item index selects an entry here. FaxEmailChoice keeps that text, which is
     * compared without case against "fax" and sent lowercased as SendType.
     */
    protected final CharSequence[] sendOptions = {"Email", "Fax"};
    protected String FaxEmailChoice;
    protected PopupWindow pw;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.benefit_details);
        Bundle b = getIntent().getExtras();
        MemberId = b.getString("MemberId");
        BPType = b.getString("BPType");
        if (MemberId.equals("")){
            Toast.makeText(getApplicationContext(),"There was a problem getting My Benefit Details", Toast.LENGTH_LONG).show();
            finish();
        }

        // Missing integer preferences default to -1, which matches no branch below. The choice
        // then falls through to the BPType test; if BPType is not "3", the button bar stays
        // visible and NetworkType stays "4".
        SharedPreferences myPrefs = getSharedPreferences("PremierAccessPrefs", MODE_PRIVATE);
        UserName = myPrefs.getString("USERNAME", null);
        Password = myPrefs.getString("PASSWORD", null);
        Integer programId = myPrefs.getInt("PROGRAMID", -1);
        Integer groupSubType = myPrefs.getInt("GROUPSUBTYPE", -1);

        Button tmpButton = (Button) findViewById(R.id.FaxEmailBtn);
        tmpButton.setOnClickListener(faxEmailClickListener);

        // Branches are tried in order and only the first match applies. For example, groupSubType
        // 7 with programId 12 keeps the button bar and network "4", because the sub type test wins
        // before programId is looked at.
        if (groupSubType == 7 || groupSubType == 12){
            // These group sub types keep the network buttons and the default network
        } else if (programId == 6){
            ((ViewGroup)findViewById(R.id.BenefitDetailsButtonBar)).setVisibility(View.GONE);
        } else if (programId == 12){
            ((ViewGroup)findViewById(R.id.BenefitDetailsButtonBar)).setVisibility(View.GONE);
            NetworkType = "1";
        } else if (programId == 13){
            ((ViewGroup)findViewById(R.id.BenefitDetailsButtonBar)).setVisibility(View.GONE);
            NetworkType = "1";
        } else if (BPType.equalsIgnoreCase("3")){
            ((ViewGroup)findViewById(R.id.BenefitDetailsButtonBar)).setVisibility(View.GONE);
            NetworkType = "2";
        }
        Button premNetBtn = (Button) findViewById(R.id.PremierNetworkBtn);
        premNetBtn.setOnClickListener(tabButtonListener);
        Button outNetBtn = (Button) findViewById(R.id.OutOfNetworkBtn);
        outNetBtn.setOnClickListener(tabButtonListener);
        Button ppoBtn = (Button) findViewById(R.id.PPOBtn);
        ppoBtn.setOnClickListener(tabButtonListener);

        // The first fetch uses whatever NetworkType the branches above left behind.
        new GetBenefitDetails().execute();
    }

    /**
     * The item index maps into sendOptions (0 is "Email", 1 is "Fax"). FaxEmailChoice must be set
     * before createDestinationDialog runs, because that method reads it for the title and the
     * request.
     */
    protected DialogInterface.OnClickListener listDialogOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            FaxEmailChoice = sendOptions[item].toString();
            dialog.dismiss();
            createDestinationDialog();
        }
    };

    protected View.OnClickListener faxEmailClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle("Choose a send method");
            // Passing -1 leaves no item preselected. Tapping an item calls
            // listDialogOnClickListener right away, with no separate OK button.
            builder.setSingleChoiceItems(sendOptions, -1, listDialogOnClickListener);
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * Inflates the faxemail_popup layout, which holds the text field the Send handler reads. The
     * title depends on FaxEmailChoice, so this must only be called after a send method has been
     * chosen.
     */
    protected void createDestinationDialog() {
        LayoutInflater factory = getLayoutInflater();
        final View dialogLayout = factory.inflate(R.layout.faxemail_popup, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(FaxEmailChoice.equalsIgnoreCase("fax")){
            builder.setTitle("Enter Fax Number");

        } else {
            builder.setTitle("Enter Email Address");
        }
        builder.setView(dialogLayout);
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                RESTHandler rest = new RESTHandler();
                String baseURL = getString(R.string.rest_url);

                try {
                    Map<String,String> mp = new HashMap<String,String>();
                    mp.put("Username", UserName);
                    mp.put("Password", Password);
                    mp.put("MemberId", MemberId);
                    mp.put("NetworkType", NetworkType);
                    // For example, "Fax" is sent as "fax" and "Email" as "email".
                    mp.put("SendType", FaxEmailChoice.toLowerCase());

                    String SendDestination = ((EditText)dialogLayout.findViewById(R.id.SendDestinationText)).getText().toString();

                    // Fax numbers are sent as an address of the email-to-fax gateway
                    if(FaxEmailChoice.equalsIgnoreCase("fax")){
                        SendDestination = "1" + SendDestination + "@faxgateway.example";
                    }

                    mp.put("SendDestination", SendDestination);
                    String fullUrl = rest.createRESTUrl(baseURL+"SendBenefitDetails", mp);
                    // The Runnable given to EmailFaxSender is the only path to
                    // showEmailFaxSentConfirmation in this class.
                    EmailFaxSender.send(MyBenefitDetailsActivity.this, fullUrl, new Runnable() {
                        public void run() {
                            showEmailFaxSentConfirmation();
                        }
                    });

                } catch (Exception ex) {
                    // A failure while building the request is only logged; the user sees no
                    // message, and the dialog is still dismissed below.
                    Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                }
                dialog.dismiss();
            }

        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog destDialog = builder.create();
        destDialog.show();
    }

    /**
     * Shows a title-only dialog with an OK button that just dismisses it.
     */
    protected void showEmailFaxSentConfirmation() {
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

    /**
     * Darkens the clicked button's background and lightens the other two, sets NetworkType to that
     * tab's value, and starts a fresh fetch. Each click opens a new loading dialog and replaces
     * loadingDialog.
     */
    protected View.OnClickListener tabButtonListener = new View.OnClickListener() {
        public void onClick(View clickedButton) {
            if(clickedButton.getId() == R.id.PremierNetworkBtn){
                MyBenefitDetailsActivity.this.findViewById(R.id.PremierNetworkBtn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_network_dkblue));
                MyBenefitDetailsActivity.this.findViewById(R.id.OutOfNetworkBtn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_oonetwork_ltblue));
                MyBenefitDetailsActivity.this.findViewById(R.id.PPOBtn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_ppo_ltblue));
                MyBenefitDetailsActivity.this.NetworkType = "4";
                new GetBenefitDetails().execute();
            } else if(clickedButton.getId() == R.id.OutOfNetworkBtn){
                MyBenefitDetailsActivity.this.findViewById(R.id.PremierNetworkBtn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_network_ltblue));
                MyBenefitDetailsActivity.this.findViewById(R.id.OutOfNetworkBtn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_oonetwork_dkblue));
                MyBenefitDetailsActivity.this.findViewById(R.id.PPOBtn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_ppo_ltblue));
                MyBenefitDetailsActivity.this.NetworkType = "2";
                new GetBenefitDetails().execute();
            } else if(clickedButton.getId() == R.id.PPOBtn){
                MyBenefitDetailsActivity.this.findViewById(R.id.PremierNetworkBtn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_network_ltblue));
                MyBenefitDetailsActivity.this.findViewById(R.id.OutOfNetworkBtn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_oonetwork_ltblue));
                MyBenefitDetailsActivity.this.findViewById(R.id.PPOBtn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_ppo_dkblue));
                MyBenefitDetailsActivity.this.NetworkType = "1";
                new GetBenefitDetails().execute();
            }
        }
    };

    /**
     * Fetches the details JSON on a background thread, then renders or fails on the UI thread.
     */
    protected class GetBenefitDetails extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            loadingDialog = ProgressDialog.show(MyBenefitDetailsActivity.this, "", "Loading. Please wait...", true);
        }

        protected String doInBackground(Void... params) {

            RESTHandler rest = new RESTHandler();
            String baseURL = getString(R.string.rest_url);
            // Stays empty if building or reading the URL throws. Parsing "" in onPostExecute then
            // throws, which leads to its catch block.
            String dat_JSON ="";
            Map<String,String> mp = new HashMap<String,String>();
            mp.put("Username", UserName);
            mp.put("Password", Password);
            mp.put("MemberID", MemberId);
            mp.put("NetworkType", NetworkType);
            try {
                String fullUrl = rest.createRESTUrl(baseURL+"MemberBenefits", mp);
                // The full URL carries the credentials, so only the endpoint is logged
                Logger.getLogger(MainActivity.class.getName()).log(Level.INFO, baseURL+"MemberBenefits");
                dat_JSON = rest.readUrl(fullUrl);
            } catch (Exception ex) {
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
            }
            return dat_JSON;
        }

        protected void onPostExecute(String jsonStr){

            try {
                JSONObject json = new JSONObject(jsonStr);
                // Any Status other than "Success" (compared without case) shows a toast and closes
                // the activity.
                if (json.getString("Status").equalsIgnoreCase("Success")){
                    WebView wv = (WebView)findViewById(R.id.BenefitDetailsWebView);
                    // Appended after the server's Content. Together with the transparent WebView
                    // background set below, it lets the layout's background show through the page.
                    String hideBackgroundHtml = "<style>body { background-color: transparent; }</style>";
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setBuiltInZoomControls(true);
                    wv.getSettings().setSupportZoom(true);
                    // Relative links in the content resolve against the base_url string resource,
                    // and "about:blank" is given as the history URL.
                    wv.loadDataWithBaseURL(getString(R.string.base_url), json.getString("Content") + hideBackgroundHtml, "text/html", "UTF-8", "about:blank");
                    wv.setBackgroundColor(Color.TRANSPARENT);
                    wv.setPictureListener(new MyPictureListener());
                } else {
                    Toast.makeText(getApplicationContext(),"There was a problem getting My Benefits", Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (Exception ex) {
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                loadingDialog.dismiss();
            }
            loadingDialog.dismiss();
            return;
        }
    }

    /**
     * Dismisses the loading dialog when the WebView reports a newly drawn picture.
     */
    protected class MyPictureListener implements WebView.PictureListener {
        @Override
        public void onNewPicture(WebView webView, Picture picture) {
            loadingDialog.dismiss();
        }
    }

}
