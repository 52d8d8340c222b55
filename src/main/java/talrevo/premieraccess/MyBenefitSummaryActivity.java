/*
 * Delivers the member's benefit summary as a PDF, then closes the activity. Program id and group
 * sub type from shared preferences choose one of two paths. In the first, the summary PDF is
 * downloaded from the "BenefitSummary" endpoint into the public Downloads folder and opened with
 * any app that views PDFs. In the second, the endpoint's JSON field CopaySchdId picks a fixed PDF
 * URL, which is opened through an online document viewer. When isUtah is set, that request's
 * response is ignored and one fixed URL is used instead. onCreate sets myPrefs, b and the two
 * flags before starting the task, and the background thread reads them.
 */
package talrevo.premieraccess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MyBenefitSummaryActivity extends Activity{

    protected ProgressDialog loadingDialog;
    protected boolean isUtah;
    protected SharedPreferences myPrefs;
    protected Bundle b;
    protected boolean DynamicPDF;

    /**
     * Posts the toast to the UI thread, so doInBackground can call it.
     */
    public void showToast(final String toast)
    {
        runOnUiThread(new Runnable() {
            public void run()
            {
                Toast.makeText(MyBenefitSummaryActivity.this, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.benefit_summary);
        myPrefs = getSharedPreferences("PremierAccessPrefs", MODE_PRIVATE);
        b = getIntent().getExtras();

        Integer programId = myPrefs.getInt("PROGRAMID", -1);
        Integer groupSubType = myPrefs.getInt("GROUPSUBTYPE", -1);

        // Worked cases: programId 12 gives DynamicPDF false and isUtah true. programId 6, or
        // groupSubType 12 with any other program, gives false and false. The -1 defaults give
        // DynamicPDF true, and isUtah then keeps its default and is never read.
        if (programId == 6 || programId == 12 || programId == 13 || groupSubType == 12){
            DynamicPDF = false;
            if (programId == 12 || programId == 13){
                isUtah = true;
            } else {
                isUtah = false;
            }
        } else {
            DynamicPDF = true;
        }

        new GetBenefitSummary().execute();
    }

    protected class GetBenefitSummary extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            loadingDialog = ProgressDialog.show(MyBenefitSummaryActivity.this, "", "Loading. Please wait...", true);
        }

        protected String doInBackground(Void... params) {

            RESTHandler rest = new RESTHandler();
            String baseURL = getString(R.string.rest_url);
            String dat_JSON ="";
            Map<String,String> mp = new HashMap<String,String>();
            mp.put("Username", myPrefs.getString("USERNAME", null));
            mp.put("Password", myPrefs.getString("PASSWORD", null));
            mp.put("MemberId", b.getString("MemberId"));
            // The summary request always uses network "1", whatever tab the details screen had.
            mp.put("NetworkType", "1");

            // For dynamic PDFs the result is the path of the downloaded file, otherwise the JSON response
            if (DynamicPDF){
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // In this mode the task returns this path instead of JSON. The same file name is
                // reused, and FileOutputStream replaces its contents on each download.
                dat_JSON = path.getAbsolutePath()+"/BenefitSummary.pdf";
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, "dat_Link: "+dat_JSON);

                try {
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(new HttpGet(rest.createRESTUrl(baseURL+"BenefitSummary", mp)));

                    // A non-200 reply throws before any file is opened, so the catch below handles
                    // it like any other download failure.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new Exception("Server answered " + response.getStatusLine());
                    }
                    FileOutputStream out = new FileOutputStream(new File(dat_JSON));
                    try {
                        response.getEntity().writeTo(out);
                    } finally {
                        // Closes the stream in finally, so it is released even when writeTo fails
                        // part way.
                        out.close();
                    }

                    Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, "Downloaded file to: "+dat_JSON);
                } catch (Exception ex) {
                    Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                    showToast("There was a problem getting Benefit Summary");
                    // Resetting to "" makes new File("") fail the exists check in onPostExecute,
                    // so the user sees "File was not downloaded" after this toast.
                    dat_JSON = "";
                }
            } else {
                try {
                    String fullUrl = rest.createRESTUrl(baseURL+"BenefitSummary", mp);
                    // On failure the result stays "". For non-isUtah members, the JSON parse in
                    // onPostExecute then throws into its catch.
                    dat_JSON = rest.readUrl(fullUrl);
                    Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, "Dat JSON DOS: "+dat_JSON);
                } catch (Exception ex) {
                    Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return dat_JSON;
        }

        protected void onPostExecute(String jsonStr){
            // Dismissed first, so the dialog closes on every path below, including those that
            // finish the activity.
            loadingDialog.dismiss();
            WebView view = (WebView) findViewById(R.id.BenefitSummaryWebView);
            if (DynamicPDF){
                File file = new File(jsonStr);
                if (file.exists()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    // FLAG_ACTIVITY_CLEAR_TOP is set on the viewer intent before launch.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        // If no installed app handles "application/pdf", startActivity throws and
                        // a short toast is shown instead. The activity finishes either way.
                        startActivity(browserIntent);
                    }
                    catch (Exception e) {
                        Toast.makeText(MyBenefitSummaryActivity.this, "No Application Available to View PDF",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MyBenefitSummaryActivity.this, "File was not downloaded", Toast.LENGTH_SHORT).show();
                }
                finish();
            } else {
                try {
                    String url;
                    if(!isUtah) {
                        JSONObject json = new JSONObject(jsonStr);
                        if (json.getString("Status").equalsIgnoreCase("Success")) {
                            // CopaySchdId arrives as a string and is parsed as an int. For
                            // example, "9" selects DMOCopay-300.pdf, and any number outside 7–14
                            // falls to the default document. A non-numeric value throws
                            // NumberFormatException, which the catch reports with a toast.
                            switch (Integer.parseInt(json.getString("CopaySchdId"))) {
                                case 7:
                                    url = "https://www.insurer.example/secure/STATICPAGES/DOCS/DMOCopay-100.pdf";
                                    break;
                                case 8:
                                    url = "https://www.insurer.example/secure/STATICPAGES/DOCS/DMOCopay-200.pdf";
                                    break;
                                case 9:
                                    url = "https://www.insurer.example/secure/STATICPAGES/DOCS/DMOCopay-300.pdf";
                                    break;
                                case 10:
                                    url = "https://www.insurer.example/secure/STATICPAGES/DOCS/DMOCopay-400.pdf";
                                    break;
                                case 11:
                                    url = "https://www.insurer.example/secure/STATICPAGES/DOCS/DMOCopay-500.pdf";
                                    break;
                                case 12:
                                    url = "https://www.insurer.example/secure/STATICPAGES/DOCS/DMOCopay-600.pdf";
                                    break;
                                case 13:
                                    url = "https://www.insurer.example/secure/STATICPAGES/DOCS/DISTRICT DMO_GP.pdf";
                                    break;
                                case 14:
                                    url = "https://www.insurer.example/secure/STATICPAGES/DOCS/DISTRICT DMO_SP.pdf";
                                    break;
                                default:
                                    url = "https://www.dental-plan.example/STATICPAGES/DOCS/SOCSOB.pdf";
                            }
                            // The document URL is appended to the viewer's query string as is, and
                            // the result is opened by whatever app handles the link.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://docs.google.com/gview?embedded=true&url=" + url));
                            startActivity(browserIntent);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "There was a problem getting Benefit Summary", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        // When isUtah is set, this fixed document is opened with no JSON parsing,
                        // so even an empty response reaches this point.
                        url = "http://dev.insurer.example/secure/STATICPAGES/DOCS/Medicaid_Schedule%20of%20Benefits.pdf";
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://docs.google.com/gview?embedded=true&url=" + url));
                        startActivity(browserIntent);
                        finish();
                    }
                } catch (Exception ex) {
                    // Covers JSON parse errors, including the empty string left by a failed
                    // request, as well as a missing field or a bad CopaySchdId.
                    Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                    Toast.makeText(getApplicationContext(),"There was a problem getting Benefit Summary", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            return;
        }
    }
}
