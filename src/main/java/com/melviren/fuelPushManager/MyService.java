/*
 * Runs a once-a-second countdown over six counters kept in the "TimeToNotify" shared preferences,
 * and posts a notification when any counter first goes negative. onCreate resets the static flags
 * and schedules the first tick on a main-thread Handler. Each tick in updateTime loads the
 * counters on its first pass only, then decrements them, saves them, fires notices through
 * showPush, and either posts itself again or stops the service. The public static flags let other
 * code in the process change what the next tick does.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
	/**
	 * False makes the next tick reload every counter from preferences; true means the in-memory
	 * copies are current.
	 */
	public static  boolean isServiceActive = false;
	/**
	 * Read at the start of each tick; when true, that tick clears the counters and stops instead
	 * of counting.
	 */
	public static  boolean StopService = false;
	public static String EnergyText;
	/**
	 * Package whose icon and launch intent every notification uses.
	 */
	public final String PackageName = "com.aag.gangster.escape.shooter";
	public static String ReminderText;

	private final Handler             mHandler       = new Handler();
	Runnable mUpdateTime;
	/**
	 * Drops by 1000 per tick, so it counts milliseconds; the other five drop by 1 per tick.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft,dailyTimeLeft,weaklyTimeLeft,monthlyTimeLeft;

	public MyService() {

		// A tick that throws is not posted again, so the countdown ends along with the service.
		mUpdateTime = new Runnable() {
			public void run() {
				try{
					updateTime();	
				}catch(Exception e){
					Log.e("", " timer failed, stopping service", e);
					stopSelf();
				} 
			}
		};
	}

	@Override
	public void onCreate() {
		super.onCreate(); 
		// Forces the first tick to read the saved counters.
		isServiceActive = false;
		StopService = false;
		// Clears any pending tick before the first one is scheduled a second later.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime,1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate a killed service, and onCreate then resumes from
		// the saved counters.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	void updateTime(){

		Log.e("", " timer started ");
		// Saves all six counters as -1, past their firing windows, and stops the service, so a
		// later start with no new counts posts nothing.
		if(StopService){
			mHandler.removeCallbacks(mUpdateTime);
			Log.e(""," pause service called");
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis",-1);
			prefEditor.commit();
			prefEditor.putInt("ReminderCallDuration",-1);
			prefEditor.commit();
			prefEditor.putInt("healthTimer", -1);
			prefEditor.commit();
			prefEditor.putInt("dailyLeaderBoardTimer", -1);
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer", -1);
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer", -1);
			prefEditor.commit();
			isServiceActive = false;
			stopSelf();
		}else{

			// Missing keys default to 0, and that fires at once: 0 becomes -1, or -1000 for
			// energy, on the first tick.
			if(!isServiceActive){
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
				energyPushTimeLeft = settings.getInt("TimeInMilis",0);
				Log.e("", " energyPushTime = "+energyPushTimeLeft);
				reminderTimeLeft = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = "+reminderTimeLeft);
				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);
			}

			energyPushTimeLeft -=1000;
			Log.e("", ""+energyPushTimeLeft);

			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor    prefEditor = settings.edit();

			// Saving every tick lets a restart resume from the current count.
			prefEditor.putInt("TimeInMilis",energyPushTimeLeft);
			prefEditor.commit();

			reminderTimeLeft =reminderTimeLeft-1;
			Log.e("", ""+reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration",reminderTimeLeft);
			prefEditor.commit();

			healthTimeLeft--;
			Log.e("Health Time Left",""+healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();

			dailyTimeLeft--;
			Log.e("Daily Time Left",""+dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();

			weaklyTimeLeft--;
			Log.e("Weekly Time Left",""+weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();

			monthlyTimeLeft--;
			Log.e("Monthly Time Left",""+monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();


			// The energy window is one tick wide: 1500 becomes 500, then -500, which fires; the
			// next tick gives -1500, outside the window.
			if(energyPushTimeLeft <0 && energyPushTimeLeft >= -1000 ){
				showPush("Energy is Full","Come back and kill your enemies.",1);
			}

			// Other counters fire only at exactly -1: 1 becomes 0, then -1 fires, and -2 never
			// matches again.
			if(reminderTimeLeft <0 && reminderTimeLeft >= -1){
				showPush("Come Back!","It is time to kill your enemies",2);
			}

			if(healthTimeLeft <0 && healthTimeLeft >= -1){
				showPush("Your purchase is complete","Your purchase is complete",3);
			}

			if(dailyTimeLeft <0 && dailyTimeLeft >= -1){
				showPush("Your upgrade is complete","Your upgrade is complete",4);
			}

			if(weaklyTimeLeft <0 && weaklyTimeLeft >= -1){
				showPush("Weekly competition has ended","Click to Claim Your Rewards",5);
			}

			if(monthlyTimeLeft <0 && monthlyTimeLeft >= -1){
				showPush("Monthly competition has ended","Click to Claim Your Rewards",6);
			}

			// Stops only when every counter is past its window. Counters saved as -1 by a stop
			// become -2 and -1001 here, so the service stops on its first tick.
			if(monthlyTimeLeft < -1  && 
					weaklyTimeLeft < -1 &&
					dailyTimeLeft < -1 &&
					healthTimeLeft < -1 &&
					reminderTimeLeft < -1 &&
					energyPushTimeLeft < -1000){
				Log.e("", " Stopping Service ");
				stopSelf();
			}else
				mHandler.postDelayed(mUpdateTime,1000);
		}
	}

	/**
	 * id is both the notification id and the PendingIntent request code, so each of the six kinds
	 * replaces only its own earlier notice.
	 */
	void showPush(CharSequence title,CharSequence disc, int id){

		Log.e("showPush", title.toString());
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notify = null;
		Resources res= getResources();
		int resID=0;
		try {
			resID = getPackageManager().getApplicationInfo(PackageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e1) {
			// If the package is not installed, the icon falls back to a drawable looked up by
			// name, and this lookup returns 0 when nothing is found.
			resID=res.getIdentifier("app_icon", "drawable", PackageName);
			e1.printStackTrace();
		}

		notify=new Notification(resID, title,System.currentTimeMillis());

		Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code before
		// creating the new one.
		PendingIntent pendIntent=PendingIntent.getActivity(this,id, intent,PendingIntent.FLAG_CANCEL_CURRENT);

		notify.setLatestEventInfo(this, title,disc,pendIntent);

		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		notify.defaults |= Notification.DEFAULT_SOUND;
		notify.defaults |= Notification.DEFAULT_VIBRATE;
		if (null != mNotificationManager) {
			mNotificationManager.notify(id, notify);
		}  
	}

	public void stopTimer(){
		try{
			// Exceptions are swallowed, so calling this with no pending tick does nothing.
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception e) {}
	}
}
