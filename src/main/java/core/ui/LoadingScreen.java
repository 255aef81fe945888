/*
 * Shows a loading layout for at least a minimum time. create hides the action bar when asked, sets
 * the layout as the activity's content and stores the start time. awaitReady then sleeps in 500 ms
 * steps until minDelay milliseconds have passed and shows the bar again, so create must run first.
 */
package core.ui;

import android.os.SystemClock;

import core.AppContext;

public class LoadingScreen {	
	
	private int layoutId;
	private int minDelay;
	private long startTime;
	private boolean hasActionBar;
	
	public LoadingScreen(int layoutId, int minDelay, boolean hasActionBar) {
		this.layoutId = layoutId;
		this.minDelay = minDelay;
		this.hasActionBar = hasActionBar;
	}
	
	protected void create() {
		if (hasActionBar()) {
			((Activity)AppContext.context).getActionBar().hide();
		}
		
		((Activity)AppContext.context).setContentView(getLayoutId());
		
		setStartTime(System.currentTimeMillis());
	}
	
	protected void awaitReady() {	
		while (!isElapsed()) {
			SystemClock.sleep(500);
		}
		
		if (hasActionBar()) {
			((Activity)AppContext.context).getActionBar().show();
		}
	}
	
	private boolean isElapsed() {
		// With minDelay 0 there is no wait; with minDelay 1200 and 700 ms elapsed, awaitReady
		// sleeps once more and checks again.
		return (getMinDelay() == 0) || (((int)(System.currentTimeMillis() - getStartTime())) >= getMinDelay());
	}

	private int getLayoutId() {
		return layoutId;
	}
	
	private int getMinDelay() {
		return minDelay;
	}

	private long getStartTime() {
		return startTime;
	}

	private void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	private boolean hasActionBar() {
		return hasActionBar;
	}

}
