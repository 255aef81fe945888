/*
 * Runs a background service once, or on a repeating alarm, through one shared instance. start
 * requires a StartListener: with no interval it starts Service directly, otherwise it schedules an
 * inexact repeating broadcast to Receiver. run stops any running service and cancels the repeat,
 * records the run time in the core preferences, and hands the listener a ServiceCallback, either
 * on the calling thread or in a BackgroundTask. isDue reads that stored time to decide whether a
 * full interval plus one minute has passed; stop resets it when no interval is set.
 */
package core.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import core.AppContext;
import core.BackgroundTask;
import core.BackgroundTask.CompletionCallback;
import core.BackgroundTask.CompletionInfo;
import core.BackgroundTask.TaskHandle;
import core.BackgroundTask.WorkCallback;
import core.TaskFailure;
import core.service.Receiver;
import core.service.Service;

public class ServiceRepeater {
	
	private boolean started;
	
	private static ServiceRepeater instance;
	private StartListener startListener;
	private RepeatInterval interval;
	private int retryCount;
	private boolean receiveBootEnabled;	
	private boolean debug;
	private boolean synchronous;
	
	/**
	 * Each constant carries a key from 1 to 5 that selects the matching AlarmManager constant.
	 * getIntervalMillis and getDelayMillis map the keys to the same values, so the alarm period
	 * and the isDue delay agree. The final return of 0 is reached only by a key outside 1 to 5,
	 * which no constant has.
	 */
	public static enum RepeatInterval {
		FIFTEEN_MINUTES(1),
		HALF_HOUR(2),
		HOUR(3),
		HALF_DAY(4),
		DAY(5);
		
		private int key;
		
		private RepeatInterval(int key) {	
			setKey(key);			
		}

		private int getKey() {
			return key;
		}

		private void setKey(int key) {
			this.key = key;
		}
		
		protected long getIntervalMillis() {
			switch (getKey()) {
				case 1: return AlarmManager.INTERVAL_FIFTEEN_MINUTES;
				case 2: return AlarmManager.INTERVAL_HALF_HOUR;
				case 3: return AlarmManager.INTERVAL_HOUR;
				case 4: return AlarmManager.INTERVAL_HALF_DAY;
				case 5: return AlarmManager.INTERVAL_DAY;
			}
			return 0;
		}
		
		protected long getDelayMillis() {
			switch (getKey()) {
				case 1: return AlarmManager.INTERVAL_FIFTEEN_MINUTES;
				case 2: return AlarmManager.INTERVAL_HALF_HOUR;
				case 3: return AlarmManager.INTERVAL_HOUR;
				case 4: return AlarmManager.INTERVAL_HALF_DAY;
				case 5: return AlarmManager.INTERVAL_DAY;
			}
			return 0;
		}
	}
	
	/**
	 * Defaults are a retry count of 5000 and no interval, so the service runs once; debug, boot
	 * receiving and synchronous mode are off. The started flag is set true at construction.
	 */
	private ServiceRepeater() {		
		setRetryCount(5000);
		setInterval(null);
		setDebug(false);
		setReceiveBootEnabled(false);
		setSynchronous(false);
		
		setStarted(true);
	}
		
	/**
	 * Created on the first call; every later call returns that same instance, so settings made
	 * through the fluent setters persist across callers.
	 */
	public static ServiceRepeater getInstance() {
		if (instance == null) {
			instance = new ServiceRepeater();
		}
		
		return instance;
	}
	
	/**
	 * Returns true only when the platform reports PERMISSION_GRANTED for this process or its
	 * caller.
	 */
	private boolean hasPermission(String permission) {
		int res = AppContext.context.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}
	
	public static interface StartListener {
		public void onStart(Object sender, ServiceCallback callback);
	}
	
	public StartListener getStartListener() {
		return startListener;
	}
	
	public ServiceRepeater setStartListener(StartListener listener) {
		startListener = listener;		
		return this;
	}
	
	public RepeatInterval getInterval() {
		return interval;
	}
	
	public ServiceRepeater setInterval(RepeatInterval interval) {
		this.interval = interval;		
		return this;
	}
	
	/**
	 * Throws unless a StartListener is set. With a null interval nothing is scheduled here: the
	 * service is started once.
	 */
	public ServiceRepeater start() {
		if (getStartListener() == null)
			throw new TaskFailure("evento setOnStartListener precisa ser definido antes");

		if (getInterval() == null) {
			Intent i = new Intent(AppContext.context, Service.class);
			AppContext.context.startService(i);
		} else {
			scheduleRepeat();
		}
		
		return this;
	}
	
