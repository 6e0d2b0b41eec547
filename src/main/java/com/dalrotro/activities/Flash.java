/*
 * Splash screen that saves the device and SIM identifiers into Preferences, warns when only mobile
 * data is up, then waits one second on a worker thread and moves on to the main screen. The worker
 * posts message 0 to m_Handler, whose callback runs onInit on the main thread to finish this
 * screen and start the Main action. The static openActivities list is shared by every screen that
 * adds itself in onCreate; a lifecycle callback removes destroyed screens, and closeAllActivity
 * and Exit walk the list to shut the app down.
 */
package com.dalrotro.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.Toast;

import com.dalrotro.config.Preferences;
import com.dalrotro.kmcclientrelease.R;
import com.dalrotro.listeners.FlatDialogButtonListener;
import com.dalrotro.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

public class Flash extends Activity implements FlatDialogButtonListener{

	public static long trafficcount=0,onlinetimecount=0;
	/**
	 * Process-wide registry of open screens: each activity adds itself in its own onCreate, and
	 * the destroy callback registered below takes it out again.
	 */
	public static List<Activity> openActivities = new ArrayList<Activity>();
	
	/**
	 * Created on the main thread, so onInit runs on the UI thread even though the message comes
	 * from a worker; returning false lets Handler.handleMessage run as well.
	 */
	Handler m_Handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what==0)
			{
				onInit();  
			}
			return false;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openActivities.add(this);
		// a destroyed screen leaves the list
		getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityDestroyed(Activity activity) { openActivities.remove(activity); }
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});
		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flashactivity);
		TelephonyManager telephonemanager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		
		Preferences.Set(this, "imei", telephonemanager.getDeviceId());
		 
		// Each SIM field falls back to a fixed text when the telephony service returns null, such
		// as when no SIM is present, so later reads get a string.
		if(telephonemanager.getSimSerialNumber()!=null)
			Preferences.Set(this, "simsn", telephonemanager.getSimSerialNumber());
		else
			Preferences.Set(this, "simsn", "unknown");
		
		if(telephonemanager.getSimOperatorName()!=null)
			Preferences.Set(this, "simop", telephonemanager.getSimOperatorName());
		else
			Preferences.Set(this, "simop", "unknow");
		
		// Shown only when wifi is down and mobile data is up; with neither available, no toast
		// appears.
		if(!NetUtil.IsWifiAvailable(this) && NetUtil.IsMobileAvailable(this))
		{
			Toast.makeText(this, "亲，在3G环境下使用会消耗您的流量，\n\r建议您在wifi网络环境下使用.", Toast.LENGTH_LONG).show();
		}
		start();
	}

	/**
	 * Starts a one-shot thread that sleeps 1000 ms and then sends what=0 to m_Handler; an
	 * interrupt only shortens the wait, since the message is still sent.
	 */
	private void start() {
		class WorkingThread extends Thread {
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = 0;
				m_Handler .sendMessage(msg);
			}
		}
		Thread thread = new WorkingThread();
		thread.start();
	}
	/**
	 * Finishing first keeps the splash out of the back stack; the transition override must follow
	 * startActivity to apply to that switch.
	 */
	private void onInit() { 
		finish();
		Intent intent =new Intent("com.dalrotro.activities.Main");
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);         
	}
	/**
	 * finish only schedules destruction, so entries leave the list later in onActivityDestroyed,
	 * not during this loop, and the indexes stay stable.
	 */
	public static void closeAllActivity(){
		for(int i = 0; i<openActivities.size(); i++){
			if(openActivities.get(i) != null){
				openActivities.get(i).finish();
			}
		}
	}
	public static void Exit() {
		Flash.closeAllActivity();
		// Ends the process right after asking every registered screen to finish.
		System.exit(0); 
	}

	@Override
	public void OnButtons1_OK_Click(String okmsg) {
		
	}

	@Override
	public void OnButtons2_OK_Click() {
		// Opens the system APN settings screen with request code 100.
		Intent intent = new Intent(Settings.ACTION_APN_SETTINGS); 
		startActivityForResult(intent,100); 
	}

	@Override
	public void OnButtons2_CANCEL_Click() {
		// Cancel restarts the one-second delay, which then opens the main screen.
		start();
	}

	@Override
	public void OnButtons3_OK_Click() {
		
	}

	@Override
	public void OnButtons3_NEUTRAL_Click() {
		
	}

	@Override
	public void OnButtons3_CANCEL_Click() {
		
	}
}
