/*
 * Holds one contact entry. Every field starts as "", so any field a constructor omits stays empty,
 * and the contact screens hide the matching icon or section when a value equals "".
 */
package talrevo.premieraccess;

public class ContactInfo {
	public String ContactName = "";
	public String PhoneNumber = "";
	public String PhoneNumberExtension = "";
	public String FaxNumber = "";
	public String EmailAddress = "";
	public String MailingAddress = "";
	public String City = "";
	public String State = "";
	public String ZIPCode = "";
	public String Notes = "";
	
	public ContactInfo(String cn, String notes){
		this.ContactName = cn;
		this.Notes = notes;
	}
	
	public ContactInfo(String cn, String pn, String notes){
		this.ContactName = cn;
		this.PhoneNumber = pn;
		this.Notes = notes;
	}
	
	public ContactInfo(String cn, String pn, String pne, String notes){
		this.ContactName = cn;
		this.PhoneNumber = pn;
		this.PhoneNumberExtension = pne;
		this.Notes = notes;
	}
	
	/**
	 * The full form keeps the address parts separate; they are joined only when passed to the
	 * detail screen.
	 */
	public ContactInfo(String cn, String pn, String pne, String fn, String ea, String ma, String c, String s, String zc, String notes){
		this.ContactName = cn;
		this.PhoneNumber = pn;
		this.PhoneNumberExtension = pne;
		this.FaxNumber = fn;
		this.EmailAddress = ea;
		this.MailingAddress = ma;
		this.City = c;
		this.State = s;
		this.ZIPCode = zc;
		this.Notes = notes;
	}
}
