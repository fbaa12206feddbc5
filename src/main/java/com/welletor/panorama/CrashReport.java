package com.welletor.panorama;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.acra.ACRA;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

/**
 * Application subclass; crash reporting is set up before super.onCreate.
 */
public class CrashReport extends Application {
		@Override
		public void onCreate() {


	    		// ACRA 4.9 takes its report senders as factory classes: CrashSenderFactory puts CrashSender in place of the default senders.
	    		ACRA.init(this, new ConfigurationBuilder(this).setReportSenderFactoryClasses(CrashSenderFactory.class));
	    		
	        super.onCreate();
	    }

	/**
	 * Made by ACRA (in its sender process) to send the reports it collected; makes the CrashSender for
	 * the running application.
	 */
	public static class CrashSenderFactory implements ReportSenderFactory {
		@Override
		public ReportSender create(Context context, ACRAConfiguration config) {
			CrashReport app = (CrashReport) context.getApplicationContext();
			return new CrashSender(app, app);
		}
	}

	/** Sends each crash report to the device log, tagged with the application's package. */
	static class CrashSender implements ReportSender {
		private final CrashReport app;

		CrashSender(CrashReport app, Context context) {
			this.app = app;
		}

		@Override
		public void send(Context context, CrashReportData report) {
			Log.e(app.getPackageName(), report.toJSON().toString());
		}
	}
}
