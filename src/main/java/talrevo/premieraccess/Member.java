/*
 * Holds one member's plan details, built from a JSON object plus group and subscriber values
 * supplied by the caller. Eligible is true only when MemberStatus equals "Eligible", ignoring
 * case. PCDProvName and CIN are optional and default to empty. A missing required key is logged
 * and stops the constructor there, leaving the later fields null or false.
 */
package talrevo.premieraccess;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Member {
    public String GroupName;
    public String GroupId;
    public String MemberId;
    public boolean Eligible;
    public String MemberName;
    public String EffectiveDate;
    public String SubscriberName;
    public String PCDName;
    public String CIN;
    
    public Member(JSONObject jObj, String GroupName, String GroupId, String SubscriberName) {
        try {
            this.GroupName = GroupName;
            this.GroupId = GroupId;
            this.MemberId = jObj.getString("MemberId");

            if(jObj.getString("MemberStatus").equalsIgnoreCase("Eligible")) {
                this.Eligible = true;
            } else {
                this.Eligible = false;
            }

            this.MemberName = jObj.getString("MemberName");
            this.EffectiveDate = jObj.getString("EffectiveDate");
            this.SubscriberName = SubscriberName;
            this.PCDName = jObj.optString("PCDProvName", "");
            this.CIN = jObj.optString("CIN", "");
        } catch(Exception ex) {
            Logger.getLogger(Member.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
