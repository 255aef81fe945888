/*
 * Tests the calendar screen through its UI. It checks that an empty choice is refused, that digit
 * 0's dates from the raw calendar resource are shown, that the choice is kept, and that the
 * calendar shares as text and as an image. openDigitZero parses the same XML the app ships and
 * checks the header, each date row and its past or upcoming color. It also records the text the
 * share should send. share is static so the help tests reuse it.
 */
package com.garvinor.bolsafamilia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The payment calendar for a chosen NIS digit, kept in preferences, and its share.
 */
public class CalendarTest extends AppTest
{
	private String calendarText;

	/** From the form, opens the digit "0" (the spinner's last entry) and checks the view against raw/calendar.xml. */
	private void openDigitZero() throws Exception
	{
		Spinner spinner=activity.findViewById(R.id.spinner1);
		spinner.setSelection(10);
		clickMenu(R.id.coreActionSubmit);

		Document xml=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(activity.getResources().openRawResource(R.raw.calendar));
		// The header shows this year, and every date is read in it.
		int year=Integer.parseInt(xml.getElementsByTagName("year").item(0).getTextContent().trim());
		String intro=activity.getString(R.string.calendarViewText,0);
		assertEquals(intro,((TextView)activity.findViewById(R.id.textView1)).getText().toString());
		TableLayout table=activity.findViewById(R.id.tableLayout1);
		StringBuilder text=new StringBuilder(intro+"\n\n"+cell(table,0).getText()+"\n");
		assertEquals(activity.getString(R.string.calendarTableHeader,year),cell(table,0).getText().toString());

		NodeList items=xml.getElementsByTagName("item");
		int row=1;
		for(int i=0; i!=items.getLength(); i++)
		{
			Element item=(Element)items.item(i);
			// Only items for the last digit 0 become rows; row 0 of the table is the header, so
			// dates start at row 1.
			if(!item.getElementsByTagName("lastNumber").item(0).getTextContent().trim().equals("0")) continue;
			String date=item.getElementsByTagName("date").item(0).getTextContent().trim();
			// dm[0] is the day and dm[1] the month; a date before today must use the past color,
			// and today itself counts as not past.
			String[] dm=date.split("/");
			boolean past=LocalDate.of(year,Integer.parseInt(dm[1]),Integer.parseInt(dm[0])).isBefore(LocalDate.now());
			assertEquals(date,cell(table,row).getText().toString());
			assertEquals(activity.getColor(past?R.color.textPast:R.color.textDark),cell(table,row).getCurrentTextColor());
			text.append(date).append("\n");
			row++;
		}
		// Holds only when the table has exactly the header plus one row per matching item.
		assertEquals(row,table.getChildCount());
		// Intro, a blank line, the header, then one date per line: the exact text the share must
		// send.
		calendarText=text.toString().trim();
	}

	private TextView cell(TableLayout table,int row)
	{
		return (TextView)((TableRow)table.getChildAt(row)).getChildAt(0);
	}

	@Test
	public void promptIsRefusedAndTheChosenDigitShowsItsDatesAndIsKept() throws Exception
	{
		start();
		tapTile(0);
		// Submitting with nothing chosen must show the error toast and leave the form on screen.
		activity.findViewById(R.id.coreButtonSubmit).performClick();
		idle();
		assertEquals(activity.getString(R.string.errorCalendarFormNotSetted),toast());
		assertNotNull(activity.findViewById(R.id.spinner1));

		openDigitZero();
		// Back returns to the form with the choice kept, so submitting again shows digit 0's text
		// without choosing anew.
		activity.onBackPressed();
		idle();
		assertEquals(10,((Spinner)activity.findViewById(R.id.spinner1)).getSelectedItemPosition());
		activity.findViewById(R.id.coreButtonSubmit).performClick();
		idle();
		assertEquals(activity.getString(R.string.calendarViewText,0),((TextView)activity.findViewById(R.id.textView1)).getText().toString());
	}

	/**
	 * Shares as text (0) or image (1) past the image delays; gives the sent intent of the one
	 * chooser started, or null when none was.
	 */
	static Intent share(MainActivity activity,int choice)
	{
		shadowOf(activity).clickMenuItem(R.id.coreActionShare);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		// Runs the main looper tasks due within the next second before reading which activities
		// were started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent chooser=shadowOf(activity).getNextStartedActivity();
		// A second started activity would mean the share launched more than once.
		assertNull(shadowOf(activity).getNextStartedActivity());
		return chooser==null?null:chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void sharesTheCalendarAsTextAndAsOneImage() throws Exception
	{
		start();
		tapTile(0);
		openDigitZero();
		Intent send=share(activity,0);
		assertEquals(Intent.ACTION_SEND,send.getAction());
		assertEquals(calendarText,send.getStringExtra(Intent.EXTRA_TEXT));

		// The image share needs write permission; without it no chooser starts, as the help test
		// shows.
		shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		send=share(activity,1);
		assertEquals("image/jpeg",send.getType());
		// The stream URI's path must name a file that exists on disk.
		assertTrue(new File(((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
	}
}
