/*
 * Collects string form fields for Api.callApi; silent is never sent and only decides whether a
 * failed call shows its message.
 */
package core;

import java.util.Hashtable;

/**
 * The form fields of an API call.
 */
public class Params extends Hashtable<String, String>
{
	boolean silent;

	public void setMode(int m)
	{
		put("mode", Integer.toString(m));
	}

	public void setForce(boolean b)
	{
		put("force", b ? "1" : "0");
	}

	public void setSilent(boolean b)
	{
		silent = b;
	}
}
