/*
 * Fetches one dentist's details from the REST service and shows the returned HTML in a WebView.
 * onCreate reads the provider identifiers from the intent and starts GetDentistDetails. Its
 * onPreExecute opens a progress dialog, doInBackground builds the request URL from saved
 * credentials and the plan and reads the response, and onPostExecute parses the response as JSON.
 * On a "Success" status the Content HTML is loaded and the dialog closes once the WebView draws.
 * Any other status or error closes the dialog, shows a toast and finishes the screen.
 */
package talrevo.premieraccess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DentistDetailActivity extends Activity {
    //*************************** Properties ******************************//
    protected String[] ProviderIdentifierInfo;
    /**
     * Set in onPreExecute and dismissed either by the picture listener or by the failure paths of
     * onPostExecute.
     */
    protected ProgressDialog LoadingDialog;
    protected class MyPictureListener implements WebView.PictureListener
    {
    	@Override
    	public void onNewPicture(WebView  view,  Picture  picture)
    	{
    		// Called when the WebView has produced a new picture, so the dialog stays up until the
    		// loaded content has been drawn.
    		LoadingDialog.dismiss();
    	}
    }

    @Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dentist_detail);

		// Get the Provider identifier information
        Bundle b = this.getIntent().getExtras();
		ProviderIdentifierInfo = b.getStringArray("ProviderIdentifierInfo");
        // doInBackground reads indices 0 and 1, so the array must hold a provider id and an office
        // id. An empty array ends the screen before any request is made.
        if(ProviderIdentifierInfo.length == 0) {
        	Toast.makeText(getApplicationContext(), "There was a problem getting Dentist details", Toast.LENGTH_LONG).show();
        	this.finish();
        	return;
        }
		
		// Load the dentist details in the background
        new GetDentistDetails().execute();
    }

    //*************************** Async Class ******************************//
    // Class used to download dentist details
    protected class GetDentistDetails extends AsyncTask<Void, Void, String> 
    {
    	@Override
    	protected void onPreExecute() {
    	    // show loading dialog
    		LoadingDialog = ProgressDialog.show(DentistDetailActivity.this, "", "Loading. Please wait...", true);
    	}
        
        @Override
        protected String doInBackground(Void... Nothing) 
        {
        	RESTHandler rest = new RESTHandler();
        	String BaseURL = DentistDetailActivity.this.getString(R.string.rest_url);
        	String jsonStr = "";
        	SharedPreferences myPrefs = DentistDetailActivity.this.getSharedPreferences("PremierAccessPrefs", Activity.MODE_PRIVATE);
    		// Defaults to plan 1 when no PROGRAMID is saved.
    		int PlanId = myPrefs.getInt("PROGRAMID", 1);
        	Map<String,String> mp = new HashMap<String,String>();
            mp.put("Username", myPrefs.getString("USERNAME", null));
            mp.put("Password", myPrefs.getString("PASSWORD", null));
        	mp.put("ProviderId", ProviderIdentifierInfo[0]);
        	mp.put("OfficeId", ProviderIdentifierInfo[1]);
        	// Plans 12 and 13 are both sent as 12: 13 gives PlanId "12", while 6 gives "6".
        	if(PlanId == 12 || PlanId == 13){
        		mp.put("PlanId", Integer.toString(12));
        	} else {
        		mp.put("PlanId", Integer.toString(PlanId));
        	}
    		Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, BaseURL + "ProviderInfo");
			try {
				BaseURL = rest.createRESTUrl(BaseURL + "ProviderInfo", mp);
				jsonStr = rest.readUrl(BaseURL); 
			} catch (Exception ex) {
				// A failed request is only logged. jsonStr stays "", so the JSON parse in
				// onPostExecute throws and takes the failure path.
				Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
			}

			return jsonStr;
        }
            
        @Override
        protected void onPostExecute(String jsonStr)
        {
        	try {
				JSONObject json = new JSONObject(jsonStr);
				Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, "This JSON over here: " + jsonStr);
				if (json.getString("Status").equalsIgnoreCase("Success")) {
		            WebView wv = (WebView) findViewById(R.id.DentistDetailWebView);
		            // Appended after the content so the page body is transparent, matching the
		            // transparent WebView background set below.
		            String hideBackgroundHtml = "<style>body { background-color: transparent; }</style>";
		            wv.getSettings().setJavaScriptEnabled(true);
		            // The base URL from resources lets relative links in the content resolve
		            // against it; the data is loaded as UTF-8 HTML.
		            wv.loadDataWithBaseURL(getString(R.string.base_url), json.getString("Content") + hideBackgroundHtml, "text/html", "UTF-8", "about:blank");
		            wv.setBackgroundColor(Color.TRANSPARENT);
		            // The progress dialog stays open until this listener receives a picture.
		            wv.setPictureListener(new MyPictureListener());
		        } else {
		        	LoadingDialog.dismiss();
		        	Toast.makeText(getApplicationContext(), "There was a problem getting Dentist details", Toast.LENGTH_LONG).show();
		        	DentistDetailActivity.this.finish();
		        }
			} catch (Exception ex) {
				Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
				LoadingDialog.dismiss();
				Toast.makeText(getApplicationContext(), "There was a problem getting Dentist details", Toast.LENGTH_LONG).show();
				DentistDetailActivity.this.finish();
			}
        }
    }
}
