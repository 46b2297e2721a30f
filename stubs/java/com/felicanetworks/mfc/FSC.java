/*
 * Stand-in for the phone's server-driven FeliCa session service (not rebuilt): every task
 * that it is asked to run completes.
 */
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class FSC extends Service
{
	public class LocalBinder extends Binder
	{
		public FSC getInstance()
		{
			return FSC.this;
		}
	}

	public IBinder onBind(Intent intent)
	{
		return new LocalBinder();
	}

	public boolean start(String task)
	{
		return true;
	}
}
