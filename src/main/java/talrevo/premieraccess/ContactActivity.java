/*
 * Builds the contact screen. It highlights the contact tab and wires the other tab buttons to
 * switch screens. It then picks a fixed list of ContactInfo entries from two integers saved in the
 * "PremierAccessPrefs" preferences and draws one table row per entry: the name, an optional dial
 * icon, an optional email icon and an arrow, then a one-pixel separator. Tapping a row flattens
 * the entry into string extras and opens ContactDetailActivity, which reads every key set here.
 * Tapping an icon hands the number to the system dialer or the address to an email chooser.
 */
package talrevo.premieraccess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// Window features must be requested before setContentView, and the content must be set
		// before any findViewById below. The tab buttons are LinearLayouts whose child 0 is an
		// ImageView and child 1 a TextView, and the highlighting below casts by that child order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.contact);
        // Make Menu Bar Image Active & Text Colour
        ((LinearLayout)findViewById(R.id.ContactBarBtn)).setBackgroundResource(R.drawable.bg_tabpress9patch);
        ((ImageView)((LinearLayout)findViewById(R.id.ContactBarBtn)).getChildAt(0)).setImageResource(R.drawable.icn_keywhite);
	    ((TextView)((LinearLayout)findViewById(R.id.ContactBarBtn)).getChildAt(1)).setTextColor(Color.WHITE);
        
		// Set Listeners
        ((LinearLayout)findViewById(R.id.BenefitsBarBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				Intent myBenefitsIntent = new Intent (v.getContext(), MyBenefitsActivity.class);
	       		startActivity(myBenefitsIntent);
	       		// finish() closes this screen, so a tab switch replaces it instead of leaving it
	       		// under the new one; the other two tab listeners do the same.
	       		finish();
			}

			
		});
        
        ((LinearLayout)findViewById(R.id.IDCardBarBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				Intent myIDCardIntent = new Intent (v.getContext(), MyIDCardActivity.class);
	       		startActivity(myIDCardIntent);
	       		finish();
			}

			
		});
        
        ((LinearLayout)findViewById(R.id.FindDentistBarBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				Intent findDentistIntent = new Intent (v.getContext(), FindDentistActivity.class);
	       		startActivity(findDentistIntent);
	       		finish();
			}

			
		});
        
        SharedPreferences myPrefs = this.getSharedPreferences("PremierAccessPrefs",  Activity.MODE_PRIVATE);
        // Both keys default to -1 when unset, which no branch matches, so with neither key saved
        // the final else list is shown.
        Integer programid = myPrefs.getInt("PROGRAMID", -1);
        Integer groupsubtype = myPrefs.getInt("GROUPSUBTYPE", -1);
        ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
        // The subtype is tested before the program id, so it wins: with GROUPSUBTYPE 12 and
        // PROGRAMID 6 the screen shows the three subtype-12 entries, not the program-6 ones. Each
        // branch fixes both the entries and their order on screen.
        if(groupsubtype == 7){
        	contacts.add(new ContactInfo("Trust Fund Office", "800-555-0100", ""));
        } else if(groupsubtype == 12){
        	// The two-argument constructor leaves phone and email empty, so this row gets
        	// placeholder cells instead of the dial and email icons.
        	contacts.add(new ContactInfo("Personnel Staff/Human Resources", "If you are an Active employee and have eligibility questions please contact your office Personnel Staff/Human Resources office."));
        	// PhoneNumber here is a text label, not digits. The dial handler below swaps that
        	// label for the extension string before stripping to digits, so the dialed number
        	// comes from the extension field.
        	contacts.add(new ContactInfo("CalPERS Customer Service Center", "888 CalPERS", "(or 888-225-7377)", "If you are a Retiree and have questions about your enrollment or eligibility, you can contact CalPERS Customer Service Center."));
        	contacts.add(new ContactInfo("Customer Service", "888-555-0101", "For inquiries regarding benefits and/or provider election, please call Customer Service"));
        } else if(programid == 6 ) {
        	// The ten-argument form fills fax, email and address parts; the row click later joins
        	// the address parts into one MailingAddress extra.
        	contacts.add(new ContactInfo("Member Services", "866-555-0102", "(toll free)", "916-555-0103", "customerservice@dentalplan.example", "P.O. Box 1005", "Anytown", "CA", "99999-1005", ""));
        	contacts.add(new ContactInfo("Fraud Hotline", "800-555-0106", "Ext. 6013" , "The Claims Fraud Hotline gives members, providers and employer groups the option to report reasonable and good faith suspicions or concerns regarding possible fraudulent activity. The Hotline gives the caller the opportunity to leave a confidential message that will be investigated by Sample Dental Insurer's Claims Department Fraud investigation Unit."));
        } else if(programid == 12 ){
        	contacts.add(new ContactInfo("Member Services Contacts", "877-555-0104", "(toll free)", "916-555-0103", "customerservice@dentalplan.example", "P.O. Box 1010", "Anytown", "CA", "99999-1010", ""));
        	contacts.add(new ContactInfo("Fraud Hotline", "800-555-0106", "Ext. 6013" , "The Claims Fraud Hotline gives members, providers and employer groups the option to report reasonable and good faith suspicions or concerns regarding possible fraudulent activity. The Hotline gives the caller the opportunity to leave a confidential message that will be investigated by Sample Dental Insurer's Claims Department Fraud investigation Unit."));
        } else if(programid == 13 ){
        	contacts.add(new ContactInfo("Member Services Contacts", "877-555-0104", "(toll free)", "916-555-0103", "customerservice@dentalplan.example", "P.O. Box 1010", "Anytown", "CA", "99999-1010", ""));
        	contacts.add(new ContactInfo("Fraud Hotline", "800-555-0106", "Ext. 6013" , "The Claims Fraud Hotline gives members, providers and employer groups the option to report reasonable and good faith suspicions or concerns regarding possible fraudulent activity. The Hotline gives the caller the opportunity to leave a confidential message that will be investigated by Sample Dental Insurer's Claims Department Fraud investigation Unit."));
        } else {
        	contacts.add(new ContactInfo("Member Services", "888-555-0105", "(toll free)", "916-555-0103", "customerservice@dentalplan.example", "P.O. Box 1010", "Anytown", "CA", "99999-1010", ""));
        	contacts.add(new ContactInfo("Fraud Hotline", "800-555-0106", "Ext. 6013" , "The Claims Fraud Hotline gives members, providers and employer groups the option to report reasonable and good faith suspicions or concerns regarding possible fraudulent activity. The Hotline gives the caller the opportunity to leave a confidential message that will be investigated by Sample Dental Insurer's Claims Department Fraud investigation Unit."));
        }
        
        TableLayout contactsTable = (TableLayout)findViewById(R.id.ContactList);
        // The loop uses a raw Iterator with a cast. Declaring the local final lets the icon
        // listeners capture this entry.
        for (Iterator itr = contacts.iterator(); itr.hasNext();) {
            final ContactInfo contact = (ContactInfo)itr.next();
            TableRow contactRow = new TableRow(this);
            contactRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            contactRow.setGravity(Gravity.CENTER_VERTICAL);
            contactRow.setPadding(10, 5, 5, 10);
            // The tag carries the entry, so the row listener reads it from the tapped view rather
            // than from the loop variable.
            contactRow.setTag(contact);
            contactRow.setClickable(true);
    		contactRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					Intent contactDetailsIntent = new Intent (v.getContext(), ContactDetailActivity.class);
		       		Bundle b = new Bundle();
		       		ContactInfo contact = (ContactInfo)v.getTag();
		       		b.putString("ContactName", contact.ContactName);
		       		// Phone and extension are joined with a space. An entry with neither sends "
		       		// ", which the detail screen trims away to hide its phone section.
		       		b.putString("PhoneNumber", contact.PhoneNumber + " " + contact.PhoneNumberExtension);
		       		b.putString("FaxNumber", contact.FaxNumber);
		       		b.putString("EmailAddress", contact.EmailAddress);
		       		// The parts are joined even when empty: an entry without an address sends ", ,
		       		// ", which the detail screen treats as empty by removing the commas and
		       		// trimming.
		       		b.putString("MailingAddress", contact.MailingAddress + ", " + contact.City + ", " + contact.State + " " + contact.ZIPCode);
		       		b.putString("Notes", contact.Notes);
		       		contactDetailsIntent.putExtras(b);
		            startActivity(contactDetailsIntent);
				}
        	});
            
            // Contact Name Column
            TextView tv = new TextView(this);
            tv.setText(contact.ContactName);
            tv.setTextSize(16);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(Color.parseColor("#274A7D"));
            // Width 0 with weight 80 gives the name most of the row's spare width, against weight
            // 1 for each icon cell.
            TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 80);
            tv.setLayoutParams(params);
            contactRow.addView(tv);
            
            // Phone Call
            if(!contact.PhoneNumber.equals("")){
	            // The dial icon is added only for a non-empty PhoneNumber.
	            ImageView btn = new ImageView(this);
	            btn.setBackgroundResource(R.drawable.icn_phone);
	            btn.setClickable(true);
	            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
	            lp.setMargins(0, 0, DpToPixels(20), 0);
	            btn.setLayoutParams(lp);
	            btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						try {
							Intent callPhone = new Intent("android.intent.action.DIAL");
							// Only PhoneNumber is dialed; the extension matters only when the
							// number is the literal label in the replace call. For example,
							// "800-555-0100" becomes tel:8005550100, while the labelled entry
							// dials the digits of its "(or ...)" extension.
							callPhone.setData(Uri.parse("tel:" + getOnlyNumerics(contact.PhoneNumber.replace("888 CalPERS", contact.PhoneNumberExtension))));
							startActivity(callPhone);
						} catch (Exception ignore) {
				        	// Any exception from building or starting the dial intent becomes a
				        	// toast instead of a crash.
				        	Toast.makeText(v.getContext(), "Cannot make phone call", Toast.LENGTH_LONG).show();
						}
					}
            	});

	            contactRow.addView(btn);
            } else {
            	// An empty View keeps a cell in this column, so the email and arrow cells stay
            	// aligned with rows that do have a dial icon.
            	contactRow.addView(new View(this));
            }
            
            // Send Email 
            if(!contact.EmailAddress.equals("")){
	            ImageView btn = new ImageView(this);
	            btn.setBackgroundResource(R.drawable.icn_letter);
	            btn.setClickable(true);
	            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
	            lp.setMargins(0, 0, DpToPixels(20), 0);
	            btn.setLayoutParams(lp);
	            btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						try {
							Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);
							// EXTRA_EMAIL takes an array of recipients; here it holds the address
							// plus an empty second entry.
							String aEmailList[] = { contact.EmailAddress, "" };
							sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
							sendEmail.setType("text/plain");
							// createChooser lets the user pick the mail app; an exception from
							// starting it is caught and shown as a toast.
							startActivity(Intent.createChooser(sendEmail, "Send Email..."));
						} catch (Exception ignore) {
				        	Toast.makeText(v.getContext(), "Cannot send email", Toast.LENGTH_LONG).show();
						}
					}
	            });
	                
	            contactRow.addView(btn);
            } else {
            	// This placeholder keeps the arrow in the same column whether or not the row has
            	// an email icon.
            	contactRow.addView(new View(this));
            }
            
            // Detail Arrow Image
            ImageView img = new ImageView(this);
            img.setImageResource(R.drawable.icn_arrowright);
            img.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
            contactRow.addView(img);

            // Each entry adds two children to the table, the row and then its separator, so the
            // last entry also ends with a line.
            contactsTable.addView(contactRow);

            // Separator
            View line = new View(this);
            // A height of 1 is in raw pixels, not dp.
            line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
            line.setBackgroundColor(Color.BLACK);
            contactsTable.addView(line);
        }
    }

	/**
	 * Keeps only the characters Character.isDigit accepts, in their order. Null input gives null,
	 * and a string with no digits gives "". For example, "(866) 555-0102 x7" becomes
	 * "86655501027".
	 */
	public static String getOnlyNumerics(String str) {
		String res = null;
		if (str != null) {
			final StringBuilder strBuff = new StringBuilder();
			char c;
			for (int i = 0; i < str.length(); i++) {
				c = str.charAt(i);
				if (Character.isDigit(c))
					strBuff.append(c);
			}
			res = strBuff.toString();
		}
		return res;
	}
    
    /*
     * Converts Dp units to their respective pixel coordinates
     */
    public int DpToPixels(int dp)
    {
    	// applyDimension scales by the display density and the cast truncates: at density 1.5, 20
    	// dp gives 30.0 and so 30 pixels; at 1.33 it gives 26.6 and so 26.
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

    }
}