	/**
	 * Does nothing when no interval is set. Otherwise it sets AppContext.repeatScheduled and
	 * registers a broadcast PendingIntent for Receiver with request code 0, so a repeated call
	 * replaces the same alarm rather than adding a second one.
	 */
	private void scheduleRepeat() {
		
		if (getInterval() != null) {			
			log("Repetidor iniciado");
			AppContext.repeatScheduled = true;			
			
			Intent alarmIntent = new Intent(AppContext.context, Receiver.class);
			alarmIntent.setAction("core.ui.Service.ACTION_SERVICE_STARTED");
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(AppContext.context, 0, alarmIntent, 0);
			AlarmManager alarm = (AlarmManager)AppContext.context.getSystemService(Context.ALARM_SERVICE);
			// The first trigger is the current elapsed realtime, so the broadcast fires promptly
			// and then roughly once per interval; ELAPSED_REALTIME_WAKEUP wakes the device and is
			// unaffected by wall-clock changes.
			alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), getInterval().getIntervalMillis(), pendingIntent);
		}
	}
	
	/**
	 * Clears AppContext.repeatScheduled and cancels alarms registered with a service PendingIntent
	 * for Service with request code 0.
	 */
	private void cancelRepeat() {
		AppContext.repeatScheduled = false;
		
		Intent intent = new Intent(AppContext.context, Service.class);
		PendingIntent pendingIntent = PendingIntent.getService(AppContext.context, 0, intent, 0);
		
		AlarmManager alarm = (AlarmManager)AppContext.context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pendingIntent);	
	}
	
	/**
	 * Cancels the repeat and stops the service. With no interval it also resets the stored run
	 * time to 0.
	 */
	public ServiceRepeater stop() {
		log("Serviço stop chamado");
		
		cancelRepeat();		
		stopService();
		
		if (getInterval() == null) {
			clearLastRunTime();
		}
		
		return this;
	}
	
	public ServiceRepeater stopService() {
		AppContext.context.stopService(new Intent(AppContext.context, Service.class));		
		return this;
	}
	
	public boolean isReceiveBootEnabled() {
		return receiveBootEnabled;
	}
	
	/**
	 * Only enabling is checked: passing true without RECEIVE_BOOT_COMPLETED throws, while false is
	 * always accepted.
	 */
	public ServiceRepeater setReceiveBootEnabled(boolean value) {
		if (value && (!hasPermission("android.permission.RECEIVE_BOOT_COMPLETED"))) {
			throw new TaskFailure("Necessária permissão android.permission.RECEIVE_BOOT_COMPLETED");
		}
				
		receiveBootEnabled = value;
		return this;
	}
	
	public int getRetryCount() {
		return retryCount;
	}
	
	public ServiceRepeater setRetryCount(int value) {
		retryCount = value;		
		return this;
	}
	
	/**
	 * Handed to the listener; calling run stops Service through the repeater it wraps.
	 */
	public class ServiceCallback {
		private ServiceRepeater service;
		
		public ServiceCallback(ServiceRepeater service) {
			setService(service);
		}
				
		public void run() {
			getService().stopService();
		}

		private ServiceRepeater getService() {
			return service;
		}

		private void setService(ServiceRepeater service) {
			this.service = service;
		}
	}
	
	/**
	 * Does nothing without a listener. stop runs first, so the previous service is stopped and the
	 * alarm cancelled before AppContext.serviceRunning is set and the new run time is saved. In
	 * asynchronous mode, listener errors are only printed by the completion callback; in
	 * synchronous mode they propagate to the caller.
	 */
	public void run() {
		if (getStartListener() != null) {			
			stop();
			AppContext.serviceRunning = true;
			saveLastRunTime();
						
			if (isSynchronous()) {
				getStartListener().onStart(this, new ServiceCallback(this));
			} else {
				new BackgroundTask()
					.setWorkCallback(new WorkCallback() {			
						@Override
						public void onWork(Object sender, TaskHandle state) {
							getStartListener().onStart(ServiceRepeater.this, new ServiceCallback(ServiceRepeater.this));
						}
					})
					.setResultCallback(new CompletionCallback() {			
						@Override
						public void onComplete(Object sender, CompletionInfo result) {
							if (result.getError() != null) result.getError().printStackTrace();
						}				
					})
					.execute();				
			}
		}
	}
	
	/**
	 * commit writes the time synchronously, so isDue sees the new value as soon as run continues.
	 */
	private void saveLastRunTime() {
		long last_time_runned = System.currentTimeMillis();		
		
		SharedPreferences pref = AppContext.context.getSharedPreferences("core", Context.MODE_PRIVATE);
		pref.edit().putLong("service_last_time_runned", last_time_runned).commit();		
		
		log("set preferences service_last_time_runned: " + last_time_runned);
	}
	
	private void clearLastRunTime() {
		SharedPreferences pref = AppContext.context.getSharedPreferences("core", Context.MODE_PRIVATE);
		pref.edit().putLong("service_last_time_runned", 0).commit();
		
		log("clear preferences service_last_time_runned");
	}
	
	/**
	 * Always true with no interval. Example with HOUR: after a run stored at 1,000,000 ms, now
	 * must reach 1,000,000 + 3,600,000 + 60,000 = 4,660,000 ms, which is one minute of slack past
	 * the period. A stored 0 is due for any current clock time.
	 */
	protected boolean isDue() {
		boolean due = true;
		
		if (getInterval() != null) {		
			long now = System.currentTimeMillis();
			
			SharedPreferences pref = AppContext.context.getSharedPreferences("core", Context.MODE_PRIVATE);
			long last_time_runned = pref.getLong("service_last_time_runned", 0);
			log("last_time_runned=" + last_time_runned);
			
			//Calculo
			//last_time_runned + intervalo + 1 min <= now
			due = (last_time_runned + getInterval().getDelayMillis() + 60000L) <= now;
		}
		
		return due;
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public ServiceRepeater setStarted(boolean value) {
		started = value;
		return this;
	}
	
	public boolean isDebug() {
		return debug;
	}
	
	public ServiceRepeater setDebug(boolean value) {
		debug = value;		
		return this;
	}
	
	/**
	 * Messages reach Log.d under the tag core.ui.Service only when debug is on.
	 */
	private void log(String message) {
		if (isDebug()) {
			Log.d("core.ui.Service", message);
		}
	}

	private boolean isSynchronous() {
		return synchronous;
	}

	public ServiceRepeater setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
		return this;
	}
}
