package com.garvinor.bolsafamilia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garvinor.bolsafamilia.mvc.ResponsibleBD;
import com.garvinor.bolsafamilia.mvc.ResponsibleVO;

import core.f.PreferenceManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * What the app's tests share: starting MainActivity as a user would, tapping and waiting for its
 * background work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers="pt-rBR")
public abstract class AppTest
{
	protected MainActivity activity;

	protected MainActivity start()
	{
		return start(new Intent(Intent.ACTION_MAIN));
	}

	protected MainActivity start(Intent intent)
	{
		// setup takes the activity through create, start and resume to visible, like a real
		// launch.
		activity=Robolectric.buildActivity(MainActivity.class,intent).setup().get();
		// Runs what the launch posted to the main looper before tests read views.
		idle();
		return activity;
	}

	/**
	 * The start's sync runs in the background: it ends before the next test's application starts.
	 */
	@After
	public void awaitBackgroundWork() throws Exception
	{
		// Counts busy AsyncTask pool threads; waitFor keeps idling the looper so their completion
		// callbacks can run.
		waitFor(()->((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount()==0);
	}

	protected void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, as background tasks finish; fails after 15 s.
	 */
	protected void waitFor(Callable<Boolean> condition) throws Exception
	{
		// 15000 ms budget, checked every 20 ms between looper idles.
		long end=System.currentTimeMillis()+15000;

		while(true)
		{
			idle();
			if(condition.call()) return;
			if(System.currentTimeMillis()>end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * Taps a tile of the main menu: 0 calendar, 1 balance, 2 help, 3 calculator, 4 rate, 5 about.
	 */
	protected void tapTile(int index)
	{
		GridView grid=activity.findViewById(R.id.gridView1);
		// Builds the tile's view straight from the adapter and clicks it, so the grid's own
		// children are not used.
		grid.getAdapter().getView(index,null,grid).performClick();
		idle();
	}

	protected void clickMenu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	protected String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Waits for the sync every start runs in the background; it stamps lastAutoUpdateSync last.
	 */
	protected void waitForSync() throws Exception
	{
		// Keeps waiting while the stored stamp reads 0.
		waitFor(()->PreferenceManager.getDefaultInstance().get("lastAutoUpdateSync").asInt()!=0);
	}

	/**
	 * Now in Unix seconds, read as the app reads it.
	 */
	protected static int now()
	{
		// Milliseconds divided by 1000 and cast to int, the form the stored times are compared in.
		return (int)(Calendar.getInstance().getTimeInMillis()/1000);
	}

	protected static String text(View root,int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	protected ResponsibleVO store(String nis,String title,String status,String history,int timeLastOn)
	{
		// socialProgram and totalBeneficiary are fixed, so tests vary only nis, title, status,
		// history and time.
		ResponsibleVO responsible=new ResponsibleVO().set("nis",nis).set("title",title).set("socialProgram","Bolsa").set("status",status).set("history",history).set("totalBeneficiary",0).set("timeLastOn",timeLastOn);
		// Written straight to storage, without going through any screen.
		new ResponsibleBD(responsible).save();
		return responsible;
	}
}
