/*
 * Checks payment-day reminders by shifting the JVM's default time zone so that local time falls at
 * a chosen hour of a real payment date from raw/calendar.xml. Responsibles are then seeded with
 * NIS numbers ending in that date's digit. One test checks what the start sync notifies, which
 * rows it skips and where the tap leads. The other fires the repeater's scheduled alarm and runs
 * the started Service by hand. restoreZone puts the zone back after each test, because payDay
 * changes it for the whole JVM.
 */
package com.garvinor.bolsafamilia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.garvinor.bolsafamilia.mvc.ResponsibleBD;
import com.garvinor.bolsafamilia.mvc.ResponsibleVO;

import core.AppContext;
import core.service.Service;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Payment-day reminders, at start and from the repeater, and the tap that opens the
 * responsible.
 */
public class ReminderTest extends AppTest
{
	/**
	 * Captured when the test instance is built, before any test calls payDay.
	 */
	private final TimeZone zone=TimeZone.getDefault();

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(zone);
	}

	@Test
	public void dueResponsibleIsRemindedOnceAtStartAndTheTapOpensIt() throws Exception
	{
		String due=payDay(12);
		AppContext.context=RuntimeEnvironment.getApplication();
		// The last digit is one past the due digit, mod 10, so JOSE is not due.
		store("1000000000"+(Integer.parseInt(due)+1)%10,"JOSE","Liberado","",0);
		// ANA is due but was notified an hour ago; her stamp must stay unchanged, so a recent
		// notification blocks another one.
		int recent=now()-3600;
		ResponsibleVO notified=store("2000000000"+due,"ANA","Liberado","",0);
		new ResponsibleBD(new ResponsibleVO().set("id",notified.get("id")).set("timeLastNotification",recent)).update();
		// MARIA DA SILVA is the only due responsible not yet notified, so exactly one notification
		// is expected.
		int id=store("3000000000"+due,"MARIA DA SILVA","Liberado","",0).get("id").asInt();
		int before=now();
		startAndSync();

		List<Notification> all=notifications();
		assertEquals(1,all.size());
		Notification note=all.get(0);
		assertEquals(activity.getString(R.string.notificationTitle),note.extras.getString(Notification.EXTRA_TITLE));
		// The notification shows the name in title case, while the database keeps it in capitals.
		assertEquals("Maria Da Silva",note.extras.getString(Notification.EXTRA_TEXT));
		// The stamp is set during the sync, between before and now().
		assertTrue(stamp(id)>=before&&stamp(id)<=now());
		assertEquals(recent,stamp(notified.get("id").asInt()));

		// Starts the activity with the notification's saved intent, as a tap would.
		start(shadowOf(note.contentIntent).getSavedIntent());
		assertEquals("MARIA DA SILVA",((TextView)activity.findViewById(R.id.viewGroup1).findViewById(R.id.textView1)).getText().toString());
		// Back goes to the list, which clears the reminders.
		activity.onBackPressed();
		idle();
		assertNotNull(activity.findViewById(R.id.fab));
		assertEquals(0,notifications().size());
	}

	@Test
	public void repeaterChainRemindsFromNineOnly() throws Exception
	{
		// At 8:00 on the payment day the start sync raises no reminder.
		String due=payDay(8);
		AppContext.context=RuntimeEnvironment.getApplication();
		store("3000000000"+due,"MARIA","Liberado","",0);
		startAndSync();
		assertEquals(0,notifications().size());

		// Moves local time to 12:00 on a payment day, then fires the next alarm, which must start
		// Service; running its command produces the reminder.
		payDay(12);
		shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		idle();
		Intent started=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Service.class.getName(),started.getComponent().getClassName());
		Robolectric.buildService(Service.class,started).create().startCommand(0,1);
		waitFor(()->notifications().size()==1);
	}

	/**
	 * Sets the default zone so that local time is now the given hour of the nearest payment date
	 * in raw/calendar.xml; returns that date's NIS digit.
	 */
	private String payDay(int hour)
	{
		// The \A delimiter makes next() return the whole resource as one string.
		String xml=new Scanner(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.calendar)).useDelimiter("\\A").next();
		// Formatting in UTC lets d*day+hour stand for that hour on calendar day d; the zone offset
		// below then makes the real now read as that local time.
		SimpleDateFormat format=new SimpleDateFormat("dd/MM");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now=System.currentTimeMillis(),day=86400000L,best=0;
		String digit=null;

		// Scans 25 days on either side of today for dates listed in the XML, keeping the one whose
		// chosen hour is closest to now.
		for(long d=now/day-25; d<=now/day+25; d++)
		{
			// For example, hour 12 and d = 19800 give 19800*86400000 + 43200000, noon UTC on that
			// day.
			long time=d*day+hour*3600000L;
			// Matches a lastNumber element directly followed by a date element equal to that day's
			// dd/MM, and captures its digit.
			Matcher m=Pattern.compile("<lastNumber>(\\d)</lastNumber><date>"+format.format(new Date(time))+"<").matcher(xml);
			if(m.find()&&(digit==null||Math.abs(time-now)<Math.abs(best-now))) { best=time; digit=m.group(1); }
		}

		// An offset of best-now makes local time equal best's UTC fields, since now + (best-now) =
		// best.
		TimeZone.setDefault(new SimpleTimeZone((int)(best-now),"pay"));
		return digit;
	}

	private void startAndSync() throws Exception
	{
		start();
		waitForSync();
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private int stamp(int id)
	{
		// timeLastNotification is in seconds, like now().
		return new ResponsibleBD(new ResponsibleVO().set("id",id)).value().get("timeLastNotification").asInt();
	}

}
