/*
 * Stand-in for the FeliCa chip service of the phone (not rebuilt): a chip whose status, IDm and
 * data are set by the host.
 */
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Hashtable;

public class Felica extends Service
{
	public static int status = 0;
	public static String idm;
	public static Hashtable<String, String> data = new Hashtable<String, String>();

	public class LocalBinder extends Binder
	{
		public Felica getInstance()
		{
			return Felica.this;
		}
	}

	public IBinder onBind(Intent intent)
	{
		return new LocalBinder();
	}

	public int open()
	{
		return status;
	}

	public String getIDm()
	{
		return idm;
	}

	public String read(String name)
	{
		return data.get(name);
	}

	public void close()
	{
	}
}
