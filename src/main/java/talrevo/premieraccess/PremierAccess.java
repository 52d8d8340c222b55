/*
 * An Application subclass that keeps one entity ID string in memory; it is null until setEntityID
 * is called.
 */
package talrevo.premieraccess;

import android.app.Application;

public class PremierAccess extends Application {

	private String EntityID = null;
	
	public String getEntityID() {
		return EntityID;
	}
	
	public void setEntityID(String n) {
		this.EntityID = n;
	}
}
