package com.welletor.panorama;

import android.app.Application;

import org.acra.ACRA;

/**
 * Application subclass; crash reporting is set up before super.onCreate.
 */
public class CrashReport extends Application {
		@Override
		public void onCreate() {


	    		ACRA.init(this);
	    		CrashSender sender = new CrashSender(this,this);
	    		org.acra.m.b();
	    		org.acra.m.b(sender);
	    		
	        super.onCreate();
	    }
}
